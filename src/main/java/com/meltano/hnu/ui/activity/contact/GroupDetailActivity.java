/*
 * Shows the settings screen for one group, loaded from the local contact table by the "groupid"
 * extra, and drives the server calls that rename, leave, dissolve or mute that group. Each server
 * callback packs its outcome into a Message for mHandler, which does the local database writes and
 * view updates. A successful rename, leave or dissolve then goes through updataLoackContacts,
 * which refreshes the local address book and posts a follow-up OK_AFTER_* code that closes the
 * screen. A receiver registered in onCreate and unregistered in onDestroy reacts when this group's
 * "p2g_" session is renamed or removed elsewhere.
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 群组详情
 */

public class GroupDetailActivity extends BaseMSCActivity {
	/**
	 * First-step result codes posted by the server callbacks. Every code in this class, including
	 * those declared further down, shares mHandler's switch, so each value must stay distinct.
	 */
	private static final int MODIFY_GROUPNAME_OK =1001;
    private static final int MODIFY_GROUPNAME_ERR =1002;
    
    private static final int DROP_GROUPNAME_OK =1007;
    private static final int DROP_GROUPNAME_ERR =1008;
    private static final int EXIT_GROUPNAME_OK =1006;
    private static final int EXIT_GROUPNAME_ERR =1009;
    
