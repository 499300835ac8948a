/*
 * Turns Base64 text into text with no '+', '/', '=' or spaces by using 'i' as an escape letter.
 * encode turns the string into UTF-8 bytes, Base64-encodes them, then escapes the result; decode
 * removes the escapes, Base64-decodes and reads the bytes back as UTF-8.
 */
package com.meltano.hnu.uitls.cookie;

import java.io.UnsupportedEncodingException;

public class Base62 {

	private Base62() {
	};
	
	public static String encode(String str) {
		String base64=null; 
		try {
			base64 = new String(Base64.encode(str.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		return base64ToBase62(base64);
	}
	
	public static String decode(String base62) {
		String base64 = base62ToBase64(base62);
		String s=null;
		try {
			s = new String(Base64.decode(new String(base64.getBytes(), "utf-8")), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String base64ToBase62(String base64) {
		// Capacity is twice the input because each character becomes at most two.
		StringBuffer buf = new StringBuffer(base64.length() * 2);
		for (int i = 0; i < base64.length(); i++) {
			char ch = base64.charAt(i);
			switch (ch) {
			// 'i' itself is doubled so decoding can treat every 'i' as the start of a pair; e.g.
			// "a+bi=" becomes "aipbiiie".
			case 'i':
				buf.append("ii");
				break;
			case '=':
				buf.append("ie");
				break;
			case '+':
				buf.append("ip");
				break;
			case '/':
				buf.append("is");
				break;
			case ' ':
				buf.append("ib");
				break;
			// Line breaks are dropped and have no escape, so base62ToBase64 does not restore them.
			case '\n':
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static String base62ToBase64(String base62) {
		StringBuffer buf = new StringBuffer(base62.length());
		for (int i = 0; i < base62.length(); i++) {
			char ch = base62.charAt(i);
			if (ch == 'i') {
				// Steps past the escape letter so the second character of the pair picks the
				// replacement; any other second letter throws.
				i++;
				char ch1 = base62.charAt(i);
				switch (ch1) {
				case 'i':
					buf.append('i');
					break;
				case 'e':
					buf.append('=');
					break;
				case 'p':
					buf.append('+');
					break;
				case 's':
					buf.append('/');
					break;
				case 'b':
					buf.append(' ');
					break;
				default:
					throw new IllegalStateException(
							"Illegal code in base62 encoding");
				}
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static void main(String[] args) throws UnsupportedEncodingException {
		Base62
				.encode("需要建立一个sh脚本。与对账的脚本基本相同 \n进程入口类换成：\n   co m.meltano.admin.acc.main.ModelNameRecoveryMain");
	}
}
