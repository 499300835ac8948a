package com.meltano.hnu.uitls.cookie;

/**
 * Standard Base64, the encoded text broken into lines as android.util.Base64 does by default.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(String text) {
		// DEFAULT decoding accepts the line breaks that encode inserts, so its output decodes
		// back.
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
