/*
 * Null-tolerant emptiness checks and conversions for strings and objects.
 */
package com.meltano.hnu.uitls;

import java.util.Collection;
import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 字符串为null、长度为0或只含空白字符时为空
	 */
	public static boolean isBlank(String str) {
		// trim drops characters up to and including space, so "  \t" is blank even though isEmpty
		// returns false for it.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 字符串为null或长度为0
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 对象为null，或其字符串形式只含空白字符
	 */
	public static boolean isObjectBlank(Object obj) {
		// An object whose toString returns " " also counts as blank.
		return obj == null || isBlank(obj.toString());
	}

	/**
	 * 对象为null，或为没有元素的List/Map
	 */
	public static boolean isObjEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Other types, including arrays and strings, never count as empty here.
		return false;
	}

	/**
	 * 对象转字符串，null返回""
	 */
	public static String Object2String(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 去掉字符串中的空格、回车、换行和制表符，null返回""
	 */
	public static String remove(String str) {
		if (str == null) {
			return "";
		}
		// \s also removes form feed and vertical tab, while non-ASCII spaces such as the
		// full-width space remain.
		return str.replaceAll("\\s", "");
	}
}
