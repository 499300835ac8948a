/*
 * Handles HTTP replies for a single server call, whose name, parameters, callback and cache flag
 * are set through the setters before the request runs. A successful body is decoded on a new
 * thread. The result goes first to DE.serverCallback, and the caller's callback runs only if that
 * returns true. Malformed bodies report code -2 and network failures report -1.
 */
package com.meltano.hnu.dataengine;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 响应请求返回数据上下文处理器
 *
 */
public class HttpResponseHandler extends AsyncHttpResponseHandler {
	private ServerCallback callback;
	private String callName;
	private Map<String,Object> callParams;
	private boolean needCache = false;
	/** loopj hands the reply to the caller's looper through a weak reference: held here until then, the handler is not collected and its reply not lost. */
	private static final Set<HttpResponseHandler> inFlight = Collections.synchronizedSet(new HashSet<HttpResponseHandler>());

	/**
	 * Registered on construction, so the handler stays referenced until onFinish.
	 */
	public HttpResponseHandler() {
		inFlight.add(this);
	}

	@Override
	public void onFinish() {
		inFlight.remove(this);
	}
	public void setCache(boolean flag){
		needCache = flag;
	}
	public void setCallback(ServerCallback callback){
		this.callback = callback;
	}
	public void setCallName(String name){
		this.callName = name;
	} 
	public void setCallParams(Map<String,Object> params){
		this.callParams = params;
	}
	@Override  
	public void onSuccess(String response) {  
		final String response_string = response;
		// Decoding and both callbacks run on this new thread, not on the thread that delivered the
		// reply, so callbacks must not touch views directly.
		new Thread(new Runnable(){
			public void run() {
				Map<String,Object> response = ServerEngine.decodeCmd(response_string);
				if(response == null){
					//数据解析失败时回调code为-2
					if(callback != null){
						callback.serverCallback(callName,null,false,-2,"后台数据封装错误！",callParams);
					}
				}else{
					// Both "head" and "data" are required; otherwise the caller gets code -2 with
					// null data.
					if(response.get("head")!=null && response.get("data")!=null){
				        Map<String,Object> response_head = (Map<String, Object>) response.get("head");
				        Map<String,Object> response_data = (Map<String, Object>) response.get("data");
				        String  success = (String) response_head.get("success");
				        String  code = (String) response_head.get("code");
				        String  desc = (String) response_head.get("desc");
				        // The code string is parsed as an int, so "200" arrives as 200. The
				        // caller's callback return value is ignored.
				        if(DE.serverCallback(callName,response_data,success.equals("true"),Integer.parseInt(code),desc,callParams)){
							if(callback != null){
								callback.serverCallback(callName,response_data,success.equals("true"),Integer.parseInt(code),desc,callParams);
							}
						}
				        // Caches only when "success" is "true" and setCache(true) was called.
				        if(success.equals("true") && needCache){
				            ServerEngine.writeDataToCache(callName, callParams, response_string);
				        }
					}else if(callback != null){
						callback.serverCallback(callName,null,false,-2,"后台数据封装错误！",callParams);
					}
				}
			}
		}) .start();
    }  
    
    @Override  
	public void onFailure(Throwable throwable) { 
    	// Runs on the delivering thread, not a new one, and reports code -1.
    	throwable.printStackTrace();
    	if(callback != null){
			callback.serverCallback(callName,null,false,-1,"网络连接异常，请检查网络！",callParams);
		}
    }  
}
