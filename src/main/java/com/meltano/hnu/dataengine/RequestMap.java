/*
 * Wraps a string map of upload request parameters, with named keys for the client name, key and
 * save path plus free-form extras. Getters return "" for missing entries. getSavePath joins the
 * parts as "/client/path": client "u1" and path "img" give "/u1/img", and neither set gives "//".
 * The wrapping constructor and toMap share one map instance, so changes on either side are visible
 * to the other.
 */
package com.meltano.hnu.dataengine;

import java.util.HashMap;

/**
 * 	请求参数
 */
public class RequestMap{
	private HashMap<String, String> map;
	
	public static final String CMD = "cmd";
	public static final String ClientName = "ClientName";
	public static final String ClientKey = "ClientKey";
	public static final String SavePath = "SavePath";
	
	public RequestMap(){
		this.map= new HashMap<String, String>();
	}
	
	public RequestMap(HashMap<String, String> requestMap){
		this.map= requestMap;
	}
		public String getClientName(){
			return  map.get(ClientName)==null?"":map.get(ClientName).toString();
		}
		/**
		 * 
		 * @param clientName  上传后的用户域
		 */
		public void setClientName(String clientName){
			map.put(ClientName, clientName);
		}
		
		public String getClientKey(){
			return map.get(ClientKey)==null?"":map.get(ClientKey).toString();
		}
		
		public void setClientKey(String clientKey){
			map.put(ClientKey, clientKey);
		}
		public String getSavePath(){
			return "/"+getClientName()+"/"+(map.get(SavePath)==null?"":map.get(SavePath).toString());
		}
		
		public void setSavePath(String savePath){
			map.put(SavePath, savePath);
		}
	
		public Object getExtra(String key){
			return map.get(key);
		}
		public void setExtra(String key,String value){
			map.put(key, value);
		}
		
		public HashMap<String, String> toMap(){
			return map;
		}
		
		
}
