/*
 * Keeps the logged-in user's details, an address book version and a last lock time in static
 * fields and in the private SharedPreferences file named by msf_pref_name. Readers try the static
 * value first and fall back to the file, so committed values outlive the process. clearLoingInfo
 * empties both layers. The server name and port live only in memory and it leaves them alone.
 */
package com.meltano.hnu.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.meltano.hnu.uitls.StringUtil;

import java.util.Map;

public class MqttServiceHelp {
	/**
	 * Holds the very map passed to setLoingInfo, not a copy, so setAdbookVersion and
	 * clearLoingInfo also change the caller's map.
	 */
	private static Map<String,Object> loingUserInfo;
	
	private static final String msf_pref_name = "msf_service";
	
	/**
	 * Both start as empty strings and are never written to preferences.
	 */
	private static String msgServerName = "", msgServerPort = "";
	
	public static String getMsgServerName() {
		return msgServerName;
	}

	public static void setMsgServerName(String msgServerName) {
		MqttServiceHelp.msgServerName = msgServerName;
	}

	public static String getMsgServerPort() {
		return msgServerPort;
	}

	public static void setMsgServerPort(String msgServerPort) {
		MqttServiceHelp.msgServerPort = msgServerPort;
	}
	
	public static void setAdbookVersion(String adbookVersion, Context service){
		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously before returning.
		Editor storage = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0).edit();
		storage.putString("AddressBookVersion",adbookVersion);
		storage.commit();
		if(loingUserInfo != null)
			loingUserInfo.put("AddressBookVersion",adbookVersion);
	}
	/**
	 * -1 means "not loaded", so getLastLockTime reads the file whenever the field holds -1.
	 */
	private static long lastLockTime = -1;
	
	public static void setLastLockTime(long lastLockTime,Context service) {
		MqttServiceHelp.lastLockTime = lastLockTime;
		Editor storage = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0).edit();
		storage.putLong("LASTLOCALTIME",lastLockTime);
		storage.commit();
	}

	public static long getLastLockTime(Context service) {
		if(lastLockTime!= -1){
			return lastLockTime;
		}
		SharedPreferences pref = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0);
		// The value read here is not cached, so each call reads the file again until
		// setLastLockTime runs. The result is -1 if nothing was stored.
		return  pref.getLong("LASTLOCALTIME", -1);
	}

	/**
	 * userInfo must not be null, or the first get throws NullPointerException. Only these eight
	 * keys reach the file; other entries stay in memory.
	 */
	public static void setLoingInfo(Map<String, Object> userInfo,Context service) {
		MqttServiceHelp.loingUserInfo = userInfo;
		Editor storage = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0).edit();
		
		storage.putString("terminal_id", StringUtil.Object2String(loingUserInfo.get("terminal_id")));
		storage.putString("terminal_name", StringUtil.Object2String(loingUserInfo.get("terminal_name")));
		storage.putString("user_id", StringUtil.Object2String(loingUserInfo.get("user_id")));
		storage.putString("user_password", StringUtil.Object2String(loingUserInfo.get("user_password")));
		storage.putString("uuid", StringUtil.Object2String(loingUserInfo.get("uuid")));
		storage.putString("userId", StringUtil.Object2String(loingUserInfo.get("userId")));
		storage.putString("AddressBookVersion", StringUtil.Object2String(loingUserInfo.get("AddressBookVersion")));
		storage.putString("appVersion", StringUtil.Object2String(loingUserInfo.get("appVersion")));
		storage.commit();
	}

	
	public static String getLoingInfo(String key,Context service) {
		// A blank cached value falls through to the file. A key missing everywhere yields "".
		if(loingUserInfo!=null && !StringUtil.isObjectBlank(loingUserInfo.get(key)))
			return loingUserInfo.get(key).toString();
		SharedPreferences pref = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0);
		return  pref.getString(key,"");
	}
	
	public static String getServiceUserId(Context service) {
		if(loingUserInfo!=null && !StringUtil.isObjectBlank(loingUserInfo.get("user_id")))
			return loingUserInfo.get("user_id").toString();
		SharedPreferences pref = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0);
		// Unlike getLoingInfo("user_id"), this returns null rather than "" when nothing is stored.
		return  pref.getString("user_id", null);
	}
	
	public static void clearLoingInfo(Context service){
		if(loingUserInfo != null)
			loingUserInfo.clear();
		loingUserInfo = null;
		lastLockTime = -1;
		Editor storage = service.getSharedPreferences(MqttServiceHelp.msf_pref_name, 0).edit();
		// Wipes the whole file, including AddressBookVersion and LASTLOCALTIME, not only the login
		// keys.
		storage.clear();
		storage.commit();
	}
}
