/*
 * Lets the user search local contacts and groups and pick members into a shared selection held by
 * DE. It then does one of three things, chosen by DE's add-member mode: go back to group creation,
 * create a multi-person chat, or add the picked members to an existing group. Each text change
 * queries ContactDao, splits the hits into a users section and a groups section, and shows them
 * with a new adapter. That adapter's change listener refreshes the bottom strip of picked members
 * and the count on the button. Create and add requests go to ServerEngine, and their callbacks
 * post messages to a handler, which on success refreshes the local address book and then returns
 * to MainActivity.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.adapter.AddMemberContactsAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.uitls.TextViewUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberSearchActivity extends BaseMSCActivity {
	private EditText etCommSearch;
	private ListView lvSearch;
	private HorizontalListView lvBottomMembers;
	private AddMemberBottomAdapter bottomAdapter;
	private AddMemberContactsAdapter contactsAdapter;
	private TextView tvAddMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_member_search);
		initData();
		initView();
	}

	private void initData() {
	}

	private void initView() {
		etCommSearch = (EditText) findViewById(R.id.et_comm_search);
		lvSearch = (ListView) findViewById(R.id.lv_search);

		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		// The bottom adapter is built over the list DE.getAddedMembers() returns, and changes to
		// the selection below are followed by notifyDataSetChanged on it.
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), DE.getAddedMembers());
		lvBottomMembers.setAdapter(bottomAdapter);

		tvAddMember = (TextView) findViewById(R.id.tv_add_member);
		setBottomBtnText();
		tvAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode string picks the action: createGroup goes back to CreateGroupActivity
				// even with nothing picked, while createChat and addMember need at least one
				// member; any other value makes the tap do nothing.
				if ("createGroup".equals(DE.getAddMemberType())) {
					Intent intent = new Intent(AddMemberSearchActivity.this,
							CreateGroupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果在task中包含要启动要的Activity，那么在该Activity之上的所有Activiey都会退栈，并且该Activity会以onNewIntent的方式启动。
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if ("createChat".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
					} else {
						createGrpAsync();
					}
				} else if ("addMember".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
					} else {
						addGrpMemberAsync();
					}
				}
			}
		});

		etCommSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String word = s.toString();
				try {
					List<Contact> contacts;
					// An empty box skips the query and shows an empty list; otherwise the hits
					// from ContactDao are regrouped by splitGroups.
					if (word.length() == 0) {
						contacts = new ArrayList<Contact>();
					} else {
						contacts = splitGroups(ContactDao.searchUserAndGrp(word));
					}
					// A new adapter is made on each text change; its listener keeps the bottom
					// strip and the button count in step when a row's selection changes.
					contactsAdapter = new AddMemberContactsAdapter(
							AddMemberSearchActivity.this,
							getImageFetcherInstance(AddMemberSearchActivity.this),
							contacts,
							new AddMemberContactsAdapter.OnMemberChangedListener() {
								@Override
								public void onChanged() {
									bottomAdapter.notifyDataSetChanged();
									setBottomBtnText();
								}
							}, false);
					lvSearch.setAdapter(contactsAdapter);
					contactsAdapter.notifyDataSetChanged();
				} catch (SQLException e) {
					// A failed query leaves the previous adapter and its results on screen.
					e.printStackTrace();
				}
			}
		});

		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact bean = (Contact) parent.getItemAtPosition(position);
				// Only rows of type O, which splitGroups places in the groups section, open
				// AddMemberContactMemberActivity with their ID and name.
				if ("O".equals(bean.TYPE)) {
					Intent intent = new Intent();
					intent.putExtra("contactType", bean.ID);
					intent.putExtra("contactTypeName", bean.NAME);
					intent.setClass(AddMemberSearchActivity.this
							.getApplicationContext(),
							AddMemberContactMemberActivity.class);
					startActivity(intent);
				}
			}
		});

		lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes the tapped member from the shared selection, then refreshes the strip,
				// the search rows and the count.
				DE.getAddedMembers().remove(parent.getItemAtPosition(position));
				bottomAdapter.notifyDataSetChanged();
				// 尚未搜索时搜索结果列表还没有适配器
				if (contactsAdapter != null) {
					contactsAdapter.notifyDataSetChanged();
				}
				setBottomBtnText();
			}
		});
	}

	// 将mergeContacts拆分成用户和分组两个组
	private List<Contact> splitGroups(List<Contact> mergeContacts) {
		// 将搜索到的用户、群组分类
		Contact users = new Contact();
		// Builds the output as an optional users header with every non-O hit, then an optional
		// groups header with every O hit, keeping the query's order within each part. Each header
		// is added first and removed again when its loop finds nothing, so an empty query result
		// returns an empty list. Example: hits [u1 user, g1 O, u2 user] give [用户, u1, u2, 群组, g1].
		users.NAME = "用户";
		users.isSplit = true;// 标记为分割线，不显示选择框
		List<Contact> userGrpList = new ArrayList<Contact>();
		userGrpList.add(users);
		boolean hasUsers = false;
		for (Contact userORGrp : mergeContacts) {
			if (!"O".equals(userORGrp.TYPE)) {// 用户
				userGrpList.add(userORGrp);
				hasUsers = true;
			}
		}
		if (!hasUsers) {
			userGrpList.remove(users);
		}
		// 群组
		Contact groups = new Contact();
		groups.NAME = "群组";
		groups.isSplit = true;// 标记为分割线，不显示选择框
		boolean hasGrps = false;
		userGrpList.add(groups);
		for (Contact userGrp : mergeContacts) {
			if ("O".equals(userGrp.TYPE)) {// 组织或群组
				// Chat-type groups get their icons loaded from ContactDao; if that fails the group
				// is still listed, without those images.
				if ("Chat".equals(userGrp.ORG_TYPE)) {
					try {
						userGrp.headImages = ContactDao.getChatIcons(userGrp.ID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				userGrpList.add(userGrp);
				hasGrps = true;
			}
		}
		if (!hasGrps) {
			userGrpList.remove(groups);
		}
		return userGrpList;
	}

	/**
	 * Set by a create/add request so a second tap sends nothing while it runs; a failure clears it.
	 */
	private boolean locked = false;

	/**
	 * 创建多人群组
	 */
	private void createGrpAsync() {
		// The flag is reset only by the two failure messages in the handler; after success the
		// activity finishes instead.
		if (!locked) {// 未锁定
			locked = true;// 上锁
		} else {
			return;
		}

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("groupType", "3");
		// userIds holds the current user followed by the picked members, as built by getUserIds.
		paramMap.put("userIds", getUserIds());

		showProgress();
		ServerEngine.serverCall("createGrp", paramMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String method_code,
					Map<String, Object> returnData, boolean success,
					int error_code, String error_desc,
					Map<String, Object> request_params) {
				// The callback only wraps the outcome in a message; all UI work happens when the
				// handler processes it.
				Message msg = Message.obtain();
				msg.what = success ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
				msg.obj = returnData;
			    handler.sendMessage(msg);
				return true;
			}
		});
	}

	private static final int UPDATA_CONTACTS_ERR = 1010;
	private static final int CREATE_GROUP_OK = 1011;
	private static final int CREATE_GROUP_ERR = 1012;
	private static final int ADD_MEBMER_OK = 1001;
	private static final int ADD_MEBMER_OK_ERR = 1002;

	/**
	 * The handler is created without an explicit Looper, so it runs on the thread that constructs
	 * the activity, and server outcomes are handled there. Success codes start the address-book
	 * refresh, passing the follow-up code that the refresh will send back; failure codes show a
	 * toast and release locked.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			// 创讨论组成功
			case CREATE_GROUP_OK:
				showToast("创建讨论组成功！");
				updataLoackContacts(OK_AFTER_CREATE_CHAT);
				break;
			// 创讨论组失败
			case CREATE_GROUP_ERR:
				ToastManager.getInstance(AddMemberSearchActivity.this
						.getApplicationContext()).showToast("创建讨论组失败。");
				locked = false;
				break;

			// 添加群成功
			case ADD_MEBMER_OK:
				showToast("添加群成员成功！");
				updataLoackContacts(OK_AFTER_ADD_MEMBER);
				break;
			// 添加群失败
			case ADD_MEBMER_OK_ERR:
				ToastManager.getInstance(AddMemberSearchActivity.this
						.getApplicationContext()).showToast("添加群成员失败。");
				locked = false;
				break;

			// Both follow-up codes clear everything above MainActivity, reuse it if it is on top,
			// and close this screen.
			case OK_AFTER_CREATE_CHAT:
				intent = new Intent(AddMemberSearchActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;

			// 添加群成员并更新通讯录后返回主界面
			case OK_AFTER_ADD_MEMBER:
				intent = new Intent(AddMemberSearchActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;

			// 更新通讯录失败
			case UPDATA_CONTACTS_ERR:
				// After a failed refresh the screen stays open and no navigation happens.
				showToast("通讯录更新失败！");
				break;
			}
			return true;
		}
	});

	private static final int OK_AFTER_CREATE_CHAT = 2006;
	private static final int OK_AFTER_ADD_MEMBER = 2007;

	// 获得拼接的提交参数对。
	private String getUserIds() {
		// Joins the current user's ID and each picked member's ID with commas, then drops the
		// trailing comma. Example: user 7 with members 12 and 15 gives 7,12,15; with nothing
		// picked it gives just 7.
		StringBuffer userIds = new StringBuffer();
		userIds.append(DE.getUserId()).append(",");
		for (Contact contact : DE.getAddedMembers()) {
			userIds.append(contact.ID).append(",");
		}
		userIds.deleteCharAt(userIds.length() - 1);
		return userIds.toString();
	}

	/**
	 * 添加成员到群组
	 **/
	private void addGrpMemberAsync() {
		if (!locked) {// 未锁定
			locked = true;// 上锁
		} else {
			return;
		}

		Map<String, Object> paraMap = new HashMap<String, Object>();
		// Unlike createGrp, this request targets the group ID that DE holds for the add-member
		// flow.
		paraMap.put("groupId", DE.getAddMemberGroupId());
		paraMap.put("userIds", getUserIds());

		showProgress();
		ServerEngine.serverCall("addGrpMember", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String methodCode, Map<String, Object> returnData,
					boolean success, int errorCode, String errorDesc,
					Map<String, Object> requestParams) {
				Message msg = Message.obtain();
				msg.what = (success ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR);
				msg.obj = returnData;
				handler.sendMessage(msg);
				return true;
			}
		});
	}

	// 创建讨论组/添加成员成功后更新本地通讯录
	private void updataLoackContacts(final int what) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The stored address-book version is keyed by the real user ID; when none is stored, 0 is
		// sent.
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()
				+ "AddressBookVersion");
		if (addressBookVersion == null) {
			addressBookVersion = "0";
		}
		paraMap.put("AddressBookVersion", addressBookVersion);
		ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
			@SuppressWarnings("unchecked")
			public boolean serverCallback(String methodCode, Map<String, Object> data, boolean success, int errorCode, String errorDesc,
					Map<String, Object> requestParams) {
				Message message = Message.obtain();
				// The what argument is echoed back on success, so one refresh serves both the
				// create and add flows. A failed call, or any exception while reading txl or
				// updating the local database, sends UPDATA_CONTACTS_ERR instead.
				if (success) {
					try {
						Map<String, Object> txl = (Map<String, Object>) data
								.get("txl");
						DE.getDataEngine().updateLocalDBContacts(txl, true,null, null);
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
		}, false);
	}

	/**
	 * 设置底部按钮文字
	 */
	public void setBottomBtnText() {
		// Shows the selection size as 开始(n) and passes 3 and the index of the closing parenthesis
		// to colour the digits. Example: 12 picked gives 开始(12), where index 3 starts the digits
		// and lastIndexOf gives 5.
		String allText = "开始" + "(" + DE.getAddedMembers().size() + ")";
		TextViewUtil.setColorfulText(tvAddMember, allText, Color.YELLOW, 3,
				allText.lastIndexOf(")"));
	}
}
