/*
 * Lets the user pick members for a new chat or an existing group by first browsing a list of
 * groups or chats, while a horizontal strip shows the members already chosen (the list from
 * DE.getAddedMembers()). initData loads the rows from ContactDao before initView builds the
 * adapters over them. The bottom button branches on DE.getAddMemberType(): it opens
 * CreateGroupActivity, or it sends a createGrp or addGrpMember server call. Server callbacks post
 * Messages to the handler. On success the handler refreshes local contacts and then returns to
 * MainActivity. The locked flag stops a second request from starting while one is pending.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.adapter.AddMemberGroupAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.uitls.TextViewUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberGroupsActivity extends BaseMSCActivity {

	private HorizontalListView lvBottomMembers;
	private ListView lvGroups;
	private TextView tvAddMember;

	private EditText etCommSearch;

	/**
	 * Rows for lvGroups; in "Group" mode this also holds header Contacts flagged isSplit.
	 */
	private List<Contact> groups;

	private AddMemberBottomAdapter bottomAdapter;
	private AddMemberGroupAdapter groupAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addmember_groups);
		// initData must run first because initView hands groups to AddMemberGroupAdapter; on
		// SQLException the exception is only printed.
		initData();
		initView();
	}

	private void initData() {

		String groupType = getIntent().getStringExtra("groupType");
		try {
			// Any groupType other than "Group" (including a missing extra) lists chats instead.
			if ("Group".equals(groupType)) {
				this.groups = splitGroups(ContactDao.queryGroups());
			} else {
				this.groups = ContactDao.queryChats();
				for (Contact contact : groups) {
					List<Contact> users = ContactDao
							.getLeftNodeContact(contact.ID);
					// At most four avatars per chat: with 6 users only users 0 to 3 are used,
					// giving headImages "a,b,c,d," with a trailing comma.
					int size;
					if (users.size() > 4) {
						size = 4;
					} else {
						size = users.size();
					}
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < size; i++) {
						Contact user = users.get(i);
						sb.append(user.HEAD_IMG).append(",");
					}
					contact.headImages = sb.toString();
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void initView() {

		((TextView) findViewById(R.id.common_title_view)).setText("群组列表");
		// 返回view(有返回图标和返回文字)
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		etCommSearch = (EditText) findViewById(R.id.et_comm_search);

		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), DE.getAddedMembers());
		lvBottomMembers.setAdapter(bottomAdapter);
		lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Clicking a chosen member removes it from the selection, then the strip and the
				// count on the button are both refreshed.
				DE.getAddedMembers().remove(arg0.getItemAtPosition(position));
				bottomAdapter.notifyDataSetChanged();
				setBottomBtnText();
			}
		});

		tvAddMember = (TextView) findViewById(R.id.tv_add_member);

		lvGroups = (ListView) findViewById(R.id.lv_groups);
		groupAdapter = new AddMemberGroupAdapter(this,
				getImageFetcherInstance(this), groups);
		lvGroups.setAdapter(groupAdapter);
		setBottomBtnText();
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Contact bean = (Contact) arg0.getItemAtPosition(arg2);
				// Header rows do nothing; real rows open the member picker keyed by the row's ID
				// and NAME.
				if (!bean.isSplit) {
					Intent intent = new Intent();
					intent.putExtra("contactType", bean.ID);
					intent.putExtra("contactTypeName", bean.NAME);
					intent.setClass(AddMemberGroupsActivity.this,
							AddMemberContactMemberActivity.class);
					startActivity(intent);
				}
			}
		});

		tvAddMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the createChat and addMember branches require at least one chosen member;
				// createGroup forwards without checking.
				if ("createGroup".equals(DE.getAddMemberType())) {
					// 创建群组
					Intent intent = new Intent(AddMemberGroupsActivity.this,
							CreateGroupActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing CreateGroupActivity in the task
					// and drops the activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if ("createChat".equals(DE.getAddMemberType())) {
					// 新建聊天
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
					} else {
						createGrpAsync();
					}
				} else if ("addMember".equals(DE.getAddMemberType())) {
					// 添加成员
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
					} else {
						addGrpMemberAsync();
					}
				}
			}
		});

		etCommSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddMemberGroupsActivity.this,
						AddMemberSearchActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Sorts groups into two headed sections by HAS_CHILD. For example, A("1"), B("0"), C("0")
	 * gives [managed header, A, joined header, B, C]. A header is dropped when its section is
	 * empty, and groups with any other HAS_CHILD value are left out.
	 */
	private List<Contact> splitGroups(List<Contact> groups) {

		Contact managed = new Contact();
		managed.NAME = "我管理的群";
		managed.isSplit = true;
		List<Contact> mergeGroups = new ArrayList<Contact>();
		mergeGroups.add(managed);
		boolean hasManaged = false;
		for (Contact group : groups) {
			if ("1".equals(group.HAS_CHILD)) {
				mergeGroups.add(group);
				hasManaged = true;
			}
		}

		if (!hasManaged) {
			mergeGroups.remove(managed);
		}

		Contact joined = new Contact();
		joined.NAME = "我加入的群";
		joined.isSplit = true;
		boolean hasJoined = false;
		mergeGroups.add(joined);

		for (Contact group : groups) {
			if ("0".equals(group.HAS_CHILD)) {
				mergeGroups.add(group);
				hasJoined = true;
			}
		}

		if (!hasJoined) {
			mergeGroups.remove(joined);
		}

		return mergeGroups;

	}

	@Override
	protected void onResume() {
		super.onResume();
		((BaseAdapter) lvBottomMembers.getAdapter()).notifyDataSetChanged();
		setBottomBtnText();
	}

	/**
	 * Set when a request starts and cleared only by the failure messages, so after success no
	 * further request can start before finish().
	 */
	private boolean locked = false;

	private void createGrpAsync() {
		if (!locked) {
			locked = true;
		} else {
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupType", "3");
		data.put("userIds", getUserIds());

		showProgress();
		// The callback does no UI work itself; it passes the outcome to handler, whose Handler
		// runs on the thread that created this activity.
		ServerEngine.serverCall("createGrp", data, new ServerCallback() {

			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Message msg = Message.obtain();
				msg.what = success ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				return true;
			}

		});
	}

	private void addGrpMemberAsync() {
		if (!locked) {
			locked = true;
		} else {
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupId", DE.getAddMemberGroupId());
		data.put("userIds", getUserIds());

		showProgress();
		ServerEngine.serverCall("addGrpMember", data, new ServerCallback() {

			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Message msg = Message.obtain();
				msg.what = success ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				return true;
			}

		});
	}

	/**
	 * Puts the current user first, then each chosen member: user 7 with members 12 and 15 gives
	 * "7,12,15". The leading own ID means sb is never empty, so deleteCharAt always removes the
	 * trailing comma.
	 */
	private String getUserIds() {
		StringBuffer sb = new StringBuffer();
		sb.append(DE.getUserId()).append(",");
		for (Contact contact : DE.getAddedMembers()) {
			sb.append(contact.ID).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	private void updataLoackContacts(final int what) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The stored version is keyed per user; without one, "0" is sent.
		String s = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
		if (s == null)
			s = "0";
		paraMap.put("AddressBookVersion", s);

		ServerCallback callback = new ServerCallback() {
			@Override
			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Message message = Message.obtain();
				if (success) {
					try {
						// On success the "txl" map goes to updateLocalDBContacts before the
						// caller's follow-up code is posted. A failed call or any exception posts
						// UPDATA_CONTACTS_ERR instead.
						DE.getDataEngine().updateLocalDBContacts(
								(Map) data.get("txl"), true, null, null);
						message.what = what;
					} catch (Exception e) {
						message.what = UPDATA_CONTACTS_ERR;
					}
				} else {
					message.what = UPDATA_CONTACTS_ERR;
				}
				handler.sendMessage(message);
				return true;
			}
		};
		ServerEngine.serverCall("refreshAdBook", paraMap, callback, false);
	}

	public void setBottomBtnText() {
		// With 3 chosen members the text is "开始(3)"; start 3 and end lastIndexOf(")") = 4 bound
		// the count digits that get colored.
		String text = "开始" + "(" + DE.getAddedMembers().size() + ")";
		TextViewUtil.setColorfulText(tvAddMember, text, 0xffffff00, 3,
				text.lastIndexOf(")"));
	}

	/**
	 * Message codes routed by the handler; they must stay distinct because the switch is the only
	 * dispatch.
	 */
	private final static int ADD_MEBMER_OK = 1001;
	private final static int ADD_MEBMER_OK_ERR = 1002;
	private final static int CREATE_GROUP_OK = 1011;
	private final static int CREATE_GROUP_ERR = 1012;
	private final static int UPDATA_CONTACTS_ERR = 1010;
	private final static int OK_AFTER_CREATE_CHAT = 2006;
	private final static int OK_AFTER_ADD_MEMBER = 2007;

	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			// Success codes show a toast and chain into a contact refresh carrying the next step's
			// code. Failure codes unlock for a retry.
			switch (msg.what) {
			case CREATE_GROUP_OK:
				showToast("创建讨论组成功！");
				updataLoackContacts(OK_AFTER_CREATE_CHAT);
				break;
			case CREATE_GROUP_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"创建讨论组失败。");
				locked = false;
				break;
			case ADD_MEBMER_OK:
				showToast("添加群成员成功！");
				updataLoackContacts(OK_AFTER_ADD_MEMBER);
				break;
			case ADD_MEBMER_OK_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"添加群成员失败。");
				locked = false;
				break;

			case OK_AFTER_CREATE_CHAT:
				Intent intent = new Intent(AddMemberGroupsActivity.this,
						MainActivity.class);
				// setFlags replaces any earlier flags, then SINGLE_TOP is added, so an existing
				// MainActivity is brought forward with everything above it cleared.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;

			case OK_AFTER_ADD_MEMBER:
				intent = new Intent(AddMemberGroupsActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;

			case UPDATA_CONTACTS_ERR:
				// A failed refresh only shows a toast; the activity stays open.
				showToast("通讯录更新失败！");
				break;

			}
			return true;
		}
	});
}
