/*
 * Wraps a string map holding a reply's code, description, URL and status, with paired constants
 * for known codes and their messages. Missing entries read as "-1" for the code, "false" for the
 * status and "" otherwise. appendMap copies every entry from another map, overwriting keys that
 * already exist. The wrapping constructor and toMap share one map instance.
 */
package com.meltano.hnu.dataengine;

import java.util.HashMap;
import java.util.Map;

public class ResponeseMap{
	private HashMap<String, String> map;
	
	public static final String CODE = "CODE";
	public static final String DESC = "DESC";
	public static final String URL = "URL";
	public static final String STATUS = "STATUS";
	
	public static final String SUCCEED = "SUCCEED";
	public static final String FAIL = "FAIL";	
	
	
	public static final String Code200 = "200";
	public static final String Desc200 = "正常返回数据";
	public static final String Code404 = "404";
	public static final String Desc404 = "URL错误";
	public static final String Code500 = "500";
	public static final String Desc500 = "服务器异常";
	public static final String Code = "000";
	public static final String Desc = "未知异常";
	public static final String Code1 = "1";
	public static final String Desc1 = "校验码不正确，非法上传文件！";
	public static final String Code2 = "2";
	public static final String Desc2 = "服务器异常";
	public static final String Code3 = "3";
	public static final String Desc3 = "网络异常";
	
	public static final String Code101 = "101";
	public static final String Desc101 = "文件夹已经存在!";
	
	public static final String Code102 = "102";
	public static final String Desc102 = "创建失败!";
	
	public ResponeseMap(){
		this.map= new HashMap<String, String>();
	}
	
	public ResponeseMap(HashMap<String, String> responeseMap){
		this.map= responeseMap;
	}
	public String getFileURL(){
		return map.get(URL)==null?"":map.get(URL).toString();
	}
	
	public void setFileURL(String fileUrl){
		map.put(URL, fileUrl);
	}
	
	
	public String getCode(){
		return map.get(CODE)==null?"-1":map.get(CODE).toString();
	}
	
	public void setCode(String code){
		map.put(CODE, code);
	}
	
	public String getStatus(){
		return map.get(STATUS)==null?"false":map.get(STATUS).toString();
	}
	
	public void setStatus(String isSeccuss){
		map.put(STATUS, isSeccuss);
	}
	
	public String getDesc(){
		return map.get(DESC)==null?"":map.get(DESC).toString();
	}
	
	public void setDesc(String desc){
		map.put(DESC, desc);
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
	
	public void appendMap(Map<String,String> appendMap){
		// Only reachable when the wrapping constructor was given null.
		if(map == null){
			map = new HashMap<String,String>();
		}
		for(String key:appendMap.keySet()){
			map.put(key, appendMap.get(key));
		}
	}
}
