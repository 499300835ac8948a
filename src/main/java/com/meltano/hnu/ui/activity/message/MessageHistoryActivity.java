/*
 * Shows the message history of one public account, whose id arrives in the "publicId" intent
 * extra, in a list with refresh and load-more disabled. getHistoryMessageData calls the
 * "queryAppHisMass" service, turns the "msgs" records into Message objects in the shared list, and
 * posts a result code to mHandler. The handler then refreshes the adapter or shows a toast. The
 * adapter's add button sends a sign-in code as a p2p text message and reloads the history on
 * success. Tapping a p2p or p2g row plays its audio if the message is an audio message.
 */
package com.meltano.hnu.ui.activity.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.adapter.MessageViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;
import com.meltano.hnu.uitls.voice.VoicePlay;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公众号历史消息查看界面
 */
public class MessageHistoryActivity extends  BaseMSCActivity {
	/**
	 * What codes posted to mHandler: the first means list has been refilled, the second carries an
	 * error text in obj.
	 */
	private static final int WHAT_GET_HISTORY_OK = 1000;
	private static final int WHAT_GET_HISTORY_ERR = 1001;
	private PullToRefreshView mPullToRefresLayout;
	private ListView pullLoadListView;
	private MessageViewAdapter adapter;
	/**
	 * Shared by the server callback that fills it, the handler that hands it to the adapter, and
	 * the click listener that indexes it by list position.
	 */
	private List<com.meltano.hnu.uitls.ormLite.Message> list;
	private View backBtn;
	private VoicePlay voicePlay;
	private PublicAccount publicAccount = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_chating_list);
		// mHandler is a field initializer, so it already exists when onCreate passes it to
		// VoicePlay.
		voicePlay = new VoicePlay(null, mHandler, 0);
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		TextView topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		pullLoadListView = (ListView) findViewById(R.id.load_listView);
		findViewById(R.id.message_bottom_operate_layout).setVisibility(
				View.GONE);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.message_center_pull_push_layout);
		mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
		mPullToRefresLayout.setEnablePullTorefresh(false);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 初始化数据
		if (getIntent().getStringExtra("publicId") != null) {
			try {
				publicAccount = PublicAccountDao
						.getPublicAccountById(getIntent().getStringExtra(
								"publicId"));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Both a failed lookup and a caught SQLException leave publicAccount null. The toast
			// is shown, and the return stops the rest of onCreate from running.
			if (publicAccount == null) {
				ToastManager.getInstance(MessageHistoryActivity.this)
						.showToast("公众号信息获取失败！");
				finish();
				return;
			}
		}
		topTitleTextView.setText(publicAccount.appName);
		adapter = new MessageViewAdapter(MessageHistoryActivity.this,
				getImageFetcherInstance(MessageHistoryActivity.this));
		// The adapter receives this session, whose second-person image is the account's headImg,
		// and the account's appId.
		MessageSession session = new MessageSession("sessionId", // 会话ID
				"sessionType", // 会话类型
				DE.getUserId(), // 第一人ID
				"receiveId", // 第一人名称
				"receiveId", // 第二人ID
				publicAccount.headImg, // 第二人头像
				"1", // 未读消息数量
				new Date(), // 最后修改日期
				null);
		pullLoadListView.setDrawSelectorOnTop(true);
		adapter.setMessageSession(session);
		// list is still unset here. It is filled by the server callback and passed to the adapter
		// again by the handler.
		adapter.setDataList(list);
		adapter.setPublicId(publicAccount.appId);
		adapter.setOnAddButtonClickListner(onAddButtonClickListner);
		pullLoadListView.setAdapter(adapter);
		pullLoadListView.setOnItemClickListener(onItemClickAvoidForceListener);
		getHistoryMessageData();
	}

	/**
	 * 根据公众号ID获取历史消息数据
	 */
	private void getHistoryMessageData() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("publicId", publicAccount.appId);
		// Each call replaces the whole list, so after a sign-in the reload shows the updated state
		// instead of appending duplicates.
		ServerEngine.serverCall("queryAppHisMass", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String servicename,
					Map<String, Object> request_return, boolean data_corret,
					int status_code, String status_message,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				if (data_corret) {
					try {
						// Reuses the existing list object when one exists, so the adapter's
						// reference stays valid while the list is refilled.
						if (MessageHistoryActivity.this.list != null) {
							MessageHistoryActivity.this.list.clear();
						} else {
							list = new ArrayList<com.meltano.hnu.uitls.ormLite.Message>();
						}
						// A missing "msgs" key or records of the wrong shape throw here. The catch
						// turns that into the parse-error message, not a crash.
						List<Map<String, Object>> recordsList = (List<Map<String, Object>>) request_return
								.get("msgs");
						for (int i = 0; i < recordsList.size(); i++) {
							Map<String, Object> map = recordsList.get(i);
							Map<String, Object> content = (Map<String, Object>) map
									.get("content");
							// Each record supplies its "content" map, "id" and "update_time" to
							// the Message constructor.
							com.meltano.hnu.uitls.ormLite.Message jsonMsg = new com.meltano.hnu.uitls.ormLite.Message(
									content, map.get("id"), map.get("update_time"));
							list.add(jsonMsg);
						}
						msg.what = WHAT_GET_HISTORY_OK;
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = WHAT_GET_HISTORY_ERR;
						msg.obj = "数据解析错误";
					}
				} else {
					msg.what = WHAT_GET_HISTORY_ERR;
					msg.obj = status_message;
				}
				// Results go through mHandler, which was created with the activity and is bound to
				// the main looper, so adapter updates and toasts run on the UI thread.
				mHandler.sendMessage(msg);
				return true;
			}
		},true);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_GET_HISTORY_OK:
				adapter.setDataList(list);
				adapter.notifyDataSetChanged();
				break;
			case WHAT_GET_HISTORY_ERR:
				ToastManager.getInstance(MessageHistoryActivity.this).showToast(
						msg.obj);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 签收：把签收码发给公众号，成功后重新获取历史消息（显示已签收）
	 */
	private MessageViewAdapter.OnAddButtonClickListner onAddButtonClickListner = new MessageViewAdapter.OnAddButtonClickListner() {
		@Override
		public void onAddButtonClick(String insCode, String msgId) {
			// The sign-in code is sent as the text of a p2p message from the user to the public
			// account, with the current date-time as sendTime.
			Map<String, Object> content = new HashMap<String, Object>();
			content.put("messageType", "p2p");
			content.put("senderId", DE.getUserId());
			content.put("receiverId", publicAccount.appId);
			content.put("mediaType", "text");
			content.put("text", insCode);
			content.put("sendTime", DateUtil.getCurrentDateTime());
			ServerEngine.serverCall("sendMessage", content, new ServerCallback() {
				@Override
				public boolean serverCallback(String servicename, Map<String, Object> request_return,
						boolean data_corret, int status_code, String status_message,
						Map<String, Object> request_params) {
					// On success the history is fetched again. On failure the history error path
					// is reused, so status_message appears as a toast.
					if (data_corret) {
						getHistoryMessageData();
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, WHAT_GET_HISTORY_ERR, status_message));
					}
					return true;
				}
			});
		}
	};

	/**
	 * 列表点击监听
	 */
	private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Only p2p and p2g messages are passed to playVoice, which then checks that the media
			// type is audio.
			String type = list.get(position).getMessageType();
			if ("p2p".equals(type)
					|| "p2g".equals(type)) {
				playVoice(view, list.get(position));
			}

		}
	};

	/**
	 * 此方法用来播放音频文件
	 * 
	 * @param view
	 * @param msg
	 */
	protected void playVoice(View view, com.meltano.hnu.uitls.ormLite.Message msg) {
		// The media type is trimmed before comparison, so " audio " also counts. A null type skips
		// playback.
		if (msg.getMediaType() != null
				&& "audio".equals(msg.getMediaType().trim())) {
			File temp = com.meltano.hnu.uitls.ormLite.Message.getMediaFile("");
			if (temp != null && temp.exists()) {
				voicePlay.startPlay(temp.getAbsolutePath());
			} else {
				// Falls back to the "file" value as a local path. If that file is missing or
				// blank, the whole Message is given to VoicePlay instead of a path.
				String localPath = msg.getValue("file").toString();
				File file = null;
				if (!StringUtil.isBlank(localPath)) {
					file = new File(localPath); // 本地文件地址
				}
				if (file != null && file.exists()) {
					voicePlay.startPlay(localPath);
				} else {
					voicePlay.startPlay(msg);
				}
			}
		}
	}
}
