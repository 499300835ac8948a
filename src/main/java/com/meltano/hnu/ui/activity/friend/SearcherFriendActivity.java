/*
 * Lets the user search for people by keyword, list the matches and open a verification page for
 * one of them. A search sends "findUser", and its callback posts either QUERY_OK with the user
 * list or QUERY_FALSE with a message to mHandler. The handler then swaps the list into the adapter
 * or shows a toast. Tapping a row fetches that user's profile with "queryUserInfo" and, on
 * success, starts VertifyFriendActivity with flag "2", the user id and the profile in a Bundle.
 */
package com.meltano.hnu.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.adapter.FriendAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearcherFriendActivity extends BaseMSCActivity {
	private static final int GET_CONTACT_INFO_OK = 1000;
	private static final int GET_CONTACT_INFO_ERR = 1001;
	private static final int QUERY_FALSE = 1002;
	private static final int QUERY_OK = 1003;

	private EditText editableInfoBar;
	private View faceTofaceBtn;
	private View searchBtn;
	private FriendAdapter friendAdapter;
	private ListView listview;
	/**
	 * Current search results; null until the first successful search. The row click listener reads
	 * from it by position.
	 */
	private List<Map<String, Object>> list;
	/**
	 * userId of the last tapped row, sent as the "id" extra when the profile page opens.
	 */
	private String id = "";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every code, so success and failure both end the progress shown by a
			// request.
			closeProgress();
			switch (msg.what) {
			case GET_CONTACT_INFO_OK:
				Bundle bundle = new Bundle();
				bundle.putSerializable("map",
						(Serializable) msg.obj);
				Intent intent1 = new Intent(SearcherFriendActivity.this,
						VertifyFriendActivity.class);
				intent1.putExtra("flag", "2");
				intent1.putExtra("id", id);
				intent1.putExtra("bundle", bundle);
				startActivity(intent1);
				break;
			case GET_CONTACT_INFO_ERR:
			case QUERY_FALSE:
				// The error text sits in obj for both failure codes.
				ToastManager.getInstance(SearcherFriendActivity.this)
						.showToast(msg.obj); 
				break;
			case QUERY_OK:
				list = (List<Map<String, Object>>) msg.obj;
				friendAdapter.setDatalist(list);
				friendAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		setContentView(R.layout.activity_add_friend);
		editableInfoBar = (EditText) findViewById(R.id.friend_search);
		listview = (ListView) findViewById(R.id.listview_friend);
		friendAdapter = new FriendAdapter(this, getImageFetcherInstance(this));
		listview.setAdapter(friendAdapter);
		// list is still null here; rows only arrive through QUERY_OK.
		friendAdapter.setDatalist(list);
		((TextView) findViewById(R.id.common_title_view)).setText("添加好友");

		View backBtn = WindowTitleUtil.getLeftBackLayout(this);// 返回按钮
		faceTofaceBtn = findViewById(R.id.face_to_face_addfriend);
		searchBtn = findViewById(R.id.search_frinded);

		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.VISIBLE);

		faceTofaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearcherFriendActivity.this,
						FaceAddFriendActivity.class);
				startActivity(intent);
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryFriend(editableInfoBar.getText().toString());
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearcherFriendActivity.this.finish();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes list, which holds the same results most recently handed to
				// the adapter.
				findContactById(list.get(arg2).get("userId").toString());
				id = list.get(arg2).get("userId").toString();
			}
		});
		editableInfoBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL covers Enter from a hardware keyboard, so both Enter and the search key
				// start the query; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL) {
					queryFriend(editableInfoBar.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	protected void queryFriend(String query) {
		// An empty query sends no request and only shows a prompt.
		if (query == null || query.length() <= 0) {
			ToastManager.getInstance(this).showToast("请输入学工号或者姓名！");
		} else {
			// 发起查询联系人请求
			Map<String, Object> paraMap = new HashMap<String, Object>();
			paraMap.put("keyword", query);
			showProgress();
			ServerEngine.serverCall("findUser", paraMap,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String name,
								Map<String, Object> data, boolean success,
								int code, String desc, 
								Map<String, Object> request_params) {
							closeProgress();
							Message msg = Message.obtain();
							if (success) {
								try {
									// list is replaced only by QUERY_OK, together with the adapter.
									// An empty result keeps the previous rows and their data.
									List<Map<String, Object>> users = (List<Map<String, Object>>) data
											.get("users");

									// A null or empty users entry is reported as not found rather
									// than as a failure.
									if (users == null || users.size() == 0) {
										msg.what = QUERY_FALSE;
										msg.obj = "未找到相关联系人!";
									} else {
										msg.obj = users;
										msg.what = QUERY_OK;
									}
								} catch (Exception e) {
									e.printStackTrace();
									msg.obj = "查询联系人数据失败!";
									msg.what = QUERY_FALSE;
								}
							} else {
								msg.obj = "查询联系人数据失败!";
								msg.what = QUERY_FALSE;
							}
							mHandler.sendMessage(msg);
							return true;
						}
					}, false);
		}
	}

	private void findContactById(String userId) {
		// 发起查询联系人请求
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("query_user_id", userId);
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
								Map<String, Object> strinMap = (Map<String, Object>) data
										.get("user");
								// Copied into a HashMap so the handler can put it in a Bundle as a
								// Serializable.
								Map<String, Object> map = new HashMap<String, Object>();
								map.putAll(strinMap);
								msg.what = GET_CONTACT_INFO_OK;
								msg.obj = map;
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

}
