/* Stand-in for ShareSDK (sharing to WeChat), which no registry serves: no WeChat client here, so a share fails as the SDK reports it. */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
	public void disableSSOWhenAuthorize() {
	}

	/**
	 * These setters drop their values, unlike OnekeyShare's.
	 */
	public void setTitle(String title) {
	}

	public void setText(String text) {
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	/** The share board lists only platforms whose client is there: none here. */
	public void show(Context context) {
		Toast.makeText(context, Platform.NO_CLIENT, Toast.LENGTH_SHORT).show();
	}
}
