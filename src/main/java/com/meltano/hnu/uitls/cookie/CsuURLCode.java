package com.meltano.hnu.uitls.cookie;

public class CsuURLCode
{

 /**
  * 将字符串编码成 为Cookie使用的格式
  * @param desString String
  * @return String
  */
 public static String encode(String desString)
 {
 	// Applies only the escape step. The input is not Base64-encoded here.
 	return Base62.base64ToBase62(desString);
 }
 /**
  * 将从Cookie中获取到的字符串 解码
  * @param str String
  * @return String
  */
 public static String decode(String str)
 {
 	return Base62.base62ToBase64(str);
 }
}
