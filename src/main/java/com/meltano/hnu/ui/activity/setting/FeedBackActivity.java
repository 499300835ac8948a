/*
 * Collects free-text feedback and submits it through DE.serverCall under the name
 * "submitFeedBack". The title bar's right "提交" layout checks the text, shows a progress indicator
 * and sends it. The server callback then posts a message to mHandler, which closes the progress
 * indicator and toasts the outcome. A timer toggles the soft keyboard half a second after
 * creation.
 */
package com.meltano.hnu.ui.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BaseMSCActivity {
	private Button completeBtn;
	private View lin_btn;
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. The
	 * server callback can therefore report from its own thread. A what of 0 means success; any
	 * other value means failure.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			closeProgress();
			if(msg.what==0){
			}
			ToastManager.getInstance(FeedBackActivity.this).showToast(msg.what==0?"提交成功！":  "提交失败！");
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_feed_back);
		final EditText feedBackedit = (EditText) findViewById(R.id.edit_feedback);
		Button feedBackBtn = (Button) findViewById(R.id.btn_feedback);
		feedBackBtn.setVisibility(View.GONE);
		View backBtn = WindowTitleUtil.getLeftBackLayout(FeedBackActivity.this);
		lin_btn = WindowTitleUtil.getRightLayout(FeedBackActivity.this,"提交");
		// The task runs once, 500 ms later, on the Timer's own thread rather than the main thread.
		Timer time = new Timer();
		time.schedule(new TimerTask(){	
	       public void run() {  
	            InputMethodManager inputManager =  
	            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	        }  
	    }, 500);
		lin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty field is rejected; text made only of spaces is submitted as it is.
				if(feedBackedit.getText().length()==0){
					ToastManager.getInstance(FeedBackActivity.this).showToast("请输入内容！");
					return;
				}
				sendFeedBack(feedBackedit.getText().toString());
			}
		});
		
		
		TextView topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("意见反馈");
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		feedBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	protected void sendFeedBack(String feed) {
		showProgress();
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("content", feed);
		DE.serverCall("submitFeedBack", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				// Maps the result to 0 or 1 for mHandler; the returned data itself is not
				// inspected.
				mHandler.sendEmptyMessage(success?0:1);
				return false;
			}
		});
	}
}
