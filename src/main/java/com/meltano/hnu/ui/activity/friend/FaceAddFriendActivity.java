/*
 * Lets two users become friends face to face: one asks the server for a numeric code and shows it,
 * and the other types that code in to be validated. Each server callback packs its result into a
 * Message for mHandler, which updates the views and starts the next step. A validated code
 * triggers an address-book refresh, and the screen closes only when that refresh succeeds.
 * Generating a code disables the generate button and starts a countdown that re-enables it when it
 * ends.
 */
package com.meltano.hnu.ui.activity.friend;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 面对面加好友
 */
public class FaceAddFriendActivity extends BaseMSCActivity {
	
	/**
	 * Message codes: each server callback sets one as msg.what, and mHandler switches on it to
	 * pick the UI step.
	 */
	private static final int CREATECODE_OK = 1001;
	private static final int CREATECODE_ERROR = 1002;
	private static final int ADD_OK = 1003;
	private static final int ADD_ERROR = 1004;
	private static final int UPDATE_CONTACT_OK = 1005;
	private static final int UPDATE_CONTACT_ERR = 1006;
	
	/**
	 * Countdown length in seconds (5 × 60 = 300); TimeCount receives it times 1000, i.e. 300000
	 * ms.
	 */
	private int timeCount = 60*5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_face_add_friend);
		
		creatorCodeBtn = (TextView) findViewById(R.id.creatorcode);
		writecode = (TextView) findViewById(R.id.writecode);
		add_btn = (TextView) findViewById(R.id.add_btn);
		
		((TextView)findViewById(R.id.common_title_view)).setText("面对面加好友");
		
		ball_relative = (RelativeLayout) findViewById(R.id.ball_relative);
		your_code_tv = (RelativeLayout) findViewById(R.id.your_code_tv);
		show_txt_tv = (TextView) findViewById(R.id.show_txt_tv);
		codeEdit = (EditText) findViewById(R.id.write_edittext);
		relaytive = (RelativeLayout) findViewById(R.id.relaytive);
		write_code_relaytive = (RelativeLayout) findViewById(R.id.write_code_relaytive);
		show_txt = (RelativeLayout) findViewById(R.id.show_txt);
		
		
		// The three buttons share one listener, which dispatches on the clicked view's id.
		creatorCodeBtn.setOnClickListener(listener);
		writecode.setOnClickListener(listener);
		add_btn.setOnClickListener(listener);
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
	}
	
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.creatorcode:
				creatorCode();
				break;
			case R.id.writecode:
				// Switches to code-entry mode by hiding every generation control and revealing the
				// input row and the add button.
				creatorCodeBtn.setVisibility(View.GONE);
				ball_relative.setVisibility(View.GONE);
				show_txt.setVisibility(View.GONE);
				relaytive.setVisibility(View.GONE);
				show_txt.setVisibility(View.GONE);
				writecode.setVisibility(View.GONE);
				write_code_relaytive.setVisibility(View.VISIBLE);
				add_btn.setVisibility(View.VISIBLE);
				break;
			case R.id.add_btn:
				// The text is trimmed, so whitespace-only input counts as empty and shows a toast
				// instead of reaching the server.
				if (!codeEdit.getText().toString().trim().equals("")) {
					addFriend(codeEdit.getText().toString().trim());
				}else {
					ToastManager.getInstance(FaceAddFriendActivity.this).showToast("验证码不能为空");
				}
				break;
			case R.id.common_top_left_layout:
				finish();
				break;
			}

		}
	};
	private TimeCount time;
	
	private TextView add_btn;
	private EditText codeEdit; 
	private TextView creatorCodeBtn;
	private TextView writecode;
	private RelativeLayout ball_relative;
	private RelativeLayout your_code_tv;
	private TextView show_txt_tv;
	private RelativeLayout write_code_relaytive;
	private RelativeLayout relaytive;
	private RelativeLayout show_txt;
	
	/**
	 * Ticks once per second. onTick shows the whole seconds left (e.g. 299500 ms / 1000 = "299秒"),
	 * and onFinish restores the label, background and clickability.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			creatorCodeBtn.setClickable(true);
			creatorCodeBtn.setText("生成验证码");
			creatorCodeBtn.setBackgroundResource(R.drawable.exit_btn_selector);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

			creatorCodeBtn.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	//生成验证码
	private void creatorCode(){
		// Code creation sends an empty parameter map.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		showProgress();
		ServerEngine.serverCall("createFriendNumber", paraMap, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String serverUniName,
					Map<String, Object> res, boolean is_success_data, int error,
					String error_info, Map<String, Object> params) {
				// The callback does not touch views directly; it posts to mHandler or uses
				// runOnUiThread so view changes happen on the main thread.
				Message msg = Message.obtain();
				if (is_success_data) {
					// Pattern "######" has no fraction digits and no grouping, so a numeric
					// 123456.0 becomes "123456" rather than "123456.0".
					DecimalFormat df = new DecimalFormat("######");
					String str=df.format(res.get("number"));
					msg.obj = str;
					msg.what = CREATECODE_OK;
					mHandler.sendMessage(msg);
					// Only the Thread's run method is used, as a Runnable on the UI thread; no new
					// thread is started.
					runOnUiThread(new Thread(){
						@Override
						public void run() {
							// The button becomes unclickable before the timer starts, so another
							// code cannot be requested until onFinish re-enables it.
							creatorCodeBtn.setClickable(false);
							creatorCodeBtn.setBackgroundResource(R.color.gray_qian);
							time = new TimeCount(timeCount * 1000, 1000);
							time.start();
						}
						
					});
				}else{
					
					runOnUiThread(new Thread(){
						@Override
						public void run() {
							creatorCodeBtn.setClickable(true);
						}
					});
					msg.what = CREATECODE_ERROR;
					mHandler.sendMessage(msg);
				}
				return true;
			}
		}, false);
	}
	
	private void addFriend(String str){
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The typed code is sent under the same "number" key that the creation call returned it
		// in.
		paraMap.put("number", str);
		showProgress();
		ServerEngine.serverCall("validateFriendNumber", paraMap, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String serverUniName,
					Map<String, Object> res, boolean is_success_data, int error,
					String error_info, Map<String, Object> params) {
				Message msg = Message.obtain();
				if (is_success_data) {
					DecimalFormat df = new DecimalFormat("######");
					// Formatting without fraction digits makes a numeric 0 or 0.0 both read "0",
					// the only value treated as success; any other value shows the server's
					// resultInfo text.
					String str=df.format(res.get("result"));
					if("0".equals(str)){
						msg.what = ADD_OK;
					}else{
						msg.what = ADD_ERROR;
						msg.obj = res.get("resultInfo").toString();
					}
					
				}else{
					msg.what = ADD_ERROR;
					// A transport failure gets a fixed network-error message instead of server
					// text.
					msg.obj = "网络连接失败";
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}
	
	/**
	 * 添加好友成功以后，更新通讯录列表
	 */
	private void refresnContactAfterAddOK(){

		Map<String, Object> paraMap = new HashMap<String, Object>();
		// 通讯录版本号 默认为0
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()
				+ "AddressBookVersion");
		if(addressBookVersion==null){
			addressBookVersion = "0";
		}
		paraMap.put("AddressBookVersion", addressBookVersion);

		ServerEngine.serverCall("refreshAdBook", paraMap,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String serverUniName,
							Map<String, Object> res,
							boolean is_success_data, int error,
							String error_info, Map<String, Object> params) {
						
						Message msg = Message.obtain();
						try {
							// The local contacts are updated from "txl" before is_success_data is
							// checked. Any exception from that update becomes UPDATE_CONTACT_ERR
							// with a fixed message; otherwise error_info is passed along as the
							// text to show.
							DE.getDataEngine().updateLocalDBContacts((Map)res.get("txl"), true, null, null);
							msg.what=is_success_data?UPDATE_CONTACT_OK:UPDATE_CONTACT_ERR;
							msg.obj = error_info;
						} catch (Exception e) {
							msg.what = UPDATE_CONTACT_ERR;
							msg.obj = "添加好友失败：更新本地联系人失败！";
						}
						
						mHandler.sendMessage(msg);
						
						return true;
					}
				}, false);
	}
	/**
	 * Created as a field initializer on the main thread, so handleMessage runs there and may
	 * safely change views.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CREATECODE_OK:
				closeProgress();
				writecode.setVisibility(View.GONE);
				ball_relative.setVisibility(View.GONE);
				your_code_tv.setVisibility(View.VISIBLE);
				// Shows the generated code, or an empty string if none came back.
				show_txt_tv.setText(msg.obj==null?"":msg.obj.toString());
				
				break;
			case CREATECODE_ERROR:
				closeProgress();
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast("获取随机验证码失败");
				break;
			case ADD_OK:
				closeProgress();
				// The progress indicator is closed here, then the address-book refresh runs in the
				// background.
				refresnContactAfterAddOK();
				break;
				
			case UPDATE_CONTACT_OK:
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast("添加好友成功");
				// The screen finishes only after the local contacts were refreshed, so the new
				// friend is already in the list.
				finish();
				break;
			case ADD_ERROR:
			case UPDATE_CONTACT_ERR:
				closeProgress();
				// String.valueOf turns a null obj into the text "null" rather than throwing.
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast(String.valueOf(msg.obj));
				break;
			default:
				break;
			}
			return false;
		}
	});
}
