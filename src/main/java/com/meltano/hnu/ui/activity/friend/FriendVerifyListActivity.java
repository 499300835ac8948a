/*
 * Shows the verification messages stored locally for one session, whose id arrives as the
 * "sessionId" extra, and lets the user accept, reject or inspect each one. Server calls report
 * back through callbacks that post codes to mHandler, and the handler runs the follow-up steps. An
 * accepted request first refreshes the local address book, then shows a success tip and removes
 * the message. selectIndex and currentMessage must be set before any request starts, because the
 * handler and dealAfterOperateRequest read them to know which message was handled. When the last
 * message is gone, the session record is deleted and the screen closes.
 */
package com.meltano.hnu.ui.activity.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.constant.BusinessId;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.hnu.ui.adapter.VerifyFriendAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.AlertDialog;
import com.meltano.hnu.ui.fragment.MessageFragment;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.MessageDao;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendVerifyListActivity extends BaseMSCActivity implements
		VerifyFriendAdapter.OnAddButtonClickListner {

	private ListView listView =null;
	/**
	 * Messages of the session, loaded once in onCreate and refilled in place by
	 * dealAfterOperateRequest; stays null if the query throws.
	 */
	private List<com.meltano.hnu.uitls.ormLite.Message> list = null;
	private VerifyFriendAdapter adapter = null;
	private View backBtn;
	/**
	 * Drives the behaviour throughout. It is compared against "cmd_" plus a BusinessId constant to
	 * tell friend requests, join applications and group invitations apart.
	 */
	private String sessionId = null;
	/**
	 * Row last clicked or acted on, together with selectIndex; both are set before each request so
	 * the handler knows which detail JSON to read and which message to remove.
	 */
	private com.meltano.hnu.uitls.ormLite.Message currentMessage;
	private int selectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		setContentView(R.layout.activity_friend_request_list);
		sessionId = getIntent().getStringExtra("sessionId");
		// Empty string when the session id matches none of the three known kinds.
		String title = getBusinessName();
		((TextView)findViewById(R.id.common_title_view)).setText(title);
		
		backBtn = WindowTitleUtil.getLeftBackLayout(this);// 返回按钮

		
		MessageFragment.refreshNow = true;
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FriendVerifyListActivity.this.finish();
			}
		});
		listView = (ListView)findViewById(R.id.listview_friend_request);
		try {
			// A query that throws leaves list null, which the next branch treats as no messages.
			list = MessageDao.queryMessageBySessionId(sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// finish() does not leave onCreate, so the else branch is what keeps a null list from
		// reaching the adapter.
		if(list == null){
			ToastManager.getInstance(FriendVerifyListActivity.this)
					.showToast("未获取到相关验证消息！");
			finish();
		}else{
			adapter = new VerifyFriendAdapter(list, sessionId, this, getImageFetcherInstance(this), this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					selectIndex = position;
					com.meltano.hnu.uitls.ormLite.Message message = list.get(selectIndex);
					currentMessage = message;
					
					// Group invitations open the group's info page directly, using groupId,
					// groupName and the inviter's userId from the message's detail JSON. Other
					// kinds first fetch the requester's profile from the server.
					if(("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)){
						Map<String, Object> content_map = (Map) DE
								.fromJson(currentMessage.getValue("detail").toString(),Map.class);
						Intent intent = new Intent();
						intent.putExtra("groupId", (String)content_map.get("groupId"));
						intent.putExtra("groupName", (String)content_map.get("groupName"));
						intent.putExtra("inviteUser", (String)content_map.get("userId"));
						intent.setClass(FriendVerifyListActivity.this, StrangeGroupInfoActiviy.class);
						// Request code 2000 is shared with the profile page; a RESULT_OK from
						// either page removes the handled message in onActivityResult.
						startActivityForResult(intent, 2000);
					}else{
						findContactById(message);						
					}
				}
	
	
			});
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Codes posted from server callbacks to mHandler. ERR messages carry their text in obj, and
	 * the two group accept calls also put the server code in arg1.
	 */
	private static final int GET_CONTACT_INFO_OK = 1000;
	private static final int GET_CONTACT_INFO_ERR = 1001;
	private static final int ACCEPT_INFO_OK = 1002;
	private static final int ACCEPT_INFO_ERR = 1003;
	private static final int UPDATE_CONTACT_OK = 1004;
	private static final int UPDATE_CONTACT_ERR = 1005;
	/**
	 * Created together with the activity, so each step that reacts to a server reply runs on the
	 * thread that built the activity.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_CONTACT_INFO_OK:	
				closeProgress();
				Map<String, Object> strmap= (Map<String, Object>)msg.obj;
				// Copied into a HashMap because Bundle.putSerializable needs a Serializable value.
				HashMap<String, Object> map = new HashMap<String, Object>(); 
				map.putAll(strmap);
				Intent intent2 =new Intent(); 
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", map);
				intent2.putExtra("bundle", bundle);
				intent2.putExtra("flag","1");
				intent2.putExtra("sessionId", sessionId);
				// groupId comes from the detail of currentMessage, the row that was clicked before
				// the profile request began.
				Map<String, Object> content_map = (Map) DE
						.fromJson(currentMessage.getValue("detail").toString(),Map.class);
				String groupId = (String)content_map.get("groupId");
				intent2.putExtra("groupId", groupId);
				intent2.setClass(FriendVerifyListActivity.this,
						VertifyFriendActivity.class);
				startActivityForResult(intent2,  2000);
				break;
			case GET_CONTACT_INFO_ERR:		
			case ACCEPT_INFO_ERR:
			case UPDATE_CONTACT_ERR:
				closeProgress();
				// Only the group accept calls set arg1, and Message.obtain leaves it 0 otherwise,
				// so every other failure goes to the toast. Code 1001 instead asks for
				// confirmation, and OK deletes the message locally.
				if("1001".equals(String.valueOf(msg.arg1))){
					AlertDialog ad = new AlertDialog(FriendVerifyListActivity.this, "温馨提示","该群组已被解散，点击“确定”按钮将清除本条消息。" , new OnClickOKListener() {
						
						@Override
						public void doOK() {
							try {
								//本地删除该消息
								dealAfterOperateRequest();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void doCancel() {							
						}
					});
					ad.show();
				}else{
					ToastManager.getInstance(FriendVerifyListActivity.this).showToast(msg.obj.toString());				
				}
				break;
			case ACCEPT_INFO_OK:
				closeProgress();
				//更新本地联系人
				Map<String, Object> paraMap5 = new HashMap<String, Object>();
				// The stored version is keyed by the user's real id plus "AddressBookVersion";
				// when none is stored, "0" is sent.
				String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
				if(addressBookVersion == null){
					addressBookVersion = "0";
				}
				paraMap5.put("AddressBookVersion", addressBookVersion);
				ServerEngine.serverCall("refreshAdBook", paraMap5,
						new ServerCallback() {
							@Override
							public boolean serverCallback(String name,
									Map<String, Object> data, boolean success,
									int code, String desc, 
									Map<String, Object> request_params) {
								Message msg2 = Message.obtain();
								try {
									 // Contacts are written from the reply's "txl" map. Any
									 // exception here, including one from a null reply, maps to
									 // UPDATE_CONTACT_ERR with a fixed text.
									 DE.getDataEngine().updateLocalDBContacts((Map<String, Object>)data.get("txl"), true, null, null);
									 msg2.what = (success) ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
									 msg2.obj = desc;		
								} catch (Exception e) {
									msg2.what = UPDATE_CONTACT_ERR;
									msg2.obj = "更新本地联系人失败！";
								}
								mHandler.sendMessage(msg2);
								return true;
							}
						}, false);
				break;
			case UPDATE_CONTACT_OK:	
				closeProgress();
				// The tip depends on sessionId and, for invitations, on the detail of
				// currentMessage.
				ToastManager.getInstance(FriendVerifyListActivity.this).showToast(getSuccessTip());
				try {
					dealAfterOperateRequest();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
			// Returning false lets the Handler's own handleMessage run as well; it is not
			// overridden here.
			return false;
		}
	});
	
	/**
	 * Asks the server for the profile of the userId in the message's detail; the reply is posted
	 * as GET_CONTACT_INFO_OK or GET_CONTACT_INFO_ERR.
	 */
	private void findContactById(com.meltano.hnu.uitls.ormLite.Message message) {
		Map<String, Object> content_map = (Map) DE
				.fromJson(message.getValue("detail").toString(), Map.class);
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("query_user_id", content_map.get("userId"));
		
		showProgress();
		ServerEngine.serverCall("queryUserInfo", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc, 
							Map<String, Object> request_params) {
						Message msg = Message.obtain();
						if (success) {
							try {
								Map<String, Object> strinMap = (Map<String, Object>) data.get("user");
								// The request's own text travels with the profile under the "text"
								// key.
								strinMap.put("text", message.text);
								msg.what = GET_CONTACT_INFO_OK;
								msg.obj = strinMap;
							} catch (Exception e) {
								msg.what = GET_CONTACT_INFO_ERR;
								msg.obj = "查询联系人失败";
							}
						} else {
							msg.what = GET_CONTACT_INFO_ERR;
							msg.obj = "查询联系人失败";
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, such as a page closed without RESULT_OK, leaves the list untouched.
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			try {
				dealAfterOperateRequest();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * 操作结束后处理
	 * @throws SQLException 
	 */
	private void dealAfterOperateRequest() throws SQLException{
		//记录会话
		MessageSession seesion = MessageSessionDao.queryMsgSessionById(sessionId);
		// Deletes the message at selectIndex, lowers the session badge by one and then reloads the
		// session's messages from the database, so the list follows what is stored rather than
		// dropping one row in memory.
		if(list != null && list.get(selectIndex) != null){
			//本地删除该消息		
			MessageDao.deleteMessageById(list.get(selectIndex).ID);
			
			seesion.badgeNumber--;
			MessageSessionDao.updateMessageSession(seesion);
			if (list != null) {
				// Refilled in place rather than reassigned, so the field keeps the same object
				// that was handed to the adapter.
				list.clear();
			} else {
				list = new ArrayList<com.meltano.hnu.uitls.ormLite.Message>();
			}
			list.addAll(MessageDao.queryMessageBySessionId(sessionId));
			
			// With no messages left, the session record itself is deleted, and the caller receives
			// RESULT_OK with "code" 1000 before the screen closes.
			if(list.size() <= 0){
				MessageSessionDao.deleteMessageSession(sessionId);
				Intent intent = new Intent();
				intent.putExtra("code", 1000);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}else{
				// The session preview now shows the first remaining message. In an invitation
				// session the title becomes "入群邀请：" followed by that message's groupName; other
				// kinds use their kind name plus userName.
				com.meltano.hnu.uitls.ormLite.Message firstDb = list.get(0);
				Map<String, Object> content_map = (Map) DE
						.fromJson(firstDb.getValue("detail").toString(),Map.class);
				seesion.text = StringUtil.Object2String(firstDb.text);
				seesion.title = getBusinessName() + "：" + StringUtil.Object2String(content_map.get(("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId) ? "groupName" : "userName"));
				seesion.sessionPic = StringUtil.Object2String(content_map.get("headImg"));
				seesion.update_time = new Date();
				MessageSessionDao.updateMessageSession(seesion);
				adapter.notifyDataSetChanged();
			}
		}else{
			ToastManager.getInstance(this).showToast("该条消息已经失效！");
		}
	}
	
	@Override
	public void onAddButtonClick(String userId, com.meltano.hnu.uitls.ormLite.Message message, int index, boolean isAccept) {
		// Reject needs no server call; it only removes the message locally.
		selectIndex = index;
		currentMessage = message;
		Map<String, Object> content_map = (Map) DE
				.fromJson(message.getValue("detail").toString(),Map.class);
		if(!isAccept){
			//点击拒绝按钮直接将这条消息删除
			try {
				dealAfterOperateRequest();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}else{
			// The accept call depends on the session: friend validation, a group invitation, or
			// otherwise another user's application to join.
			if ("cmd_friendValidate".equals(sessionId)) {
				//同意添加好友
				addFriendAsync(userId);
			}else{
				if(("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)){
					//接受进群邀请请求
					acceptJoinGrpRequestAsync(userId, (String)content_map.get("groupId"));
				}else{
					//接受用户进群请求
					acceptJoinGrpAsync(userId, (String)content_map.get("groupId"));
				}
			}
		}
		
	}
	
	/**
	 * No arg1 is set here, so a failed add always shows desc as a toast.
	 */
	private void addFriendAsync(String userId) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("friend_id", userId);
		
		showProgress();
		ServerEngine.serverCall("addFriend", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc, 
							Map<String, Object> request_params) {
						Message msg = Message.obtain();
						if (success) {
							msg.what = ACCEPT_INFO_OK;
						} else {
							msg.what = ACCEPT_INFO_ERR;
							msg.obj = desc;
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}
	
	/**
	 * Approves userId as a member of groupId. On failure the server code goes into arg1 so the
	 * handler can pick the 1001 dialog.
	 */
	private void acceptJoinGrpAsync(String userId, String groupId) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("memberId", userId);
		paraMap.put("groupId", groupId);

		showProgress();
		ServerEngine.serverCall("acceptJoinGrp", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc, 
							Map<String, Object> request_params) {
						Message msg = Message.obtain();
						if (success) {
							msg.what = ACCEPT_INFO_OK;
						} else {
							msg.what = ACCEPT_INFO_ERR;
							msg.obj = desc;
							msg.arg1 = code;
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}
	
	/**
	 * Accepts userId's invitation into groupId, sending the id as inviteUserId. Results follow the
	 * same path as acceptJoinGrpAsync.
	 */
	private void acceptJoinGrpRequestAsync(String userId, String groupId) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("inviteUserId", userId);
		paraMap.put("groupId", groupId);

		showProgress();
		ServerEngine.serverCall("acceptJoinGrpRequest", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc, 
							Map<String, Object> request_params) {
						Message msg = Message.obtain();
						if (success) {
							msg.what = ACCEPT_INFO_OK;
						} else {
							msg.what = ACCEPT_INFO_ERR;
							msg.obj = desc;
							msg.arg1 = code;
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}
	
	/**
	 * Maps the session id to the kind name used in the title and in the session preview; any other
	 * id gives an empty string.
	 */
	private String getBusinessName(){
		String business = "";
		if (("cmd_" + BusinessId.FRIEND_VALIDATE).equals(sessionId)) {
			business = "好友验证";
		}else{
			if(("cmd_" + BusinessId.APPLY_TO_JOIN_GROUP).equals(sessionId)){
				//接受用户进群请求
				business = "入群申请";
			}else{
				if(("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)){
					//接受进群邀请请求
					business = "入群邀请";
				}
			}
		}
		return business;
	}
	
	private String getSuccessTip(){
		String tip = "";
		if (("cmd_" + BusinessId.FRIEND_VALIDATE).equals(sessionId)) {
			tip = "添加好友成功";
		}else{
			if(("cmd_" + BusinessId.APPLY_TO_JOIN_GROUP).equals(sessionId)){
				//接受用户进群请求
				tip = "添加群成员成功";
			}else{
				if(("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)){
					//接受进群邀请请求
					Map<String, Object> content_map = (Map) DE
							.fromJson(currentMessage.getValue("detail").toString(),Map.class);
					// For invitations, a memberType of "1" gives the tip about waiting for
					// administrator review; otherwise the tip names the joined group.
					tip = "1".equals(content_map.get("memberType")) ? "已同意进群，正在等待管理员审核。" : ("你成功加入群（" + content_map.get("groupName") + "）");
				}
			}
		}
		return tip;
	}
}
