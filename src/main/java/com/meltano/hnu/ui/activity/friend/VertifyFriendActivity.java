/*
 * Shows another user's profile, taken from a map in the launching intent, and lets the current
 * user act on it in one of two modes. With flag "2" it collects a verification message and sends a
 * friend request. Otherwise it lets the user accept or reject an incoming friend or group-join
 * request, and the session id decides which kind it is. Server callbacks post result codes to
 * mHandler; after a successful accept the handler asks for an address-book refresh and, once the
 * contacts are stored, returns RESULT_OK and closes.
 */
package com.meltano.hnu.ui.activity.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VertifyFriendActivity extends BaseMSCActivity {
	
	private Contact cUser;
	/**
	 * Message codes for mHandler. The accept and contact-update error codes carry the toast text
	 * in msg.obj, while the add-friend codes use fixed texts.
	 */
	private static final int ACCEPT_INFO_OK = 1000;
	private static final int ACCEPT_INFO_ERR = 1001;
	private static final int UPDATE_CONTACT_OK = 1002;
	private static final int UPDATE_CONTACT_ERR = 1005;
	private static final int ADD_FRIEND_OK = 1003;
	private static final int ADD_FRIEND_ERR = 1004;
	/**
	 * groupId, sessionId and successTip are set only in verification mode; groupId is sent with
	 * acceptJoinGrp.
	 */
	private String groupId;
	/**
	 * Profile of the other user from the intent bundle; the keys read are userId, userName,
	 * friendRange, type, headImg, sex, profName, className, dept and text.
	 */
	private Map<String, Object> dataMap = null;
	private String sessionId = null;
	private String successTip;
	private String flag = "";
	private EditText toFriendMessage;
	private TextView acceptBtn = null;
	private TextView rejectBtn = null;
	private TextView addFriendBtn = null;
		
	/**
	 * Handles clicks from the accept, reject and add-friend buttons. Only the current mode's
	 * buttons get this listener, and only after dataMap is loaded, so dataMap is non-null here.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()){
			case R.id.btn_accept_btn:
				accept();
				break;
			case R.id.btn_reject_btn:
				reject();
				break;
			case R.id.add_friend_btn:			
				// Refuses a request to oneself by comparing the signed-in user id with the
				// profile's userId.
				if(DE.getUserId()!=null&&DE.getUserId().equals(dataMap.get("userId"))){
					ToastManager.getInstance(VertifyFriendActivity.this).showToast("不能添加自己为好友！");
				}else{
					String pairId = "";
					pairId = DE.getUserId()+"_"+dataMap.get("userId")+"_friend_"+DE.getUserId();
					// The other user must list the requester's kind in friendRange. The code looks
					// for "T" when the global type is "T" and for "S" otherwise, so a range of "S"
					// refuses a requester of type "T". A missing range refuses everyone.
					if(dataMap.get("friendRange") ==null){
						ToastManager.getInstance(VertifyFriendActivity.this).showToast("对方暂未打开好友添加功能！");
					}else{
						if(!dataMap.get("friendRange").toString().contains("T".equals(DE.getGlobalVar("type"))?"T":"S")){
							ToastManager.getInstance(VertifyFriendActivity.this).showToast("对方暂未打开好友添加功能！");
						}else{
							// Checked on the bare userId, the ID that ContactDao.isMyFriend looks up.
							if(ContactDao.isMyFriend(dataMap.get("userId").toString())){
								ToastManager.getInstance(VertifyFriendActivity.this).showToast(dataMap.get("userName")+"已经在'我的好友'之中！");
							}else{								
								// Only the empty string is refused; a message made of spaces is
								// sent as it is.
								if(!toFriendMessage.getText().toString().equals("")){
									addFriend(dataMap.get("userId").toString(),toFriendMessage.getText().toString());
								}else{
									ToastManager.getInstance(VertifyFriendActivity.this).showToast("好友验证消息不能为空！");
								}
							}
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Created during field initialisation, so it uses the looper of the thread that creates the
	 * activity. Server callbacks post here, so toasts, progress and finish run on that thread.
	 * Returning false also lets Handler.handleMessage run, which does nothing by default.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ACCEPT_INFO_OK:
				// After an accept succeeds, progress is closed and the address book is refreshed
				// so the new friend or member appears in the local contacts.
				closeProgress();
				Map<String, Object> paraMap = new HashMap<String, Object>();
				// The version key is the real user id followed by "AddressBookVersion", e.g.
				// "12AddressBookVersion"; with no stored version, "0" is sent.
				String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
				
				if (addressBookVersion == null) {
					addressBookVersion = "0";
				}
				paraMap.put("AddressBookVersion", addressBookVersion);
				ServerEngine.serverCall("refreshAdBook", paraMap,
						new ServerCallback() {

							@Override
							public boolean serverCallback(String method,
									Map<String, Object> responseData, boolean isSuccess,
									int resultCodeId, String resultString,
									Map<String, Object> request_params) {
								Message msg = Message.obtain();
								try {
									// The contacts are written before isSuccess is checked. A
									// missing response, a missing or non-map "txl", or a failing
									// update lands in the catch and reports a fixed error.
									Map<String,Object> data = (Map<String,Object>) responseData.get("txl");
									DE.getDataEngine().updateLocalDBContacts(data, true,
											null,null);
									msg.what = isSuccess ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
									msg.obj = resultString;

								} catch (Exception e) {
									msg.what = UPDATE_CONTACT_ERR;
									msg.obj = "更新本地联系人失败！";
								}
								mHandler.sendMessage(msg);
								return true;
							}
						}, false);
				break;
			case ACCEPT_INFO_ERR:
			case UPDATE_CONTACT_ERR:
				closeProgress();
				ToastManager.getInstance(VertifyFriendActivity.this).showToast(msg.obj.toString());
				break;
			// This is the only path that hands back RESULT_OK after a completed accept; the toast
			// shows the successTip chosen in onCreate.
			case UPDATE_CONTACT_OK:
				closeProgress();
				ToastManager.getInstance(VertifyFriendActivity.this).showToast(successTip);
				 Intent intent = new Intent();
			     setResult(RESULT_OK, intent);
			     finish();
				break;
			// A sent request closes the screen without setting a result.
			case ADD_FRIEND_OK:
				closeProgress();
				ToastManager.getInstance(VertifyFriendActivity.this).showToast("发送好友验证消息成功");
				finish();
				break;
			case ADD_FRIEND_ERR:
				closeProgress();
				ToastManager.getInstance(VertifyFriendActivity.this).showToast("发送好友验证消息失败");
				break;
			}
			return false;
		}
		
	});
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     // Must come before setContentView, since Android rejects window features once content has
	     // been added.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	       		 setContentView(R.layout.activity_vertify_contact_detail);
	       		
	       		 ((TextView) findViewById(R.id.common_title_view)).setText("用户详情");
	       		final View view = WindowTitleUtil.getLeftBackLayout(this);		
	       		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
	       		addFriendBtn= (TextView) this.findViewById(R.id.add_friend_btn);
	       		((MyScrollView)findViewById(R.id.vertial_contact_layout)).setGestureDetector(mGestureDetector);
	       
	       		
	       		// The back area only closes the screen, leaving the default canceled result.
	       		view.setOnClickListener(new View.OnClickListener() {
		
		            @Override
		            public void onClick(View arg0) {
			        finish();
		            }
	       });
		// Without a bundle carrying "map", the screen keeps only its title and back button. No
		// profile is shown and no action button gets a listener, so nothing later can reach the
		// null dataMap.
		if(getIntent().getBundleExtra("bundle") == null || getIntent().getBundleExtra("bundle").get("map") == null){
			return;
		}
		dataMap = (HashMap<String,Object>)getIntent().getBundleExtra("bundle").get("map");
		flag = getIntent().getStringExtra("flag");
		if(flag.equals("2")){//点击添加好友现的界面
			toFriendMessage = (EditText)findViewById(R.id.to_friend_message);
			// After 500 ms a Timer thread toggles the soft keyboard, which opens it for the
			// message field when it is hidden.
			Timer timerTemp = new Timer();
			timerTemp.schedule(new TimerTask() {
				
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);	
				}
			}, 500);
			addFriendBtn.setVisibility(View.VISIBLE);
			addFriendBtn.setOnClickListener(listener);
			// Add mode hides the incoming verification-message row; verification mode hides the
			// input row instead.
			findViewById(R.id.vertify_message_layout).setVisibility(View.GONE);
		}else{
			groupId = getIntent().getStringExtra("groupId");
			sessionId = getIntent().getStringExtra("sessionId");
			// A sessionId of "cmd_friendValidate" marks a friend request; any other value,
			// including null, is treated as a group-join request for groupId.
			successTip = isFriendValidate() ? "添加好友成功!" : "添加群成员成功!";
			String acceptLabel = isFriendValidate() ? "通过好友" : "批准入群";

			findViewById(R.id.input_message_layout).setVisibility(View.GONE);

			acceptBtn = (TextView) findViewById(R.id.btn_accept_btn);
			rejectBtn = (TextView) findViewById(R.id.btn_reject_btn);
			acceptBtn.setText(acceptLabel);
			acceptBtn.setVisibility(View.VISIBLE);

			rejectBtn.setVisibility(View.VISIBLE);
			acceptBtn.setOnClickListener(listener);
			rejectBtn.setOnClickListener(listener);
			// The pair id has the form "me_other_friend_me", e.g. "12_34_friend_12"; an existing
			// friendship is found by the other user's id.
			String pairId = DE.getUserId()+ "_" + dataMap.get("userId") + "_friend_"+ DE.getUserId();

			// For a friend request from someone who is already a friend, both buttons become
			// INVISIBLE. They keep their layout space but can no longer start a second accept.
			if(isFriendValidate()&&ContactDao.isMyFriend(dataMap.get("userId").toString())){
				acceptBtn.setVisibility(View.INVISIBLE);
				rejectBtn.setVisibility(View.INVISIBLE);
			}

		}
		
		/*加载用户头像*/
		getImageFetcherInstance(this).loadImage(StringUtil.Object2String(dataMap.get("headImg")), (ImageView)findViewById(R.id.friendImg));
		
		((TextView)findViewById(R.id.sex)).setText("性别："+StringUtil.Object2String(dataMap.get("sex")));
		
		// Profiles of type "T" hide the major and class rows, label dept as department and add a
		// staff suffix to the name; every other type shows major, class and college.
		if(!dataMap.get("type").equals("T")){
			((TextView)findViewById(R.id.friendName)).setText(StringUtil.Object2String(dataMap.get("userName")));
			((TextView)findViewById(R.id.pro)).setText("专业："+StringUtil.Object2String(dataMap.get("profName")));
			((TextView)findViewById(R.id.classname)).setText("班级："+StringUtil.Object2String(dataMap.get("className")));
			((TextView)findViewById(R.id.dept)).setText("学院："+StringUtil.Object2String(dataMap.get("dept")));
		}else{
			findViewById(R.id.student_layout_pro).setVisibility(View.GONE);
			findViewById(R.id.class_layout).setVisibility(View.GONE);
			((TextView)findViewById(R.id.dept)).setText("部门："+StringUtil.Object2String(dataMap.get("dept")));
			((TextView)findViewById(R.id.friendName)).setText(StringUtil.Object2String(dataMap.get("userName"))+"(教职工)");;
			((TextView)findViewById(R.id.pro)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.classname)).setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.vertify_message)).setText("验证消息："+StringUtil.Object2String(dataMap.get("text")));
		
	}
	
	/**
	 * True only for the exact session id "cmd_friendValidate". The accept action, the button
	 * label, the success text and the already-friend check all branch on it.
	 */
	private boolean isFriendValidate() {
		return "cmd_friendValidate".equals(sessionId);
	}

	private void accept() {
		
		if (isFriendValidate()) {
			addFriendAsync();
		} else {
			acceptJoinGrpAsync();
		}
	}

	/**
	 * Confirms the friend request with friend_id. The reply reaches mHandler as ACCEPT_INFO_OK, or
	 * as ACCEPT_INFO_ERR with the server text; the response body is not read.
	 */
	private void addFriendAsync() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("friend_id", dataMap.get("userId"));
		showProgress();
		ServerEngine.serverCall("addFriend", paraMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String method,
					Map<String, Object> responseData, boolean isSuccess,
					int resultCodeId, String resultString,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				if (isSuccess) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = resultString;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	/**
	 * Approves userId into groupId. Replies take the same ACCEPT_INFO path, so both kinds of
	 * accept end in the address-book refresh.
	 */
	private void acceptJoinGrpAsync() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("memberId", dataMap.get("userId"));
		paraMap.put("groupId",groupId);
		showProgress();
		ServerEngine.serverCall("acceptJoinGrp", paraMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String method,
					Map<String, Object> responseData, boolean isSuccess,
					int resultCodeId, String resultString,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				if (isSuccess) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = resultString;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		},false);
	}

	/**
	 * Rejection sends nothing to the server; it only closes with RESULT_OK, the same code a
	 * successful accept returns.
	 */
	private void reject() {
		Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Sends the request with receiverId and validateMsg. Success needs both isSuccess and a result
	 * that prints as "true", so a Boolean true or the string "true" passes, while a missing result
	 * becomes "null" and fails.
	 */
	protected void addFriend(String userId,String validateMessage){
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("receiverId", userId);
		paraMap.put("validateMsg", validateMessage);
		showProgress();
		ServerEngine.serverCall("sendFriendReq", paraMap,new ServerCallback() {
					@Override
					public boolean serverCallback(String method,
							Map<String, Object> responseData,
							boolean isSuccess, int resultCodeId,
							String resultString,
							Map<String, Object> request_params) {
						Message msg = Message.obtain();
						if (isSuccess) {
							if (String.valueOf(responseData.get("result")	).equals("true")) {
								msg.what = ADD_FRIEND_OK;
								mHandler.sendMessage(msg);
							} else {// res.result==false;
								msg.what = ADD_FRIEND_ERR;
								mHandler.sendMessage(msg);
							}
						} else {// isSuccess==false;
							msg.what = ADD_FRIEND_ERR;
							mHandler.sendMessage(msg);
						}
						return true;
					}
				}, false);
	}
}
