package com.meltano.hnu.dataengine;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import com.meltano.hnu.uitls.cookie.Base64;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text; the cipher text travels as Base64.
 * Bad input or a bad key gives null.
 */
public class DES {

	public static String encryptDES(String text, String key) {
		try {
			return new String(Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			return null;
		}
	}

	public static String decryptDES(String text, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
