/*
 * Maps a Map onto a typed object by writing it to JSON and reading it back with one shared Gson
 * instance.
 */
package com.meltano.hnu.uitls;

import java.util.Map;

import com.google.gson.Gson;

/**
 * Gson工具类
 */
public class GsonUtil {

	private static Gson gson = new Gson();

	/**
	 * 把Map（如服务器返回的数据）转成指定类型的对象，字段按键名对应
	 */
	@SuppressWarnings("rawtypes")
	public static <T> T fromMap(Map map, Class<T> clazz) {
		return gson.fromJson(gson.toJson(map), clazz);
	}
}
