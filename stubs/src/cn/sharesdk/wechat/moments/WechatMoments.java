/* Stand-in for ShareSDK (sharing to WeChat), which no registry serves: no WeChat client here, so a share fails as the SDK reports it. */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
