/*
 * Static entry point of the data engine. Server and message-server settings pass straight through
 * to ServerEngine and MqttServiceHelp. User, org and MQTT state values persist as strings in the
 * private "global" SharedPreferences. Any method that reaches getGlobalVar or setGlobalVar,
 * including getUserId and the path helpers, needs setApplicationContext to have been called first.
 * Per-user directory paths are built from the app data directory and the current user id, one
 * DataEngine is created on first use, and the Gson helpers turn errors into null.
 */
package com.meltano.hnu.dataengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.broadcast.MqttServiceHelp;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据引擎对外入口
 */
public class DE {

    /**
     * Kept only in memory and defaults to "", unlike the values stored through setGlobalVar.
     */
    private static String messageBroadcastName = "";

    public static void setMessageBroadcastName(String messageBroadcastName) {
        DE.messageBroadcastName = messageBroadcastName;
    }

    public static String getMessageBroadcastName() {
        return DE.messageBroadcastName;
    }

    private static String appVersion = "";

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String app_version) {
        appVersion = app_version;
    }

    private static String uuid = "";

    public static void setUUID(String id) {
        uuid = id;

    }

    public static String getUUID() {
        return uuid;
    }

    /** 应用上下文 */
    private static Context applicationContext = null;

	/** GSON对象 */
	protected static Gson gson = new Gson();

    /**
     * Created on first getDataEngine call and reused after that.
     */
    private static DataEngine dataEngine = null;

    public static String getTerminalName() {
        return "Android";
    }

    // 设置WEB服务参数
    public static String getServerName() {
        return ServerEngine.getServerName();
    }

    public static void setServerName(String serverName) {
        ServerEngine.setServerName(serverName);
    }

    public static String getServerPort() {
        return ServerEngine.getServerPort();

    }

    public static void setServerPort(String serverPort) {
        ServerEngine.setServerPort(serverPort);

    }

    public static String getServerProjectName() {
        return ServerEngine.getServerProjectName();
    }

    public static void setServerProjectName(String serverProjectName) {
        ServerEngine.setServerProjectName(serverProjectName);

    }

    public static String getServerUri() {
        return ServerEngine.getServerUri();
    }

    public static void setServerUri(String serverUri) {
        ServerEngine.setServerUri(serverUri);
    }

    public static void setEncryption(String encryption) {
        ServerEngine.setEncryption(encryption);
    }

    public static String getEncryption() {
        return ServerEngine.getEncryption();

    }
    //设置消息服务端
    public static String getMsgServerName(){return MqttServiceHelp.getMsgServerName(); }

    public static void setMsgServerName(String msgServerName){MqttServiceHelp.setMsgServerName(msgServerName); }

    public static String getMsgServerPort(){ return MqttServiceHelp.getMsgServerPort(); }

    public static void setMsgServerPort(String msgServerPort){MqttServiceHelp.setMsgServerPort(msgServerPort); }


    /**
     * Returns null if no org id was ever stored.
     */
    public static String getOrgId() {
        return getGlobalVar("orgId");
    }

    public static void setOrgId(String id) {
        setGlobalVar("orgId", id);

    }
    // -- 用户参数

    public static String getUserId() {
        // On the first call the cache is filled from preferences. After that the cached id is
        // returned only while it still equals the stored "userId". For example, cached "u1" with
        // stored "u2", or with nothing stored, returns "", and the cache is not changed, so ""
        // keeps coming back until setUserId runs.
        if (StringUtil.isBlank(userID))
            userID = getUserIdFromFileAlways();
        else {
            if (!userID.equals(getUserIdFromFileAlways()))
                return "";
        }
        return userID;
    }

    public static String getUserRealId() {
        return getGlobalVar("USER_REALID");
    }

    private static String userID = "";

    /**
     * Returns the in-memory cache with no comparison against preferences, so it can differ from
     * getUserId.
     */
    public static String getUserID() {
        return userID;
    }

    private static String getUserIdFromFileAlways(){
        return getGlobalVar("userId");
    }

    // 用户编号
    public static void setUserId(String id) {
        // Sets the cache and the stored value to the same id so the check in getUserId passes. A
        // blank id marks the MQTT state "ABANDON" and stops MessageService, which needs the
        // application context.
        Log.d("", "FLAG setUserId="+id);
        userID = id;
        setGlobalVar("userId", id);
        //用户注销mqtt连接
        if(StringUtil.isBlank(id)){
            setMqttSettingState("ABANDON");
            getApplicationContext().stopService(new Intent(getApplicationContext(), MessageService.class));}
    }

    public static void setMqttSettingState(String mqttsettingstate){
        // Stored under the "MQTTSTATE" key so it persists across restarts.
        setGlobalVar("MQTTSTATE",mqttsettingstate);
    }

    public static String getMqttSettingState(){
       return getGlobalVar("MQTTSTATE");
    }

    public static String getUserPassword() {
        return getGlobalVar("userPassword");
    }

    public static void setUserPassword(String password) {
        setGlobalVar("userPassword", password);
    }

    public static Map<String, Object> serverCall(String paramName,
                                                 Map<String, Object> requestMap,
                                                 ServerCallback callback) {
        // Returns whatever ServerEngine.serverCall returns for this request.
        return ServerEngine.serverCall(paramName, requestMap, callback);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static String getGlobalVar(String paramName) {
        // Returns null for a key that was never set; throws NullPointerException if
        // setApplicationContext has not been called.
        SharedPreferences storage = getApplicationContext()
                .getSharedPreferences("global", Activity.MODE_PRIVATE);
        return storage.getString(paramName, null);
    }

    public static void setGlobalVar(String paramName, String paramValue) {
        SharedPreferences.Editor storage = getApplicationContext().getSharedPreferences(
                "global", Activity.MODE_PRIVATE).edit();
        storage.putString(paramName, paramValue);
        // commit writes synchronously and its success result is ignored.
        storage.commit();
    }

    public static DataEngine getDataEngine() {
        if (dataEngine == null)
            dataEngine = new DataEngine();
        return dataEngine;
    }

    private static String lastAppId;

    public static String getAppPath() {
        PackageManager pm = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        String applicationPath = null;
        // Any lookup failure is swallowed, leaving applicationPath null.
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            applicationPath = pinfo.applicationInfo.dataDir;
        } catch (Exception e) {
        }
        return applicationPath;
    }

    public static String getMainPath() {
        String mainPath = "";
        mainPath = DE.getAppPath();
        // With data dir <dataDir> and user "u1" this gives "<dataDir>/u1/"; with no user id it
        // gives "<dataDir>/msc_sys/". getUserId is called twice, and each call compares the cache
        // with preferences.
        if (!StringUtil.isBlank(getUserId()))
            mainPath += ("/" + getUserId() + "/");
        else
            mainPath += ("/" + "msc_sys" + "/");
        return mainPath;
    }

    public static String getDataPath() {
        String dataPath = "";
        // For example "<dataDir>/u1/DATA/"; CACHE/ and MEDIA/ below follow the same pattern.
        dataPath = getMainPath() + "DATA/";
        return dataPath;
    }

    public static String getCachePath() {
        String cachePath = "";
        cachePath = getMainPath() + "CACHE/";
        return cachePath;
    }

    public static String getMediaPath() {
        String mediaPath = "";
        mediaPath = getMainPath() + "MEDIA/";
        return mediaPath;
    }

    public static void initUserDir() {
        // The main directory is created before its three subdirectories. All four depend on the
        // current user, so this should follow setUserId.
        StorageEngine.createPath(getMainPath());
        StorageEngine.createPath(getDataPath());
        StorageEngine.createPath(getCachePath());
        StorageEngine.createPath(getMediaPath());
    }

    public static void sendMediaMessage(
            HashMap<String, Object> param,
            ServerCallback callback) {
        // Forwards to the shared DataEngine, creating it if needed.
        getDataEngine().sendMessage(param, callback);
    }

    public static boolean serverCallback(String requestUri, Map<String, Object> d,
                                         boolean isSocketRequest, int requestCode,
                                         String requestReference, Map<String, Object> requestObject) {
        // Passes every argument unchanged to the shared DataEngine and returns its result.
        return getDataEngine().serverCallback(requestUri, d, isSocketRequest, requestCode, requestReference, requestObject);
    }

    public static <T> T fromJson(String json, Class<T> c) {
        T object = null;
        // Any Gson exception, such as malformed JSON, leaves the result null.
        try {
            object = gson.fromJson(json, c);
        } catch (Exception ex) {

        }
        return object;
    }

    public static String toJson(Object object) {
        String json = null;
        // Any serialization exception yields null instead of propagating.
        try {
            json = gson.toJson(object);
        } catch (Exception ex) {

        }
        return json;
    }

    public static String getStringFromNumber(Object object) {
        String str_object = "";
        if (object != null) {
            int object_integer = 0;
            double object_double = 0;
            try {
                // Parses as double, then casts, which truncates toward zero: "12.7" gives "12",
                // "-3.9" gives "-3", and values beyond int range clamp, so 1e12 gives
                // "2147483647". Input that is not numeric, such as "abc", is returned as its
                // toString; null gives "".
                object_double = Double.parseDouble(object.toString());
                object_integer = (int) object_double;
                str_object = object_integer + "";
            } catch (NumberFormatException ex) {
                str_object = object.toString();
            }
        }
        return str_object;
    }

    public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            // Build.VERSION.SDK is a string; if it does not parse as an integer, 0 is returned.
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
            Log.i("", "FLAG---sdkVersion"+sdkVersion);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

    public static List<Contact> getAddedMembers() {
        // Returns the shared list itself, so changes made by callers change the state every other
        // caller sees.
        return addedMembers;
    }

    public static String getAddMemberType() {
        return addMemberType;
    }

    public static void setAddMemberType(String addMemberType) {
        DE.addMemberType = addMemberType;
    }

    public static String getAddMemberGroupId() {
        return addMemberGroupId;
    }

    public static void setAddMemberGroupId(String addMemberGroupId) {
        DE.addMemberGroupId = addMemberGroupId;
    }

    /**
     * In-memory state with no persistence: the members added so far, the add type and the target
     * group id.
     */
    private static List<Contact> addedMembers = new ArrayList<Contact>();
    private static String addMemberType;
    private static String addMemberGroupId;

    public static String getLastAppId() {
        // Kept only in memory; null until set.
        return lastAppId;
    }

    public static void setLastAppId(String lastAppId) {
        DE.lastAppId = lastAppId;
    }
}
