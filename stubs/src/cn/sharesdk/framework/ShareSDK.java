/* Stand-in for ShareSDK (sharing to WeChat), which no registry serves: no WeChat client here, so a share fails as the SDK reports it. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Empty here; ShareSDK sets itself up in this call.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
