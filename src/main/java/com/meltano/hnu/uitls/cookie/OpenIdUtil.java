/*
 * Builds a token by DES-encrypting the user id with a key taken from the app id, then escaping the
 * result with the Base62 substitution rules. The token is stored in the WebView cookie store,
 * which can also be cleared.
 */
package com.meltano.hnu.uitls.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;

public class OpenIdUtil {
	/**
	 * 根据userId 生成openid 返回加密后的字符串
	 * userId ：用户id
	 * appid ：公众号id
	 * 
	 */
	public static String createOpenId(String userId,String appId){
		String key = getOpenIdDesKey(appId);
		String openId = DES.encryptDES(userId, key);
		return CsuURLCode.encode(openId);
	}
	private static String getOpenIdDesKey(String appId){
		// The key is the first 8 characters of appId + "@APP"; e.g. "wx12345" gives "wx12345@",
		// while "ab" gives "ab@APP" unchanged.
		String str = appId + "@APP";
		if(str.length()>8){
			str = str.substring(0, 8);
		}
		return str;
	}
	/**
	 * 同步cookie
	 * url ：cookie的域名控制
	 * publci_id 当前的公众号id
	 * 
	 */
	public static void synCookies(Context context,String url,String publci_id) {
		// CookieSyncManager.getInstance fails unless createInstance has run, so it is called
		// first.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, "CSU_P2P_TOKEN="+createOpenId(DE.getUserId(),publci_id));
		CookieSyncManager.getInstance().sync();
	}
	/**
	 * 删除所有Cookie
	 * @param context
	 */
	public static void removeCookie(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