    /**
     * Passed into updataLoackContacts as the code it posts once the address book refresh succeeds;
     * each one makes the handler close the screen.
     */
    private static final int  OK_AFTER_MODEFY=2001;
    private static final int  OK_AFTER_DROP = 2007;
    private static final int OK_AFTER_EXIT =2006;
    /**
     * Posted in place of an OK_AFTER_* code when the refresh fails, still carrying the first
     * step's msg.obj.
     */
    private static final int UPDATA_CONTACTS_ERR= 1010;
    private EditText modify_edittext;
    private LinearLayout find_group_people_name_layout,add_group_people;
    private Button  modifyBtn,exit,drop;
    private String groupid;
    private TextView groupName=null;
    private CheckBox chkboMsgRemind=null;
    private ImageView zxingImg=null;
    /**
     * The group's contact row, read in onCreate and never null past its check; the mute toggle
     * writes IS_ACTIVATED back through it.
     */
    private Contact curOrg=null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_groupdetail);
		// Used as the groupId of every server call, and with the "p2g_" prefix as this group's
		// message session id.
		groupid = getIntent().getStringExtra("groupid");
		try {
            curOrg = ContactDao.getContactById(groupid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		// Null here covers both a missing row and a caught SQLException. The screen finishes
		// before the receiver is registered, so onDestroy's unregister then fails and is caught
		// there.
		if (curOrg == null) {
		    ToastManager.getInstance(this).showToast("获取该群组的信息失败,群组可能已经解散，请注销并重新登录！");
		    GroupDetailActivity.this.finish();
		    return;
        }
		chkboMsgRemind=(CheckBox) findViewById(R.id.chkbox_msg_remind);
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		zxingImg = (ImageView)findViewById(R.id.ewm_code_img);
		exit=(Button) findViewById(R.id.exit);
		modifyBtn = (Button) findViewById(R.id.modify_btn);
		modify_edittext = (EditText) findViewById(R.id.modify_groupname);
		TextView topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		find_group_people_name_layout = (LinearLayout) findViewById(R.id.find_group_people_name_layout);
		add_group_people = (LinearLayout) findViewById(R.id.add_group_people_layout);
		drop = (Button) findViewById(R.id.drop);
	
		//隐藏消息免打扰，默认是消息提醒，所有查询群组数据后，如果消息提醒设为0，则勾选消息免打扰
		if (curOrg.ID.contains("usergrp")) {
		    // Only group ids containing "usergrp" get the mute option; IS_ACTIVATED "0" shows as
		    // checked (muted), and any other value, including null, as unchecked.
		    findViewById(R.id.chkbox_msg_remind_layout).setVisibility(View.VISIBLE);
		    chkboMsgRemind.setChecked("0".equals(curOrg.IS_ACTIVATED));
		    chkboMsgRemind.setOnClickListener(onClickAvoidForceListener);
        }
		//创建者可解散群组，其他成员可退出群组
		if (curOrg != null) {
			// The creator sees only the dissolve button and everyone else only the exit button;
			// INVISIBLE keeps the hidden button's space in the layout.
			if(DE.getUserId().equals(curOrg.getValue("CREATE_USER"))) {
				exit.setVisibility(View.INVISIBLE);
			} else {
				drop.setVisibility(View.INVISIBLE);
			}
		}
		try {
			// The current user's own name comes from the "userName" global; other creators are
			// looked up among local contacts. Any failure, such as a missing CREATE_USER value or
			// an unknown contact, is caught and leaves the label as laid out.
			String id = curOrg.getValue("CREATE_USER").toString();
			if (DE.getUserId().equals(id)){
				((TextView)findViewById(R.id.createrman)).setText(DE.getGlobalVar("userName"));
			} else {
				Contact contt = ContactDao.getContactById(id);
				((TextView)findViewById(R.id.createrman)).setText(contt.NAME);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		groupName = (TextView) findViewById(R.id.groupName);
		groupName.setText(curOrg.NAME);
		
		topTitleTextView.setText("群设置");
		this.getImageFetcherInstance(this).loadImage(curOrg.HEAD_IMG,
				(ImageView) findViewById(R.id.groupImg));
		find_group_people_name_layout.setOnClickListener(onClickAvoidForceListener);
		exit.setOnClickListener(onClickAvoidForceListener);
		add_group_people.setOnClickListener(onClickAvoidForceListener);
		drop.setOnClickListener(onClickAvoidForceListener);
		modifyBtn.setOnClickListener(onClickAvoidForceListener);
		backBtn.setOnClickListener(onClickAvoidForceListener);

		MyScrollView myscrollView = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
		// Hands the gesture detector inherited from the base activity to the scroll view.
		myscrollView.setGestureDetector(mGestureDetector);
		
		IntentFilter intentFilter2 =new IntentFilter("ContactChangeMessage"); 
		// Listens for "ContactChangeMessage" broadcasts for as long as the screen lives; onDestroy
		// unregisters it.
		this.registerReceiver(ContactChangeBroadcastReceiver, intentFilter2);
		// The QR image section stays hidden until this asynchronous call posts GET_EWCOID_OK.
		getJoinGrpQrCode();
	}
	/**
	 * Passes the group id both through DE and as a "groupid" entry inside a "bundle" extra.
	 */
	protected void addGrpMember() {
		// The member picker adds to the group named in DE, as GroupInfoActivity sets it.
		DE.setAddMemberType("addMember");
		DE.setAddMemberGroupId(groupid);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("groupid", groupid);
		intent.putExtra("bundle", bundle);
		intent.setClass(this, AddMemberContactActivity.class);
		startActivity(intent);
	}
	/**
	 * Dispatches every click on this screen by view id; all clickable views share this one
	 * listener.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.add_group_people_layout:
                    addGrpMember();
                    break;
                case R.id.find_group_people_name_layout:
                    Intent intent = new Intent(GroupDetailActivity.this,GroupPeopleInfoActivity.class);
                    intent.putExtra("groupid", groupid);
                    startActivity(intent);
                    break;
                case R.id.chkbox_msg_remind://群组消息
                    
                    Map<String, Object> paraMap = new HashMap<String, Object>();
                    // The click has already toggled the box, so a now-checked box asks to mute
                    // ("0") and an unchecked one to notify ("1"). The same mapping is written to
                    // IS_ACTIVATED and to the session's isremind below, so the three stay in step.
                    paraMap.put("isNotify",chkboMsgRemind.isChecked() ? "0" : "1");
                    paraMap.put("groupId",curOrg.ID );
                    ServerEngine.serverCall("updateUsrGrpNotifyStatus", paraMap,
                            new ServerCallback() {
                                @Override
                                public boolean serverCallback(String service, Map<String, Object> map,boolean success, int errCode, String desc,Map<String, Object> params) {
                                    // Defaults to "false", so the local update runs only when the
                                    // call succeeded and the server's "result" field reads exactly
                                    // "true".
                                    String successs = "false";
                                    if (map != null && map.get("result") != null) {
                                        successs = map.get("result").toString();
                                    }
                                    boolean modey=false;
                                    if (success && map != null && "true".equals(successs)) {
                                        try {
                                            curOrg.IS_ACTIVATED=chkboMsgRemind.isChecked() ? "0" : "1";
                                            ContactDao.updateContact(curOrg);
                                            MessageSession mesSession = MessageSessionDao.queryMsgSessionById("p2g_"+groupid);
                                            mesSession.isremind = chkboMsgRemind.isChecked() ? "0" : "1";
                                            MessageSessionDao.updateMessageSession(mesSession);
                                            mesSession.refresh();
                                            modey=true;
                                        } catch (SQLException e) {
                                            modey=false;
                                            e.printStackTrace();
                                        }
                                    } 
                                    // On the ERR code the handler flips the box back, undoing the
                                    // user's click in the view.
                                    mHandler.sendEmptyMessage(modey?CHANGER_MSG_REMIND_OK:CHANGER_MSG_REMIND_ERR);
                                    return true;
                                }
                            },
                            false);
                    break;
                case R.id.drop:
                    dropGrp();
                    break;
                case R.id.exit:
                    exitGrp();
                    break;
                case R.id.common_top_left_layout:
                    finish();
                    break;
                case R.id.modify_btn:
                    if (!modify_edittext.getText().toString().equals("")) {
                        // 修改群名
                        modify(modify_edittext.getText().toString());
                    } else {
                        ToastManager.getInstance(GroupDetailActivity.this).showToast("群名不能为空");
                    }
                    break;
                default:
                    break;
            }
        }
    };
	
    private static final int CHANGER_MSG_REMIND_OK =2010;
    private static final int CHANGER_MSG_REMIND_ERR =2011;
    private static final int GET_EWCOID_OK = 2008;//取得二维码成功
    private static final int GET_EWCOID_ERR = 2009;//取得二维码失败
	//二维码
	private void getJoinGrpQrCode() {
		 Map<String, Object> paraMap = new HashMap<String, Object>();
         paraMap.put("groupId", groupid);
         ServerEngine.serverCall("getJoinGrpQrCode", paraMap, new ServerCallback() {
             @Override
             public boolean serverCallback(String service, Map<String, Object> map, boolean success, int errCode, String desc, Map<String, Object> params){
                 Message msg = Message.obtain();
                 // On success obj is the "qrCodeSrc" value, on failure the server's text; a null
                 // map on success throws inside the try and is turned into the ERR case with a
                 // fixed message.
                 msg.what = success ? GET_EWCOID_OK : GET_EWCOID_ERR;
                 try {
                     msg.obj = success ? map.get("qrCodeSrc") : desc;
                 } catch (Exception e) {
                	 msg.what = GET_EWCOID_ERR;
                	 msg.obj = "获取群组二维码失败！";
                 }
                 mHandler.sendMessage(msg);
                 return true;
             }
         }, false);
	}
    
	/**
	 * Shows a progress dialog that the callback closes before posting its result.
	 */
	protected void exitGrp() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", groupid);
        showProgress();
        ServerEngine.serverCall("exitGrp", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String service, Map<String, Object> map,boolean success, int errCode, String desc,Map<String, Object> params){
                closeProgress();
                Message msg = Message.obtain();
                msg.what = success ? EXIT_GROUPNAME_OK : EXIT_GROUPNAME_ERR;
                // A failure carries the server's text, which the ERR case toasts.
                msg.obj = success ? "成功退出群组" : desc;
                mHandler.sendMessage(msg);
                return true;
            }
        }, false); 
    }

    /**
     * Same flow as exitGrp against "dropGrp"; only the creator is shown the button that leads
     * here.
     */
    protected void dropGrp() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", groupid);
        showProgress();
        ServerEngine.serverCall("dropGrp", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String service, Map<String, Object> map,boolean success, int errCode, String desc,Map<String, Object> params){
                closeProgress();
                Message msg = Message.obtain();
                msg.what = success ? DROP_GROUPNAME_OK : DROP_GROUPNAME_ERR;
                msg.obj = success ? "成功解散群组" : desc;
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }


    /**
     * The name is sent to the server, but on success the handler reads the new title again from
     * modify_edittext rather than from this parameter.
     */
    protected void modify(final String groupName) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", groupid);
        paraMap.put("groupName", groupName);
        showProgress();
		ServerEngine.serverCall("updateGrpName", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String service, Map<String, Object> map,boolean success, int errCode, String desc,Map<String, Object> params){
                closeProgress();
                Message msg = Message.obtain();
                msg.what = success ? MODIFY_GROUPNAME_OK : MODIFY_GROUPNAME_ERR;
                // The server text rides along on both outcomes: the ERR case toasts it, and on
                // success it is passed on to the refresh step.
                msg.obj = desc;
                mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

    /**
     * Created during field initialisation, so it is bound to the main thread's looper; the view
     * work in each case therefore runs there even though the server callbacks post from elsewhere.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGER_MSG_REMIND_OK:
			    ToastManager.getInstance(GroupDetailActivity.this).showToast("设置成功！");
				break;
			case CHANGER_MSG_REMIND_ERR:
			    ToastManager.getInstance(GroupDetailActivity.this).showToast("设置失败！");
			    // Reverts the box to its state before the click, since the server or local update
			    // failed.
			    chkboMsgRemind.setChecked(chkboMsgRemind.isChecked()?false:true);
			    break;
			case GET_EWCOID_OK:
			    findViewById(R.id.ewm_code_img_layout).setVisibility(View.VISIBLE);
			    // msg.obj holds the image address taken from "qrCodeSrc".
			    GroupDetailActivity.this.getImageFetcherInstance(GroupDetailActivity.this).loadImage(msg.obj.toString(), zxingImg);
			    break;
			// Hands the new name back under "name" with RESULT_OK to whichever activity started
			// this one for a result.
			case OK_AFTER_MODEFY:
				Intent intent = new Intent();
				intent.putExtra("name", modify_edittext.getText().toString());
				GroupDetailActivity.this.setResult(Activity.RESULT_OK, intent);
				GroupDetailActivity.this.finish();
				break;
			
			// Updates the local session title and update time before refreshing the address book;
			// a SQLException here stops the chain, so the screen stays open with no toast.
			case MODIFY_GROUPNAME_OK:
			    MessageSession mesSession;
                try {
                    mesSession = MessageSessionDao.queryMsgSessionById("p2g_"+groupid);
                    mesSession.title = modify_edittext.getText().toString();
                    mesSession.update_time = new Date();
                    MessageSessionDao.updateMessageSession(mesSession);
                    updataLoackContacts(OK_AFTER_MODEFY,msg);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
			    
                break;
			case DROP_GROUPNAME_OK:
			    // The local session is deleted before the refresh and stays deleted even if the
			    // refresh then fails.
			    removeThisSeesion();
			    updataLoackContacts(OK_AFTER_DROP,msg);
				break;
			case EXIT_GROUPNAME_OK:
                removeThisSeesion();
                updataLoackContacts(OK_AFTER_EXIT,msg);
				break;
			case MODIFY_GROUPNAME_ERR:
			case DROP_GROUPNAME_ERR:

			case EXIT_GROUPNAME_ERR:
			case GET_EWCOID_ERR:
			case UPDATA_CONTACTS_ERR:
				// These cases share one toast of msg.obj.
				closeProgress();
			    ToastManager.getInstance(GroupDetailActivity.this).showToast(msg.obj);
				
				break;
			case OK_AFTER_EXIT:
				// CLEAR_TOP removes the activities stacked above MainActivity, so the user lands
				// back on the main screen after leaving a group they can no longer open.
				intent = new Intent(GroupDetailActivity.this,
				MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				GroupDetailActivity.this.finish();
				break;
			case OK_AFTER_DROP:
			    intent = new Intent(GroupDetailActivity.this,
	                    MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				GroupDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	 
    /**
     * 删除该群组的消息会话
     */
    private void removeThisSeesion(){
        // Same "p2g_" id scheme as the receiver and the mute toggle, so all of them address the
        // same session row.
        String sessionId = "p2g_"+groupid;
        try {
            MessageSessionDao.deleteMessageSession(sessionId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 更新通讯录数据
     */
    private void updataLoackContacts(final int what,final Message msg ){
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // The version is kept per user under their real id followed by "AddressBookVersion"; with
        // none stored, "0" is sent.
        String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()+ "AddressBookVersion");
        if (null == addressBookVersion)
            addressBookVersion = "0";
        paraMap.put("AddressBookVersion", addressBookVersion);
        ServerEngine.serverCall("refreshAdBook", paraMap,new ServerCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean serverCallback(String service,
                                                  Map<String, Object> map,
                                                  boolean success,
                                                  int errCode,
                                                  String desc,
                                                  Map<String, Object> params) {
                        Message message2 = Message.obtain();
                        if (success) { 
                            try {
                                // The "txl" part of the reply is applied to the local contacts;
                                // any exception, such as a failed cast or a missing map, becomes
                                // UPDATA_CONTACTS_ERR.
                                DE.getDataEngine().updateLocalDBContacts(
                                      (Map<String, Object>) map.get("txl"),
                                      true, null, null);
                                message2.what=what;
                                // Forwards the first step's text so the follow-up message still
                                // carries it.
                                message2.obj=msg.obj;
                            } catch (Exception e) {
                                message2.what=UPDATA_CONTACTS_ERR;
                                message2.obj=msg.obj;
                            }
                        } else {
                            message2.what=UPDATA_CONTACTS_ERR;
                            message2.obj=msg.obj;
                        }
                        mHandler.sendMessage(message2);
                        return true;
                    }
                },false);
    }
    
    /**
     * Acts only on intents whose "sessionID" equals this group's "p2g_" id. A businessId of
     * "updateGrpName" reloads the title from the local session; any other businessId for this
     * session finishes the screen.
     */
    private BroadcastReceiver ContactChangeBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _sessionId = intent.getStringExtra("sessionID");
            String thisSessId="p2g_"+groupid;
            if ("updateGrpName".equals(intent.getStringExtra("businessId"))) {//群组名称修改
                if ((_sessionId != null) && (thisSessId.equals(_sessionId))) {
                    MessageSession session;
                    try {
                        session = MessageSessionDao.queryMsgSessionById(_sessionId);
                        ToastManager.getInstance(GroupDetailActivity.this).showToast("该群组名称被修改为："+session.title);
                        groupName.setText(session.title);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
             } else {//群组解散,和我被从群组中删除
                 if (_sessionId != null && _sessionId.equals(thisSessId)) {
                     GroupDetailActivity.this.finish();
                 }
            }
        }
    };
    @Override
    protected void onDestroy() {
        // 取消注册通讯录变更广播
        try {
            // The try/catch also covers the case where onCreate finished early and never
            // registered the receiver.
            unregisterReceiver(ContactChangeBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
   
}
