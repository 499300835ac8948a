/*
 * Measures and cuts strings by their GB2312 byte length, stepping back or forward one byte so that
 * a two-byte character is not split.
 */
package com.meltano.hnu.uitls;

/**
 * 字符工具类
 */
public class ChaUtil {

	/**
	 * 判断字符串占得字节数
	 * 
	 * @param vaule
	 *            输入的字符串
	 * @return 占得字节数, 默认使用GB2312字符集
	 */
	public static int getLengthString(String vaule) {
		// Returns 0 when encoding fails, including for a null argument.
		int i = 0;
		try {
			byte[] b = vaule.getBytes("gb2312");
			i = b.length;
		} catch (Exception ex) {
		}
		return i;
	}

	/**
	 * 对一个字符串进行截取，截取成的长度为len的字串，使用gb2312字符集
	 * 
	 * @param vaule
	 *            输入的字符串
	 * @param len
	 *            要截取len长度的字串
	 * @return 返回截取后的字串
	 */
	public static String getLimitLengthString(String vaule, int len) {
		try {
			int counterOfDoubleByte = 0;
			byte[] b = vaule.getBytes("gb2312");
			if (b.length <= len)
				return vaule;
			// Both bytes of a two-byte GB2312 character are negative as signed Java bytes, so an
			// odd count in the first len bytes means the cut falls inside a character; e.g. "a"
			// plus one Chinese character is 3 bytes, len 2 counts 1, so only 1 byte, "a", is kept.
			for (int i = 0; i < len; i++) {
				if (b[i] < 0)
					counterOfDoubleByte++;
			}
			if (counterOfDoubleByte % 2 == 0) {
				return new String(b, 0, len, "gb2312");
			} else {
				return new String(b, 0, len - 1, "gb2312");
			}
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * 对一个字符串进行分割，分割字符串使用gb2312字符集
	 * 
	 * @param vaule
	 *            输入的字符串
	 * @param len
	 *            要截取len长度的字串
	 * @return 返回分割后的字串数组
	 */
	public static String[] split(String vaule, int len) {
		String[] result = new String[2];
		try {
			int counterOfDoubleByte = 0;
			byte[] b = vaule.getBytes("gb2312");
			for (int i = 0; i < len; i++) {
				if (b[i] < 0)
					counterOfDoubleByte++;
			}
			// Unlike getLimitLengthString, an odd count moves the cut one byte later so the split
			// character goes wholly into the first part; if len exceeds the byte length the
			// exception is swallowed and both entries stay null.
			if (counterOfDoubleByte % 2 == 0) {
				result[0] = new String(b, 0, len, "gb2312");
				result[1] = new String(b, len, b.length - len, "gb2312");
				return result;
			} else {
				result[0] = new String(b, 0, len + 1, "gb2312");
				result[1] = new String(b, len + 1, b.length - len - 1,
						"gb2312");
				return result;
			}
		} catch (Exception ex) {
			// ignore the exception
		}
		return result;
	}

}
