/* Stand-in for ShareSDK (sharing to WeChat), which no registry serves: no WeChat client here, so a share fails as the SDK reports it. */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
