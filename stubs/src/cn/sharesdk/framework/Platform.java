/* Stand-in for ShareSDK (sharing to WeChat), which no registry serves: no WeChat client here, so a share fails as the SDK reports it. */
package cn.sharesdk.framework;

public class Platform {
	public static final int SHARE = 9;
	/** What the SDK says when the platform's client app is missing. */
	public static final String NO_CLIENT = "未安装微信客户端";

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		if (listener != null) {
			listener.onError(this, SHARE, new Throwable(NO_CLIENT));
		}
	}

	public static class ShareParams {
		/**
		 * These setters drop their values; ShareSDK's ShareParams keeps them.
		 */
		public void setTitle(String title) {
		}

		public void setTitleUrl(String titleUrl) {
		}

		public void setText(String text) {
		}

		public void setImageUrl(String imageUrl) {
		}
	}
}
