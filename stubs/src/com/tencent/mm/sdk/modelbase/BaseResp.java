/* Stand-in for the WeChat SDK (pay), which no registry serves: no WeChat here, every payment answers unpaid. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	private final int type;

	public BaseResp(int type, int errCode) {
		this.type = type;
		this.errCode = errCode;
	}

	public int getType() {
		return type;
	}
}
