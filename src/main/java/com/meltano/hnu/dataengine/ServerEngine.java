/*
 * Builds, sends and decodes JSON command requests to one configured server, and keeps a local
 * response cache keyed by command. encodeCmd wraps the caller's data under a "head" of terminal
 * and user fields, serializes it with Gson and, when encryption is "true", DES-encrypts it.
 * serverCall posts the result asynchronously as form field "string" and leaves the reply to an
 * HttpResponseHandler, while serverCallSync blocks and decodes the reply with decodeCmd. Cache
 * files live under DE.getCachePath(), named by getMD5FromRequest. The static server fields must be
 * set before any call, because both call methods build their URL from them through serverCallUrl.
 */
package com.meltano.hnu.dataengine;

import android.os.Build;
import android.util.Log;

import com.meltano.hnu.uitls.StringUtil;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerEngine {
	private static String serverName = "";
	private static String serverPort = "";
	private static String serverProjectName = "";
	private static String serverUri = "";

	/**
	 * Only the exact string "true" turns on DES, and the flag is read on every encodeCmd and
	 * decodeCmd call. Any other value, including "TRUE" or null, means plain JSON. Cache files
	 * written under one setting cannot be decoded after switching.
	 */
	private static String encryption = "true";

	/**
	 * The cache key is the MD5 of the command id followed by Gson's JSON of the data, as lowercase
	 * hex from BigInteger. BigInteger drops leading zeros, so a key can be shorter than 32
	 * characters. The JSON follows the map's iteration order, and a digest failure gives null.
	 */
	public static String getMD5FromRequest(String cmd_id,
			Map<String, Object> data) {
		String md5 = null;
		String md5_string_source = cmd_id;
		Gson json = new Gson();
		md5_string_source += json.toJson(data);
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(md5_string_source.getBytes());
			md5 = new BigInteger(1, md.digest()).toString(16);
		} catch (Exception e) {
		}
		return md5;
	}

	public static boolean removeRequestCache(String cmd_id,
			Map<String, Object> data) {
		String md5 = getMD5FromRequest(cmd_id, data);
		String filename = DE.getCachePath() + md5;
		return StorageEngine.removeFile(filename);
	}

	public static Map<String, Object> readDataFromCache(String cmd_id,
			Map<String, Object> data) {
		Map map = null;
		String md5 = getMD5FromRequest(cmd_id, data);
		if (md5 != null) {
			String filename = DE.getCachePath() + md5;
			// The cached text goes through decodeCmd, so it must be stored in the same wire format
			// as a server reply, encrypted when the flag is on. Only its "data" entry is returned,
			// and a missing or empty file gives null.
			String response_string = StorageEngine.readFile(filename);
			if (response_string != null) {
				Map<String, Object> response = decodeCmd(response_string);
				if (response != null) {
					map = (Map<String, Object>) response.get("data");
				}
			}
		}
		return map;
	}

	public static boolean writeDataToCache(String cmd_id,
			Map<String, Object> data, String content) {
		// Stores content as given, with no encoding, under the same key that readDataFromCache
		// uses. It returns false when no key could be computed or when the write fails after
		// StorageEngine's single retry.
		boolean result = true;
		String md5 = getMD5FromRequest(cmd_id, data);
		if (md5 == null) {
			result = false;
		} else {
			String filename = DE.getCachePath() + md5;
			result = StorageEngine.writeFile(filename, content);
		}
		return result;
	}

	/**
	 * 异步访问服务器
	 * 
	 * name 业务接口名称；data 请求数据；callback 回调；cache 是否使用缓存
	 * return 如果使用缓存返回缓存的数据
	 * */
	public static Map<String, Object> serverCall(String name,
			Map<String, Object> data, ServerCallback callback, boolean cache) {
		String cmdString = encodeCmd(name, data);

		// The handler receives the name, params, callback and cache flag so it can act on the
		// reply after the post completes. This method returns before that happens.
		HttpResponseHandler httpResponseHandler = new HttpResponseHandler();
		httpResponseHandler.setCallName(name);
		httpResponseHandler.setCallParams(data);
		httpResponseHandler.setCallback(callback);
		httpResponseHandler.setCache(cache);

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("string", cmdString);
		client.setTimeout(15000);			//设置超时时间
		client.post(ServerEngine.serverCallUrl(), params,
				httpResponseHandler);
		Log.i("DE", "FLAG---" + serverCallUrl() + "NAME=" + name);

		// With cache on, the caller gets the previously stored data for this name and data right
		// away, or null if there is none. The fresh reply arrives later through the handler.
		if (cache) {
			return readDataFromCache(name, data);
		} else {
			return null;
		}
	}

	public static Map<String, Object> serverCall(String name,
			Map<String, Object> data, ServerCallback callback) {
		return serverCall(name, data, callback, false);
	}

	// 内部方法
	private static String encodeCmd(String name, Map<String, Object> data) {
		Map<String, Object> request = new HashMap<String, Object>();
		Map<String, Object> request_head = new HashMap<String, Object>();
		Map<String, Object> request_data = new HashMap<String, Object>();
		request.put("head", request_head);
		request.put("data", request_data);
		request_head.put("command_id", name);
		request_head.put("request_tick", "");
		request_head.put("terminal_id", DE.getUUID());
		request_head.put("terminal_name", DE.getTerminalName());
		request_head.put("app_id", "zhongnanim");
		request_head.put("app_version", DE.getAppVersion());
		request_head.put("realUserId", DE.getGlobalVar("readUserId"));

		request_head.put("user_id", DE.getUserId());
		request_head.put("user_password", DE.getUserPassword());
		request_head.put("uuid", DE.getUUID());
		request_head.put("osName", android.os.Build.MODEL);
		request_head.put("osVersion", android.os.Build.VERSION.RELEASE); // 获取操作系统版本

		// Reassigning the local alone would not change the request. The put below replaces the
		// empty placeholder with the caller's own map.
		request_data = data;
		request.put("data", request_data);
		Gson json = new Gson();
		String str = json.toJson(request);

		// The DES key comes from the native StoreJNI library.
		return "true".equals(encryption) ? DES.encryptDES(str,
				StoreJNI.stringFromJNI2()) : str;
	}

	// 同步post
	public static Map<String, Object> serverCallSync(String name,
			Map<String, Object> data) {
		// Blocks the calling thread until the server answers, so it must not run on Android's main
		// thread. It returns the whole decoded reply, not only its "data" entry. Any network,
		// encoding or decoding exception gives null.
		Map<String, Object> response = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ServerEngine.serverCallUrl());
		try {
			String cmdString = encodeCmd(name, data);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("string", cmdString));
			// The body is a URL-encoded UTF-8 form with the single field "string", the same field
			// name serverCall uses.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			HttpResponse r = httpclient.execute(httppost);
			String response_string = EntityUtils.toString(r.getEntity());
			response = decodeCmd(response_string);
		} catch (Exception e) {
			response = null;
			e.printStackTrace();
		}
		return response;
	}

	// serverCall的返回内容
	public static Map<String, Object> decodeCmd(String content) {
		// The content must match the mode the flag currently selects: DES-decrypted with the
		// native key and then parsed, or parsed directly. The parsed map's shape is not checked.
		Map<String, Object> result = null;
		if ("true".equals(encryption)) {
			result = (Map<String, Object>) DE.fromJson(
					DES.decryptDES(content, StoreJNI.stringFromJNI2()),
					Map.class);
		} else {
			result = (Map<String, Object>) DE.fromJson(content, Map.class);
		}
		return result;
	}

	/**************************** 服务器的ip端口等信息 ****************************/
	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String serverName) {
		ServerEngine.serverName = serverName;
	}

	public static String getServerPort() {
		return serverPort;
	}

	public static void setServerPort(String serverPort) {
		ServerEngine.serverPort = serverPort;
	}

	public static String getServerProjectName() {
		return serverProjectName;
	}

	public static void setServerProjectName(String serverProjectName) {
		ServerEngine.serverProjectName = serverProjectName;
	}

	public static String getServerUri() {
		return serverUri;
	}

	public static void setServerUri(String serverUri) {
		ServerEngine.serverUri = serverUri;
	}

	public static String serverCallUrl() {
		if (!StringUtil.isBlank(getServerPort())) {
			return "http://" + getServerName() + ":" + getServerPort() + "/"
					+ getServerProjectName() + "/" + getServerUri();
		} else {
			return "http://" + getServerName() + "/" + getServerProjectName()
					+ "/" + getServerUri();
		}
	}
	
	public static String serverRootUrl() {
		if (!StringUtil.isBlank(getServerPort())) {
			return "http://" + getServerName() + ":" + getServerPort() + "/"
					+ getServerProjectName();
		} else {
			return "http://" + getServerName() + "/" + getServerProjectName();
		}
	}

	public static String getEncryption() {
		return encryption;
	}

	public static void setEncryption(String encryption) {
		ServerEngine.encryption = encryption;
	}

}
