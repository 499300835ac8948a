/*
 * Adds an SSO token to a URL: DE supplies the user id, DES encrypts it with a key from StoreJNI,
 * CsuURLCode encodes the result, and the token is spliced into the query string.
 */
package com.meltano.hnu.uitls;

import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.uitls.cookie.CsuURLCode;
import com.meltano.msc.pwdjni.StoreJNI;

/**
 * 应用号网页单点登录工具类
 */
public class HnuSSOUtil {

	/** 单点登录票据的参数名 */
	public static final String SSO_PARAM = "ssoToken";

	/**
	 * 给应用号网页地址加上当前用户的单点登录票据：登录名（USER_REALID）用传输密钥DES加密，
	 * 再转成可放进URL的Base62，作为参数ssoToken加在地址的查询串末尾（#锚点之前）。
	 * 没有登录用户时原样返回。
	 */
	public static String encodeURL(String url) {
		String realId = DE.getUserRealId();
		if (StringUtil.isBlank(realId)) {
			return url;
		}
		String token = CsuURLCode.encode(DES.encryptDES(realId,
				StoreJNI.stringFromJNI2()));
		String anchor = "";
		// Example: "a?x=1#top" becomes "a?x=1&ssoToken=T#top", and "a" becomes "a?ssoToken=T".
		int anchorPos = url.indexOf("#");
		if (anchorPos != -1) {
			anchor = url.substring(anchorPos);
			url = url.substring(0, anchorPos);
		}
		return url + (url.contains("?") ? "&" : "?") + SSO_PARAM + "="
				+ token + anchor;
	}
}
