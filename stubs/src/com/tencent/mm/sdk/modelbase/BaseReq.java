/* Stand-in for the WeChat SDK (pay), which no registry serves: no WeChat here, every payment answers unpaid. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public abstract int getType();
}
