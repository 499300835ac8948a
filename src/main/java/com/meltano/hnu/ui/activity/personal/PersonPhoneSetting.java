/*
 * Edits the user's phone number and the two check boxes that together encode a per-user
 * contact-sharing state. initview fills both from global variables held by DE, and nothing is sent
 * while the screen stays open. When the screen finishes, onPause checks and stores the number,
 * posts the encoded state through updateUserInfo, and opens MineInfoActivity with the typed
 * number. mHandler only shows the digits-only warning that saveNumber posts.
 */
package com.meltano.hnu.ui.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.MineInfoActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonPhoneSetting extends BaseMSCActivity{

	private TextView topTitleTextView;
	private EditText mynumber;
	private CheckBox frindCb;
	private CheckBox groupCb;
	private static final int WHAT_REFLAS = 1001;
	private static final int WHAT_UPLOADFILE = 1000;
	private static final int WHAT_FAIL = 1002;
	private static final int UPDATE_INFO_OK = 1200;
	private static final int UPDATE_INFO_ERROR = 1201;
	private View returnButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pesonal_phone_setting);

		initview();
	}
	private void initview() {
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		
		frindCb = (CheckBox) findViewById(R.id.personal_checkbox_phfriend);
		groupCb = (CheckBox) findViewById(R.id.personal_checkbox_phgroup);
		topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);
		mynumber = (EditText) findViewById(R.id.personal_et_number);
		mynumber.setText(DE.getGlobalVar("phone") == null ? ""
				: DE.getGlobalVar("phone").toString());
		topTitleTextView.setText("手机");
		
		// The state is kept under the user id followed by linkInfoState. "1" checks only the
		// friend box, "2" only the group box and "0" neither; a missing or other value, such as
		// the "3" written for both, checks both.
		String linkInfoState = (String) DE.getGlobalVar(DE.getUserId()+"linkInfoState");
		if("1".equals(linkInfoState)){
			frindCb.setChecked(true);
			groupCb.setChecked(false);
		}else if("2".equals(linkInfoState)){
			frindCb.setChecked(false);
			groupCb.setChecked(true);
		}else if("0".equals(linkInfoState)){
			frindCb.setChecked(false);
			groupCb.setChecked(false);
		}else{
			frindCb.setChecked(true);
			groupCb.setChecked(true);
		}
		
		
		returnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Leaving saves once: onPause sends the change back as the screen finishes.
				finish();
			}
		});
		
	}
	 /**
	  * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	  * creates the activity. Only what 0 has a case, so the UPDATE_INFO_ERROR messages from the
	  * server callback have no effect.
	  */
	 Handler mHandler = new Handler() {
		 	
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					ToastManager.getInstance(PersonPhoneSetting.this).showToast(
							"号码只能为数字");
					break;
				}
			}
	 };
	 
	 @Override
	 protected void onPause() {
	 	super.onPause();
	 	// Only leaving the screen saves and goes back; another app on top changes nothing.
	 	if (!isFinishing()) {
	 		return;
	 	}
	 	// Runs before the request and the intent. An invalid number only posts the warning and
	 	// keeps the stored phone, and the steps below still run.
	 	saveNumber();
	 	
	 	Map<String, Object> paraMap = new HashMap<String, Object>();
	 	
	 	String linkStat = null;
	 	// Encodes the boxes into the values initview reads: both checked gives "3", neither "0",
	 	// group only "2", friend only "1".
	 	if(groupCb.isChecked() && frindCb.isChecked()){
			linkStat = "3";
		}else if(!groupCb.isChecked() && !frindCb.isChecked()){
			linkStat = "0";
		}else if(groupCb.isChecked() && !frindCb.isChecked()){
			linkStat = "2";
		}else if(!groupCb.isChecked() && frindCb.isChecked()){
			linkStat = "1";
		}else{
			linkStat = "0";
		}
	 	paraMap.put("linkInfoState", linkStat);//1−好友 2－群 3－同时
	 	// Copied to a final local so the anonymous callback can store it once the server answers.
	 	final String linkStatValue = linkStat;
	 	ServerEngine.serverCall("updateUserInfo",
	 			paraMap,new ServerCallback() {
			
				@Override
				public boolean serverCallback(String methodName,
						Map<String, Object> datas, boolean success, int error_code,
						String error_msg, Map<String, Object> oprations) {
					Message msg = Message.obtain();
					if (success){
						// The per-user state is stored only when the call succeeds and result is
						// true, so a rejected update leaves the earlier value for the next visit.
						boolean result = (Boolean) datas.get("result");
						if(result){
							msg.what = UPDATE_INFO_OK;
							DE.setGlobalVar(DE.getUserId()+"linkInfoState", linkStatValue);
						}else{
							msg.what = UPDATE_INFO_ERROR;
							mHandler.sendMessage(msg);
						}
					}else{
						msg.what = UPDATE_INFO_ERROR;
						mHandler.sendMessage(msg);
					}
					return true;
				}
			}, false);
	 	Intent intent = new Intent(PersonPhoneSetting.this,MineInfoActivity.class);
		// Passes the text as typed, whether or not saveNumber accepted it.
		intent.putExtra("phone", mynumber.getText().toString());
		PersonPhoneSetting.this.startActivity(intent);
	}
	 
	 
	 
	 private void saveNumber(){
		 if (!PersonPhoneSetting.isNumber(mynumber.getText().toString())) {
				mHandler.sendEmptyMessage(0);
			} else {
				DE.setGlobalVar("phone", StringUtil.Object2String(mynumber
						.getText()));
			}
	 }
	 /**
	  * Returns false at the first char that Character.isDigit rejects, so "138a" fails at index 3.
	  * An empty string has nothing to reject and returns true. isDigit also accepts non-ASCII
	  * Unicode digits.
	  */
	 public static boolean isNumber(String str){
		 for(int i = 0;i<str.length();i++){
			 if(!Character.isDigit(str.charAt(i))){
				 return false;
			 }
		 }
		 return true;
	 }
	 
}
