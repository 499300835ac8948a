/*
 * Lets the user pick contacts of one category (recent users or a given contact type) from the
 * local database into a selection list held by DE, then acts on that selection. Depending on
 * DE.getAddMemberType(), it opens group creation, asks the server to create a discussion group, or
 * asks it to add members to an existing group. Server callbacks post codes to a Handler; on
 * success it first refreshes the local address book from the server, then returns to MainActivity.
 * The selection list is shared by both adapters, so every change notifies both and redraws the
 * button count, and onResume re-reads it.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.meltano.hnu.ui.views.SideBar;
import com.meltano.hnu.uitls.TextViewUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberContactMemberActivity extends BaseMSCActivity {

	private TextView tvAddMember;
	private HorizontalListView lvBottomMembers;
	private ListView lvMembers;
	private EditText etCommSearch;

	/**
	 * Stays null if the database query in initData throws SQLException.
	 */
	private List<Contact> members;
	/**
	 * The value "recent" selects recent users; any other value is passed to
	 * ContactDao.queryContactsByType as the type.
	 */
	private String contactType;
	private String contactTypeName;

	protected SideBar indexBar;
	private TextView mDialogText;

	private AddMemberContactsAdapter contactsAdapter;
	private AddMemberBottomAdapter bottomAdapter;

	private static final int ADD_MEBMER_OK = 1001;
	private static final int ADD_MEBMER_OK_ERR = 1002;
	private static final int UPDATA_CONTACTS_ERR = 1010;
	private static final int CREATE_GROUP_OK = 1011;
	private static final int CREATE_GROUP_ERR = 1012;

	/**
	 * Posted by updataLoackContacts once the local address book has been refreshed after a
	 * successful create or add, and handled by returning to MainActivity.
	 */
	private static final int OK_AFTER_CREATE_CHAT = 2006;

	private static final int OK_AFTER_ADD_MEMBER = 2007;
	/**
	 * Set when a create or add request starts so repeated taps send nothing; only the two failure
	 * codes clear it.
	 */
	private boolean locked = false;

	/**
	 * Built during activity construction, so it runs on the main thread; server callbacks post
	 * here so that toasts and navigation happen there.
	 */
	private Handler handler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_MEBMER_OK:
				// Navigation waits for the address book refresh, which posts OK_AFTER_ADD_MEMBER;
				// locked stays set meanwhile.
				updataLoackContacts(OK_AFTER_ADD_MEMBER);
				showToast("添加群成员成功！");
				break;
			case ADD_MEBMER_OK_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"添加群成员失败。");
				// Cleared so the user can tap the button again and retry.
				locked = false;
				break;
			case UPDATA_CONTACTS_ERR:
				showToast("通讯录更新失败！");
				break;
			case CREATE_GROUP_OK:
				updataLoackContacts(OK_AFTER_CREATE_CHAT);
				showToast("创建讨论组成功！");
				break;
			case CREATE_GROUP_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"创建讨论组失败。");
				locked = false;
				break;
			case OK_AFTER_CREATE_CHAT: {
				Intent mainIntent = new Intent(
						AddMemberContactMemberActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the
				// front, finishes the activities above it, and delivers the intent to it through
				// onNewIntent.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainIntent);
				finish();
				break;
			}
			case OK_AFTER_ADD_MEMBER: {
				Intent mainIntent = new Intent(
						AddMemberContactMemberActivity.this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainIntent);
				finish();
				break;
			}
			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_addmember_contact_member);
		initData();
		initView();
	}

	private void initData() {

		contactType = getIntent().getStringExtra("contactType");
		contactTypeName = getIntent().getStringExtra("contactTypeName");
		try {
			if ("recent".equals(contactType)) {
				members = ContactDao.queryRecentUsers();
			} else {
				members = ContactDao.queryContactsByType(contactType);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void initView() {

		((TextView) findViewById(R.id.common_title_view))
				.setText(contactTypeName);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		View commonLeftReturnView = WindowTitleUtil
				.getLeftBackLayout(AddMemberContactMemberActivity.this);
		commonLeftReturnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		etCommSearch = (EditText) findViewById(R.id.et_comm_search);
		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		// The bottom strip shows DE.getAddedMembers() directly, so it only needs
		// notifyDataSetChanged when that list changes.
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), DE.getAddedMembers());
		lvBottomMembers.setAdapter(bottomAdapter);

		tvAddMember = (TextView) findViewById(R.id.tv_add_member);

		lvMembers = (ListView) findViewById(R.id.lv_members);
		// The listener keeps the bottom strip and the counter in step when a contact is toggled in
		// the main list.
		contactsAdapter = new AddMemberContactsAdapter(this,
				getImageFetcherInstance(this), members,
				new AddMemberContactsAdapter.OnMemberChangedListener() {
					@Override
					public void onChanged() {
						bottomAdapter.notifyDataSetChanged();
						setBottomBtnText();
					}
				});
		lvMembers.setAdapter(contactsAdapter);
		setBottomBtnText();
		// Has to run after contactsAdapter exists, because it reads the adapter's letter set.
		initIndexBar();

		tvAddMember.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Type "createGroup" moves on without checking for an empty selection; any type
				// other than the three listed does nothing.
				if ("createGroup".equals(DE.getAddMemberType())) {
					Intent intent = new Intent(
							AddMemberContactMemberActivity.this,
							CreateGroupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if ("createChat".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0)
						showToast("请至少选择1个成员！");
					else
						createGrpAsync();
				} else if ("addMember".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0)
						showToast("请至少选择1个成员！");
					else
						addGrpMemberAsync();
				}
			}
		});

		// The search field works as a button that opens the separate search screen.
		etCommSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(AddMemberContactMemberActivity.this,
						AddMemberSearchActivity.class);
				startActivity(intent);
			}
		});

		lvBottomMembers.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes the tapped contact from the shared list; contactsAdapter is notified too
				// so that the contact's row in the main list updates.
				DE.getAddedMembers().remove(parent.getItemAtPosition(position));
				bottomAdapter.notifyDataSetChanged();
				contactsAdapter.notifyDataSetChanged();
				setBottomBtnText();
			}
		});
	}

	/**
	 * Links the side letter bar to the contact list and adds a floating letter view straight to
	 * the window manager; onDestroy has to remove it again.
	 */
	protected void initIndexBar() {
		WindowManager mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setVisibility(View.VISIBLE);
		indexBar.setListView(lvMembers, contactsAdapter.getIncludeAlaphSet());

		mDialogText = (TextView) LayoutInflater
				.from(AddMemberContactMemberActivity.this).inflate(
						R.layout.fragment_main_contact_index_view, null);
		mDialogText.setVisibility(View.INVISIBLE);

		// Not focusable and not touchable, so the overlay never takes input from the activity
		// beneath it.
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, flags,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		indexBar.invalidate();
	}

	private void createGrpAsync() {
		if (!locked) {
			locked = true;
			Map<String, Object> data = new HashMap<String, Object>();
			// The same ID string from getUserIds is used for both create and add requests.
			data.put("groupType", "3");
			data.put("userIds", getUserIds());
			showProgress();
			ServerEngine.serverCall("createGrp", data,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String name,
								Map<String, Object> data, boolean success,
								int code, String desc,
								Map<String, Object> request_params) {
							// data is attached as msg.obj, but the handler only reads msg.what.
							Message msg = Message.obtain();
							msg.what = success ? CREATE_GROUP_OK
									: CREATE_GROUP_ERR;
							msg.obj = data;
							handler.sendMessage(msg);
							return true;
						}
					});
		}
	}

	private void addGrpMemberAsync() {
		if (!locked) {
			locked = true;

			Map<String, Object> data = new HashMap<String, Object>();
			// The target group comes from DE rather than from this activity's intent.
			data.put("groupId", DE.getAddMemberGroupId());
			data.put("userIds", getUserIds());
			showProgress();
			ServerEngine.serverCall("addGrpMember", data,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String name,
								Map<String, Object> data, boolean success,
								int code, String desc,
								Map<String, Object> request_params) {
							Message msg = Message.obtain();
							msg.what = success ? ADD_MEBMER_OK
									: ADD_MEBMER_OK_ERR;
							msg.obj = data;
							handler.sendMessage(msg);
							return true;
						}
					});
		}
	}

	/**
	 * Joins the current user's ID with each selected contact's ID, e.g. user "u1" with "a" and "b"
	 * gives "u1,a,b". Because the current user is always appended first, the buffer is never empty
	 * and deleteCharAt always removes a trailing comma.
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

	/*
	 * 添加成员或创建讨论组后刷新本地通讯录
	 */
	private void updataLoackContacts(final int what) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// 0、从新获取网络通讯录
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()
				+ "AddressBookVersion");
		// With no stored version, "0" is sent as the version.
		if (addressBookVersion == null) {
			addressBookVersion = "0";
		}
		paraMap.put("AddressBookVersion", addressBookVersion);
		ServerEngine.serverCall("refreshAdBook", paraMap,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc,
							Map<String, Object> request_params) {
						Message message = Message.obtain();
						if (success) {
							try {
								// 1、更新本地通讯录
								DE.getDataEngine().updateLocalDBContacts(
										(Map<String, Object>) data
												.get("txl"), true, null,
										null);
								// Posting the caller's code only after the local database is
								// updated means MainActivity opens with the new group data already
								// stored.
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

	@Override
	protected void onResume() {
		super.onResume();
		// Brings the bottom strip and counter up to date with the shared selection on each return
		// to this screen.
		bottomAdapter.notifyDataSetChanged();
		setBottomBtnText();
	}

	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.removeView(mDialogText);
		super.onDestroy();
	}

	public void setBottomBtnText() {
		// The colored range starts at index 3, just past "开始(", and ends at the closing
		// parenthesis. For 12 members the text is "开始(12)", so the range is 3 to 5 and covers the
		// digits "12".
		String text = "开始(" + DE.getAddedMembers().size() + ")";
		TextViewUtil.setColorfulText(tvAddMember, text, Color.YELLOW, 3,
				text.lastIndexOf(")"));
	}
}
