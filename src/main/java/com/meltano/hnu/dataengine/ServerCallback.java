/*
 * One callback carries the call name, reply data, success flag, code, description and request
 * parameters.
 */
package com.meltano.hnu.dataengine;

import java.util.Map;

/**
 * 类用流程控制接口(java服务回调接口)
 *
 */
public interface ServerCallback {
	boolean serverCallback(String name,Map<String,Object> data, boolean success, int code, String desc, Map<String, Object> parames);
}
