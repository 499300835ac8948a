/*
 * Searches the local contact database as the user types and, when nothing local matches, offers
 * two buttons that search the server for people or for groups. Each text change goes to
 * getSeacherResult, which queries ContactDao, splits the hits into a user section and a group
 * section with getData, and shows them through SeacherResultAdapter. The isSeacher field records
 * which result set the list shows. The item click listener relies on it to choose which adapter to
 * read and which screen to open. Server requests go through ServerEngine callbacks that post
 * messages to seacherHandler, which swaps adapters and shows toasts.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.FriendAdapter;
import com.meltano.hnu.ui.adapter.OrgTreeAdapter;
import com.meltano.hnu.ui.adapter.SeacherResultAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索页面
 */
public class ContactSearchActivity extends BaseMSCActivity {

	private EditText seacherEdit;// 文本框
	private LinearLayout findUser;// 找人
	private LinearLayout findGroup;// 找群
	private ListView resultList;// 列表
	private TextView topTitleTextView;// 标题栏
	private View returnButton;// 返回
	/**
	 * Both values are sent as strings with every group search, and nothing here changes them, so
	 * each group search asks for page 1 with 10 entries.
	 */
	private int page = 1;
	private int pageSize = 10;
	private TextView findPersonShow;
	private TextView findGroupShow;
	/**
	 * Holds the server's "users" result from queryFriend; the QUERY_OK branch reads this field,
	 * not msg.obj.
	 */
	private List<Map<String, Object>> list;
	private String isSeacher = "";// 搜索方式：local / stranger / group
	private SeacherResultAdapter adapter;
	private FriendAdapter friendAdapter;
	private List<Contact> dataList = null;
	/**
	 * Passed to OrgTreeAdapter by reference; each successful group search refills this same list
	 * in place.
	 */
	private List<Map<String, String>> seacherGroup = new ArrayList<Map<String, String>>();
	private OrgTreeAdapter groupAdapter;
	/**
	 * Message codes for seacherHandler: QUERY_* come from the "findUser" call, GET_CONTACT_INFO_*
	 * from "queryUserInfo", and SEACHER_GROUP_* from "searchGrp".
	 */
	private final int QUERY_FALSE = 1000;
	private final int QUERY_OK = 1001;
	private final int GET_CONTACT_INFO_OK = 1002;
	private final int GET_CONTACT_INFO_ERR = 1003;
	private final int SEACHER_GROUP_OK = 1004;
	private final int SEACHER_GROUP_ERR = 1005;
	private final int SEACHER_GROUP_NULL = 1006;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_seacher);
		initView();
		initData();
	}

	private void initData() {

	}

	private void initView() {
		seacherEdit = (EditText) findViewById(R.id.contact_search_edit);
		seacherEdit.addTextChangedListener(watcher);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		returnButton.setVisibility(View.VISIBLE);// 显示返回键
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);// 左上角显示的标题
		topTitleTextView.setText("通讯录搜索");

		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramAnonymousView) {
				finish();
			}
		});
		findUser = (LinearLayout) findViewById(R.id.find_people);
		findGroup = (LinearLayout) findViewById(R.id.find_group);
		resultList = (ListView) findViewById(R.id.contact_result_seacher);
		findPersonShow = (TextView) findViewById(R.id.findPersonShow);
		findGroupShow = (TextView) findViewById(R.id.findGroupShow);
		dataList = new ArrayList<Contact>();
		dataList.clear();
		// Created once and reused for all local results; getSeacherResult puts it back on the list
		// after every keystroke.
		adapter = new SeacherResultAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
		resultList.setOnItemClickListener(itemClickListener);
		findUser.setOnClickListener(onClickListener);
		findGroup.setOnClickListener(onClickListener);

		// 0.5秒后自动弹出软键盘
		Timer timer = new Timer();
		// Runs on the Timer's background thread after 500 ms; toggleSoftInput flips the keyboard's
		// state rather than forcing it open.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	/**
	 * 找人、找群点击事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each button hides both buttons before its server request, so the results take their
			// place in the list.
			switch (v.getId()) {
			// 找人
				case R.id.find_people:
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
				isSeacher = "stranger";
				// Searches with the edit text as it is now, which is the same text the button
				// label shows.
				queryFriend(seacherEdit.getText().toString());
				break;
				// 找群
				case R.id.find_group:
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
				isSeacher = "group";
				seacherGroup();
				break;

			}

		}
	};

	/** 点击列表 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes whichever adapter the current mode set on resultList:
			// friendAdapter for "stranger", groupAdapter for "group", and adapter for "local".
			if (!"local".equals(isSeacher)) {// 网络搜索
				if ("stranger".equals(isSeacher)) {
					// Friend rows are maps from the server's "users" list; only the userId is
					// used, to fetch full details before the detail screen opens.
					Map<String, Object> Data = (Map<String, Object>) friendAdapter.getItem(position);
					findContactById(Data.get("userId").toString());
				} else {
					Map<String, String> map = (Map<String, String>) groupAdapter.getItem(position);
					Intent intent = new Intent();
					intent.putExtra("groupId", map.get("groupId"));
					intent.putExtra("groupName", map.get("groupName"));
					intent.setClass(ContactSearchActivity.this, StrangeGroupInfoActiviy.class);
					startActivity(intent);
				}
			} else {
				Contact contact = (Contact) adapter.getItem(position);
				// getData puts "O" entries in the group section, and these open a group chat.
				if ("O".equals(contact.TYPE)) {
					Intent intentMess = new Intent();
					// Falls back to the contact ID when no database key is set.
					intentMess.putExtra("record_DB_ID", contact.PK_ID == null ? contact.ID : contact.PK_ID);
					intentMess.putExtra("recordID", contact.ID);
					intentMess.putExtra("messtype", "5");
					intentMess.putExtra("sessionType", "p2g");
					intentMess.setClass(ContactSearchActivity.this, MessageDetailViewActivity.class);
					startActivity(intentMess);
				} else {
					// Tapping your own entry opens MainActivity with personal=info instead of a
					// chat with yourself.
					if (contact.ID.equals(DE.getUserId())) {
						Intent intentMess = new Intent();
						intentMess.putExtra("personal", "info");
						intentMess.setClass(ContactSearchActivity.this, MainActivity.class);
						startActivity(intentMess);
					} else {
						Intent intentMess = new Intent();
						intentMess.putExtra("sessionType", "p2p");
						intentMess.putExtra("messtype", "2");
						intentMess.putExtra("record_DB_ID", contact.PK_ID == null ? contact.ID : contact.PK_ID);
						intentMess.putExtra("recordID", contact.ID);
						intentMess.setClass(ContactSearchActivity.this, MessageDetailViewActivity.class);
						startActivity(intentMess);
					}
				}
			}
		}
	};
	/** 输入框的事件监听 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs the local database query on the UI thread for every change, including
			// deletions.
			getSeacherResult(s.toString());
			// getData never hides the buttons when the text is empty, so this is what removes
			// buttons shown for earlier text. Whitespace-only input is not empty, so the buttons
			// stay up.
			if (StringUtil.isEmpty(s.toString())) {
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/** 搜索handler */
	private Handler seacherHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case QUERY_FALSE:// 请求失败
				ToastManager.getInstance(getApplicationContext()).showToast((String) msg.obj);
				break;
				case QUERY_OK:
				// Builds a new adapter on each success, over the shared list field.
				friendAdapter = new FriendAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
				friendAdapter.setDatalist(list);
				resultList.setAdapter(friendAdapter);
				break;
				case GET_CONTACT_INFO_OK:
				// Only this request leaves its progress dialog open in the callback, so it is
				// closed here on both outcomes.
				closeProgress();
				Bundle bundle = new Bundle();
				// msg.obj is the HashMap copy made in findContactById, which can go into the
				// Bundle as Serializable.
				bundle.putSerializable("map", (Serializable) msg.obj);
				Intent myintent = new Intent(ContactSearchActivity.this, ContactDetailActivity.class);
				myintent.putExtra("flag", "2");
				myintent.putExtra("bundle", bundle);
				startActivity(myintent);
				break;
				case GET_CONTACT_INFO_ERR:
				closeProgress();
				ToastManager.getInstance(getApplicationContext()).showToast((String) msg.obj);
				break;
				case SEACHER_GROUP_OK:
				groupAdapter = new OrgTreeAdapter(getApplicationContext(), getImageFetcherInstance(ContactSearchActivity.this), seacherGroup);
				resultList.setAdapter(groupAdapter);
				break;
				case SEACHER_GROUP_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast("获取数据失败");
				break;
				case SEACHER_GROUP_NULL:
				ToastManager.getInstance(getApplicationContext()).showToast("暂无数据");
				break;
			}
			// Returning true marks the message handled, so the Handler does not pass it on.
			return true;
		}
	});

	/**
	 * 搜索群组
	 */
	@SuppressWarnings("unchecked")
	private void seacherGroup() {
		showProgress();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupType", "1,2");
		map.put("groupName", seacherEdit.getText().toString());
		map.put("pageNo", String.valueOf(page));
		map.put("pageSize", String.valueOf(pageSize));
		ServerEngine.serverCall("searchGrp", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String serviceName, Map<String, Object> retValue, boolean isSuccess, int code,
			String msg, Map<String, Object> requestParams) {
				closeProgress();
				if (isSuccess) {
					List<Map<String, String>> moreList = (List<Map<String, String>>) retValue.get("grps");
					if (!StringUtil.isObjEmpty(moreList)) {
						// Old results are replaced only when the server returns a non-empty list;
						// an empty reply keeps the previous groups and only shows a toast.
						if (seacherGroup.size() != 0) {
							seacherGroup.clear();
						}
						seacherGroup.addAll(moreList);
						seacherHandler.sendEmptyMessage(SEACHER_GROUP_OK);
					} else {
						seacherHandler.sendEmptyMessage(SEACHER_GROUP_NULL);
					}
				} else {
					seacherHandler.sendEmptyMessage(SEACHER_GROUP_ERR);
				}
				return true;
			}
		});
	}

	/** 通过id查询联系人信息 */
	private void findContactById(String id) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("query_user_id", id);
		showProgress();
		ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String serverName, Map<String, Object> retValue, boolean isSuccess, int code,
			String message, Map<String, Object> requestParams) {
				Message mess = Message.obtain();
				if (isSuccess) {
					/* 获取联系人信息 */
					try {
						// If "user" is missing, strinMap is null, putAll throws, and the catch
						// turns that into the error message.
						Map<String, Object> strinMap = (Map<String, Object>) retValue.get("user");
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Copies into a HashMap so the handler can pass it in a Bundle as
						// Serializable.
						map.putAll(strinMap);
						mess.what = GET_CONTACT_INFO_OK;
						mess.obj = map;
					} catch (Exception e) {
						mess.what = GET_CONTACT_INFO_ERR;
						mess.obj = "查询联系人失败";
					}
				} else {// 查询联系人失败
					mess.what = GET_CONTACT_INFO_ERR;
					mess.obj = "查询联系人失败";
				}
				seacherHandler.sendMessage(mess);
				return true;
			}
		}, false);
	}

	/**
	 * 查询通讯录搜索结果
	 * @param keyWord 搜索关键字
	 */
	@SuppressWarnings("unchecked")
	private void queryFriend(String keyWord) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("keyword", keyWord);
		showProgress();
		ServerEngine.serverCall("findUser", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String serverName, Map<String, Object> retValue, boolean isSuccess, int code,
			String message, Map<String, Object> requestParams) {
				closeProgress();
				Message mess = Message.obtain();
				if (isSuccess) {
					try {
						// A value that is not a List throws here and falls into the catch; an
						// empty list is stored in the field but reported as "not found".
						list = (List<Map<String, Object>>) retValue.get("users");
						if (list != null && list.size() != 0) {
							mess.obj = list;
							mess.what = QUERY_OK;
						} else {
							mess.what = QUERY_FALSE;
							mess.obj = "未找到相关联系人!";
						}
					} catch (Exception e) {
						e.printStackTrace();
						mess.obj = "查询联系人数据失败!";
						mess.what = QUERY_FALSE;
					}
				} else {
					mess.obj = "查询联系人数据失败!";
					mess.what = QUERY_FALSE;
				}
				seacherHandler.sendMessage(mess);
				return true;
			}
		}, false);
	}

	/** 查询通讯录搜索结果 */
	private void getSeacherResult(String s) {
		// Button labels follow the text on every change, even while the buttons are hidden.
		findPersonShow.setText("找人：" + s);
		findGroupShow.setText("找群：" + s);
		List<Contact> ccc = null;
		// Blank input skips the database. It leaves ccc null, as a SQLException does, so getData
		// treats both as no match.
		if (!StringUtil.isBlank(s)) {
			try {
				ccc = ContactDao.searchUserAndGrp(s);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dataList = getData(ccc);
		adapter.setDataList(dataList);
		adapter.notifyDataSetChanged();
		// The adapter is set again because a server search may have swapped in friendAdapter or
		// groupAdapter.
		resultList.setAdapter(adapter);
	}

	/** 解析数据 */
	private List<Contact> getData(List<Contact> list) {
		List<Contact> dataList = new ArrayList<Contact>();
		List<Contact> userList = new ArrayList<Contact>();
		List<Contact> groupList = new ArrayList<Contact>();
		// Marker entries with isSplit set, placed before each non-empty section.
		Contact User = new Contact();
		User.isSplit = true;
		User.NAME = "用户";

		Contact group = new Contact();
		group.isSplit = true;
		group.NAME = "群组";

		// Any local hit switches to local mode and hides the server-search buttons.
		if (!StringUtil.isObjEmpty(list)) {
			isSeacher = "local";
			findUser.setVisibility(View.GONE);
			findGroup.setVisibility(View.GONE);
			for (Contact tmpCon : list) {
				if ("O".equals(tmpCon.TYPE)) {// 群组
					if ("Chat".equals(tmpCon.ORG_TYPE)) {// 聊天群组
						try {
							// Only chat-type groups get icons; if the query fails, headImages is
							// left unset and the group is still listed.
							tmpCon.headImages = ContactDao.getChatIcons(tmpCon.ID);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					groupList.add(tmpCon);
				} else {
					userList.add(tmpCon);
				}
			}
		} else {
			// Example: typing "abc" with no local match shows both buttons, labelled "找人：abc" and
			// "找群：abc".
			if (!StringUtil.isEmpty(seacherEdit.getText().toString())) {
				findUser.setVisibility(View.VISIBLE);
				findGroup.setVisibility(View.VISIBLE);
			}
		}

		// Users come before groups, and an empty section gets no header. Example: 2 users and 1
		// group give 5 rows: user header, 2 users, group header, 1 group.
		if (!StringUtil.isObjEmpty(userList)) {
			dataList.add(User);
			dataList.addAll(userList);
		}
		if (!StringUtil.isObjEmpty(groupList)) {
			dataList.add(group);
			dataList.addAll(groupList);
		}
		return dataList;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
