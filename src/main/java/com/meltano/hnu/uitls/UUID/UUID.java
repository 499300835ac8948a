package com.meltano.hnu.uitls.UUID;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 生成UUID的类
 */

public class UUID {
	private static final long ONE_STEP = 100;
	private static long lastTime = System.currentTimeMillis();
	private static final char[] CHARS = "0123456789".toCharArray();

	/**
	 * Left-pads with zeros up to digit characters, e.g. addZero(7, 3) gives "007". Longer input
	 * comes back unchanged.
	 */
	private static String addZero(int data, int digit) {

		String strData = String.valueOf(data);
		for (int i = strData.length(); i < digit; i++)
			strData = "0" + strData;
		return strData;
	}

	/**
	 * method to generate time based unique Id.
	 * 
	 * @return UId if successful
	 */
	private static String generateId() {

		boolean bTime = false;
		long lastCount = 0L;
		String randomNumber = "";
		String addZero = "";
		// When the clock still reads lastTime, two random digits follow the timestamp. On a new
		// millisecond, "00" follows and lastTime moves forward. Either way the id is 17 timestamp
		// digits plus 2, 19 in all.
		while (!bTime) {
			long now = System.currentTimeMillis();
			if (now == lastTime) {
				if (lastCount != 100L) {
					bTime = true;
					randomNumber = UUID.uuid(2);
					continue;
				}

				continue;
			}

			addZero = "00";
			lastTime = now;
			bTime = true;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		return (sdf.format(new Date(lastTime)) + randomNumber + addZero);
	}

	/**
	 * method to generate time based unique Id.
	 * 
	 * @return UId if successful
	 */
	public static String timeUUID() {
		return generateId();
	}

	/**
	 * method to generate random digit string with given length.
	 * 
	 * @return random string
	 */
	private static String uuid(int len) {
		return uuid(len, CHARS.length);
	}

	/**
	 * method to generate random string with given length.
	 * 
	 * @return random string
	 */
	private static String uuid(int len, int radix) {

		// radix may be at most 10, the size of CHARS. Each character is then drawn from the first
		// radix digits.
		if (radix > CHARS.length) {
			throw new IllegalArgumentException();
		}

		char[] uuid = new char[len];
		for (int i = 0; i < len; ++i) {
			uuid[i] = CHARS[((int) (Math.random() * radix))];
		}
		return new String(uuid);
	}

	/**
	 * 获取随机UUID(id/id/id):8-4-4-4-12 32
	 * 
	 * @return
	 */

	public static String uuid() {

		char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
				.toCharArray();
		char[] uuid = new char[36];
		uuid[8] = '-';
		uuid[13] = '-';
		uuid[18] = '-';
		uuid[23] = '-';
		uuid[14] = '4';
		// Slots already filled (the dashes and the '4' at 14) are nonzero and kept. Only the first
		// 16 CHARS are drawn, so digits are uppercase hex.
		for (int i = 0; i < 36; ++i) {
			if (uuid[i] != 0) {
				continue;
			}
			int r = (int) (Math.random() * 16.0D);
			// Position 19 takes r & 0x3 | 0x8, i.e. 8..11, so it is always '8', '9', 'A' or 'B'.
			uuid[i] = CHARS[((i != 19) ? r & 0xF : r & 0x3 | 0x8)];
		}

		return new String(uuid);

	}

	/**
	 * 根据用户Id 获取消息客户端Id
	 * 
	 * @param userId
	 * @return 最长20字符
	 */
	public static String MsgClientId(String userId) {
		String clientId = "csu_" + userId;
		// "csu_" takes 4 characters, so at most 16 characters of userId survive.
		if (clientId.length() > 20) {
			clientId = clientId.substring(0, 20);
		}
		return clientId;
	}
}
