/*
 * Shows a group the user has not joined: its name, avatar, up to two tags, a grid of managers and
 * a QR code for joining. It lets the user apply to join or, when opened with an inviter, accept or
 * reject the invitation. On creation it reads intent extras and the local tag dictionary, then
 * sends server calls for the group details and the QR code address. Each server callback only
 * builds a Message and posts it to strangeInfoHandler, whose switch on the message code updates
 * views, shows toasts or chains the next call. Accepting chains two calls: the accept request,
 * then an address book refresh that rewrites local contacts before the screen closes with
 * RESULT_OK.
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Group;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.GsonUtil;
import com.meltano.hnu.uitls.MathUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrangeGroupInfoActiviy extends BaseMSCActivity{
	//陌生人群组信息
	private static final int QUERY_STRANGEGROUP_INFO_OK = 1000;
	/**
	 * Codes for strangeInfoHandler's switch; each server call posts either its OK code or its ERR
	 * code.
	 */
	private static final int QUERY_STRANGEGROUP_INFO_ERR = 1001;
	private static final int GET_EWCOID_OK = 1002;
	private static final int GET_EWCOID_ERR = 1003;
    private static final int JOIN_GROUP_OK = 1004;
    private static final int JOIN_GROUP_ERR = 1005;
	private static final int ACCEPT_INFO_OK = 1007;
	private static final int ACCEPT_INFO_ERR = 1008;
	private static final int UPDATE_CONTACT_OK = 1014;
	private static final int UPDATE_CONTACT_ERR = 1015;
	//陌生人群组Id
	private String groupId = "";
	//陌生人群组名称
	private String groupName = "";
	/**
	 * When the intent carries an inviter, initView switches to invitation mode, and
	 * acceptJoinGrpRequestAsync sends this value as inviteUserId.
	 */
	private String inviteUser;
	/**
	 * Only the value "1" changes behaviour: it picks the awaiting-review tip in
	 * getAcceptJoinSuccessTip.
	 */
	private String memberType;
    private Dialog dialog = null;
	private GridView Members;//群组成员头像及按钮
	/**
	 * Filled from the group query reply; it backs the grid adapter and is also stored in bundle
	 * under "grouplist".
	 */
	private List<Contact> list;
	private List<Contact> groupMembers;
	
	private ImageView ivGroupHeadImg;//群组头像
	private TextView strangeGroupName;//群组名称
	private TextView MemberTitle;//群组成员标题
	private LinearLayout layoutGroupTags;
	private LinearLayout layoutQrcode;
	private View joinGroup;
	private View btnAccept;
	private View btnReject;
	/**
	 * Created in initView before the group query is sent, because the handler puts the member list
	 * into it and the grid click forwards it to GroupManagerlistActivity.
	 */
	private Bundle bundle;
	private AddMemberBottomAdapter bottomAdapter;
	/**
	 * Filled from the dictionary in initData; queryGroupInfoCallback marks the options the group
	 * carries as selected before they are passed to GroupTagsActivity.
	 */
	private ArrayList<Option> tagOptions = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before content is set. initData must run before
		// initView because initView reads groupId, groupName and inviteUser.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strange_group_info);
		initData();
		initView();
	}

	private void initData() {
		groupId = this.getIntent().getStringExtra("groupId");
		groupName = this.getIntent().getStringExtra("groupName");
		inviteUser = getIntent().getStringExtra("inviteUser");
		memberType = getIntent().getStringExtra("memberType");
		List<DictDataAccount> dicts = null;
		try {
			groupMembers = ContactDao.queryContactsByType(groupId);
			// Each dictionary entry queried with key "8" becomes one tag Option built from its
			// name and value; queryGroupInfoCallback matches the names against the group's tag
			// list and shows the values.
			dicts = DictDataAccountDao.queryDictDataAccount("8");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for (DictDataAccount dict: dicts) {
			tagOptions.add(new Option(dict.getDictdataName(),dict.getDictdataValue()));
		}
	}

	private void initView() {
		bundle = new Bundle();
		TextView titleView = (TextView) findViewById(R.id.common_title_view);
		titleView.setText("群资料");
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		layoutQrcode = (LinearLayout) findViewById(R.id.strange_qrcode);
		strangeGroupName = (TextView) findViewById(R.id.strange_group_name);
		MemberTitle = (TextView) findViewById(R.id.strange_member_title);
		layoutGroupTags = (LinearLayout) findViewById(R.id.strange_group_tags);
		MyScrollView scrollView = (MyScrollView) findViewById(R.id.strange_group_detail_srolllayout);
		scrollView.setGestureDetector(mGestureDetector);
		Members = (GridView) findViewById(R.id.strange_group_members);
		joinGroup = findViewById(R.id.btn_join);
		btnAccept = findViewById(R.id.btn_accept);
		btnReject = findViewById(R.id.btn_reject);
		list = new ArrayList<>();
		ivGroupHeadImg = (ImageView) findViewById(R.id.strange_group_head_img);
		layoutGroupTags.setOnClickListener(onClickListener);
		joinGroup.setOnClickListener(onClickListener);
		strangeGroupName.setText(groupName);
		// The reply arrives later through the handler, and by then list and bundle, which
		// QUERY_STRANGEGROUP_INFO_OK writes to, already exist.
		queryStrangeGroupInfo();
		Members.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
									long id) {
                // Every grid cell opens the same manager list whatever position was tapped; type
                // "1" and the bundle's "grouplist" go along with the group id and name.
                Intent intent = new Intent();
                intent.putExtra("selectOrgID",groupId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("type", "1");
                intent.putExtras(bundle);
                intent.setClass(StrangeGroupInfoActiviy.this,GroupManagerlistActivity.class);
                startActivity(intent);
			}
		});
		
		//群组二维码弹窗
		dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_group_scan, null);
        dialog.setContentView(view);
        
        // GET_EWCOID_OK looks up iv_scan inside the dialog, so the dialog must exist before that
        // message is handled. The handler runs queued messages only after onCreate returns, so
        // this order holds.
        getJoinGrpQrCodeAsync();
		// An inviter in the intent turns the screen into an invitation: the join button and QR row
		// are hidden, and accept and reject are shown instead.
		if (inviteUser != null) {
			joinGroup.setVisibility(View.GONE);
			layoutQrcode.setVisibility(View.GONE);
			btnAccept.setVisibility(View.VISIBLE);
			btnReject.setVisibility(View.VISIBLE);
			btnAccept.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					acceptJoinGrpRequestAsync();
				}
			});
			btnReject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reject();
				}
			});
		}
	}

	private OnClickListener onClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()){
			case R.id.strange_group_tags:
				intent = new Intent();
				Bundle bundle = new Bundle();
				// The tag options are serialized to GroupTagsActivity, along with any selected
				// flags that queryGroupInfoCallback has set.
				bundle.putSerializable("tagOptions",tagOptions);
				intent.putExtras(bundle);
				intent.setClass(StrangeGroupInfoActiviy.this, GroupTagsActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_join:
				applyToJoinGrp();
				break;
			}
		}
	};

	/**
	 * No progress is shown for this request; the only feedback is a toast from the JOIN_GROUP
	 * codes.
	 */
	private void applyToJoinGrp(){
		final Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("groupId", groupId);
		ServerEngine.serverCall("applyToJoinGrp", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> returnMap, boolean isok, int errCode, String errMsg, Map<String, Object> paras) {
				if (isok) {
					strangeInfoHandler.sendEmptyMessage(JOIN_GROUP_OK);
				}else{
					strangeInfoHandler.sendEmptyMessage(JOIN_GROUP_ERR);
				}
				return true;
			}
		});

	}

	private Handler strangeInfoHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GET_EWCOID_OK:
				// Here msg.obj holds the qrCodeSrc value. The QR row becomes clickable only after
				// this address arrives, so before that, or after a failure, tapping it does
				// nothing.
				ImageView ivScan = (ImageView) dialog.findViewById(R.id.iv_scan);
		        // 异步加载二维码图片
		        getImageFetcherInstance(StrangeGroupInfoActiviy.this).loadImage(msg.obj.toString(), ivScan);

		        layoutQrcode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
				        dialog.show();
					}
				});
				break;
			case GET_EWCOID_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast((String) msg.obj);
				break;
			case QUERY_STRANGEGROUP_INFO_OK:
				Map<String, Object> data = (Map) msg.obj;
				queryGroupInfoCallback(data);
				List<Map<String, String>> memberList = (List<Map<String, String>>) data.get("members");
				// The count in the title comes from memberSize, not from the length of members, so
				// the title and the grid can show different numbers.
				MemberTitle.setText("群管理员 ( " + MathUtil.doubleObj2Int(data.get("memberSize")) + "人 )");
				// Each member entry becomes a Contact with head image, name and id appended to
				// list. The adapter is built even when members is empty, which leaves an empty
				// grid.
				if(!StringUtil.isObjEmpty(memberList)){
					for(Map<String, String> map : memberList){
						Contact contacts = new Contact();
						contacts.HEAD_IMG = (String)map.get("headImg");
						contacts.NAME = (String)map.get("memberName");
						contacts.ID = (String)map.get("memberId");
						list.add(contacts);
						// The same list is put again on each pass, so when the loop ends bundle
						// refers to the full list.
						bundle.putSerializable("grouplist", (Serializable) list);
					}
				}
                bottomAdapter = new AddMemberBottomAdapter(getApplicationContext(),BitmapUtils.getInstance(getApplicationContext()),list);
				Members.setAdapter(bottomAdapter);
				break;
			case QUERY_STRANGEGROUP_INFO_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast("查询群资料失败");
				break;
		        case JOIN_GROUP_OK:	
		        	ToastManager.getInstance(getApplicationContext()).showToast("申请发送成功");
			break;
		    case JOIN_GROUP_ERR:	
		    	ToastManager.getInstance(getApplicationContext()).showToast("申请发送失败");
				break;
			// No break: an accept failure closes the progress and falls through to show the
			// server's error text as a toast, the same way as a failed contact update.
			case ACCEPT_INFO_ERR:
				closeProgress();
			case UPDATE_CONTACT_ERR:
				showToast((String) msg.obj);
				break;
			// closeProgress is called here, on the ACCEPT_INFO_OK branch and on the ACCEPT_INFO_ERR
			// branch.
			case UPDATE_CONTACT_OK:
				closeProgress();
				// The success tip depends on memberType; the screen then closes with RESULT_OK and
				// an empty intent.
				showToast(getAcceptJoinSuccessTip());
				Intent intent = new Intent();
				StrangeGroupInfoActiviy.this.setResult(RESULT_OK,intent);
				finish();
				break;
			case ACCEPT_INFO_OK:
				closeProgress();
				Map<String, Object> paraMap = new HashMap<String, Object>();
				// The version is stored per user under the real user id followed by
				// "AddressBookVersion". A missing value is sent to refreshAdBook as "0".
				String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()+"AddressBookVersion");
				if (addressBookVersion == null) {
                    addressBookVersion = "0";
				}
                paraMap.put("AddressBookVersion", addressBookVersion);
				ServerEngine.serverCall("refreshAdBook",
						paraMap, new ServerCallback(){
					@Override
					public boolean serverCallback(String service_name,
												  Map<String, Object> returnMap, boolean isok, int err_code,
												  String err_msg, Map<String, Object> paras) {
						Message msg = Message.obtain();

						try {
							// Local contacts are updated from the reply's "txl" map before isok is
							// checked. Any exception here, such as a missing reply, becomes
							// UPDATE_CONTACT_ERR with a fixed message.
							DE.getDataEngine().updateLocalDBContacts(
									(Map<String, Object>) returnMap.get("txl"), true,null,null);
							msg.what = isok ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
							msg.obj = err_msg;
						} catch (Exception e) {
							msg.what = UPDATE_CONTACT_ERR;
							msg.obj = "更新本地联系人失败！";

						}
						strangeInfoHandler.sendMessage(msg);

						return true;
					}
				},false);
				break;
			default:
				break;
			}
			
			return true;
		}
	});
	
	/**
	 * 获取加入群组的二维码地址
	 */
	private void getJoinGrpQrCodeAsync(){
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("groupId", groupId);
		ServerEngine.serverCall("getJoinGrpQrCode", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String service_name, Map<String, Object> returnMap, boolean isok, int err_code, String err_msg, Map<String, Object> paras) {
				Message msg = Message.obtain();
				try {
					// On success obj is the qrCodeSrc value and on failure it is the server's
					// message. Any exception while reading the reply becomes GET_EWCOID_ERR with a
					// fixed text.
					msg.what = isok ? GET_EWCOID_OK : GET_EWCOID_ERR;
					msg.obj = isok ? returnMap.get("qrCodeSrc") : err_msg;
				} catch (Exception e) {
					msg.what = GET_EWCOID_ERR;
					msg.obj = "获取群组二维码失败！";
				}
				strangeInfoHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}
	
	/**
	 * 根据陌生群组id查询陌生群组相关信息
	 */
	private void queryStrangeGroupInfo(){
		Map<String, Object> data = new HashMap<>();
		data.put("groupId", groupId);
		ServerEngine.serverCall("queryStrangeGrpInfo", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String service_name, Map<String, Object> returnMap, boolean isok, int err_code, String err_msg, Map<String, Object> paras) {
				Message msg = Message.obtain();
				//处理查询返回数据
				System.out.println(returnMap.toString());
				// An empty reply counts as a failure even when isok is true. The error branch
				// shows a fixed toast, so no obj is attached in that case.
				if(!StringUtil.isObjEmpty(returnMap)){			
					msg.what =  isok ? QUERY_STRANGEGROUP_INFO_OK : QUERY_STRANGEGROUP_INFO_ERR;
					msg.obj = returnMap;
				}else{
					msg.what = QUERY_STRANGEGROUP_INFO_ERR;
				}
				strangeInfoHandler.sendMessage(msg);
				return true;
			}
		});
	}
	
	private void queryGroupInfoCallback(Map<String, Object> dataMap){
		//显示群组标签（最多两个）及群组头像
		Group group = GsonUtil.fromMap((Map<String, Object>) dataMap.get("userGroup"), Group.class);
		// The loop stops once two tags have been added, because the check runs after each option.
		// With options A, B and C all present in the group's tags, A and B are shown and the loop
		// breaks before reaching C.
		int count=0;
		for(Option option : tagOptions){
			// Wrapping both sides in "," turns this into a whole-item match in the
			// comma-separated tag list. For example, with tags "1,12", option "1" is found through
			// ",1,12," containing ",1,", and option "2" is not matched by the "2" inside "12".
			if(group.getGroupTags() != null && ("," + group.getGroupTags() + ",").indexOf("," + option.getOptionName() + ",") != -1){
				// Each matched tag becomes a padded TextView appended to layoutGroupTags, which is
				// also the row that opens GroupTagsActivity.
				TextView tv = new TextView(this);
				tv.setText(option.getOptionValue());
				tv.setBackgroundResource(R.drawable.shape_tv_tag);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(20,0,0,0);
				tv.setLayoutParams(layoutParams);
				tv.setPadding(20,20,20,20);
				tv.setTextColor(getResources().getColor(R.color.common_item_white));
				layoutGroupTags.addView(tv);
				option.setSelected(true);
				count++;
			}
			if (count > 1) {
				break;
			}
		}
		// 异步加载群组头像
		getImageFetcherInstance(StrangeGroupInfoActiviy.this).loadImage(group.getHeadImg(), ivGroupHeadImg);
	}

	private void acceptJoinGrpRequestAsync(){
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("inviteUserId", inviteUser);
		paraMap.put("groupId", groupId);
		// Progress is shown here and is closed by the handler once a reply to this request
		// arrives.
		showProgress();
		ServerEngine.serverCall("acceptJoinGrpRequest",	paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> returnMap, boolean isok, int errCode, String errMsg, Map<String, Object> paras) {
				Message msg = Message.obtain();
				if (isok) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = errMsg;
				}
				// 发送异步消息
				strangeInfoHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	/**
	 * "1" yields a tip saying the invitation was accepted and an administrator must still approve.
	 * Any other value, including null, yields a joined message that names groupName.
	 */
	private String getAcceptJoinSuccessTip() {
		if ("1".equals(memberType)) {
			return "已同意进群，正在等待管理员审核。";
		} else {
			return "你成功加入群（"+groupName+"）";
		}
	}

	/**
	 * Rejecting makes no server call. It ends the screen with RESULT_OK and an empty intent, the
	 * same result that a completed accept returns.
	 */
	private void reject(){
		Intent intent = new Intent();
		StrangeGroupInfoActiviy.this.setResult(RESULT_OK,intent);
		finish();
	}
	
}
