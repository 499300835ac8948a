/*
 * Edits the user's email address together with the friend and group check boxes that encode the
 * per-user contact-sharing state. initview loads both from DE global variables. Leaving through
 * finish makes onPause check and store the address, send the encoded state with updateUserInfo,
 * and open MineInfoActivity carrying the typed address. saveEmail reports an invalid address with
 * a toast directly, so mHandler needs no cases.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalEmailSettig extends BaseMSCActivity{
	
	private TextView topTitleTextView;
	private EditText email;
	private static final int WHAT_REFLAS = 1001;
	private static final int WHAT_UPLOADFILE = 1000;
	private static final int WHAT_FAIL = 1002;
	private static final int UPDATE_INFO_OK = 1200;
	private static final int UPDATE_INFO_ERROR = 1201;
	private CheckBox frindCb;
	private CheckBox groupCb;
	private View returnButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_email_setting);
		initview();
	}
	private void initview() {
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		frindCb = (CheckBox) findViewById(R.id.personal_checkbox_friend);
		groupCb = (CheckBox) findViewById(R.id.personal_checkbox_group);
		topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);
		email = (EditText) findViewById(R.id.personal_et_mail);
		email.setText(DE.getGlobalVar("email") == null ? ""
				: DE.getGlobalVar("email").toString());
		topTitleTextView.setText("邮箱");
		
		// "1" checks only the friend box, "2" only the group box and "0" neither. Null or any
		// other value, including the "3" sent when both are checked, checks both.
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
	  * Has no cases, so the UPDATE_INFO_ERROR messages from the server callback end here with no
	  * effect.
	  */
	 Handler mHandler = new Handler() {
		 	
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
	 };
	 @Override
	 protected void onPause() {
	 	super.onPause();
	 	// Only leaving the screen saves and goes back; another app on top changes nothing.
	 	if (!isFinishing()) {
	 		return;
	 	}
	 	// saveEmail runs first and keeps the old stored email when isEmail rejects the text. The
	 	// state request and the intent below still go out.
	 	saveEmail();
	 	
	 	Map<String, Object> paraMap = new HashMap<String, Object>();
	 	String linkStat = null;
	 	// Encodes the boxes into the values initview reads back: both gives "3", neither "0",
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
	 	final String linkStatValue = linkStat;
	 	ServerEngine.serverCall("updateUserInfo",
	 			paraMap,new ServerCallback() {
			
				@Override
				public boolean serverCallback(String methodName,
						Map<String, Object> datas, boolean success, int error_code,
						String error_msg, Map<String, Object> oprations) {
					Message msg = Message.obtain();
					if (success){
						// The per-user key is updated only on success with result true. The phone
						// screen reads the same key, so both screens then show the sent state.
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
	 	
		Intent intent = new Intent(PersonalEmailSettig.this,MineInfoActivity.class);
		// Carries the text as typed, accepted or not.
		intent.putExtra("email", email.getText().toString());
		PersonalEmailSettig.this.startActivity(intent);
	}
	 	public static boolean isEmail(String email){
	 		if(email!=null&&!email.equals("")){
	 			String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
	 			Pattern p = Pattern.compile(regex);
	 			Matcher m = p.matcher(email);
	 			return m.matches();
	 		}
	 		return true;
	 	}
	 	/**
	 	 * The address is checked before the global email is written, so a rejected address shows
	 	 * the failure toast and leaves the earlier value in place.
	 	 */
	 	private void saveEmail(){
	 		if(!isEmail(email.getText().toString())){
	 				ToastManager.getInstance(PersonalEmailSettig.this).showToast(
	 						"修改失败，请输入正确的邮箱地址！");
	 		}else{
	 			DE.setGlobalVar("email", StringUtil.Object2String(email
	 					.getText()));
	 		}
	 	}
	 
}
