/*
 * Receives WeChat SDK callbacks by handing the activity's intent to the IWXAPI, which then calls
 * onResp. For responses of type 5 it clears the application's webState flag and shows a toast
 * chosen by errCode: 0 means success, -2 means canceled, and any other code means failure. It then
 * closes the activity. Other responses and all requests are ignored.
 */
package com.meltano.hnu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.uitls.ToastManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity  implements IWXAPIEventHandler {
	
	private static final String TAG = "hnu.WXPayEntryActivity";
	
		private String appid="YOUR_WX_APP_ID";

    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		api = WXAPIFactory.createWXAPI(this, appid);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent rather than the one from onCreate.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: pay response
		if(resp.getType()==5){
			MSCApplication.getInstance().webState=false;
			if (resp.errCode==0) {
				ToastManager.getInstance(this.getApplicationContext()).showToast("支付成功");				
			}else if (resp.errCode==-2) {
				ToastManager.getInstance(this.getApplicationContext()).showToast("已取消本次支付");
			}else {
				ToastManager.getInstance(this.getApplicationContext()).showToast("支付失败");
				
			}
			finish();
		}
	}
}
