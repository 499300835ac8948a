package com.meltano.hnu.ui.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.constant.Constant;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivity;
import com.meltano.hnu.ui.activity.contact.GroupDetailActivity;
import com.meltano.hnu.ui.activity.contact.GroupInfoActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.ItemMenuApapter;
import com.meltano.hnu.ui.adapter.MessageViewAdapter;
import com.meltano.hnu.ui.adapter.MyPagerAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.fragment.MessageFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.other.BottomPopupView;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageDao;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;
import com.meltano.hnu.uitls.voice.VoicePlay;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天界面：显示一个会话（单聊、群聊、公众号）的消息，发送文字、表情和图片消息。
 * 调用方传入的messtype："1"/"5"群组，"2"联系人，"3"公众号，"4"已有会话（sessionId）。
 */
public class MessageDetailViewActivity extends BaseMSCActivity {
	private static final int WHAT_SEND_OK = 1000;
	private static final int WHAT_SEND_ERR = 1001;
	private static final int WHAT_UPLOAD_OK = 1002;
	private static final int WHAT_UPLOAD_ERR = 1003;
	/** 选择本地图片的请求码 */
	private static final int REQUEST_PICTURE = 3000;
	/** 表情面板每页的个数（3行7列，最后一格为删除） */
	private static final int EMOJI_PAGE_SIZE = 21;
	/** 系统消息会话的类型 */
	private static final String TYPE_CMD = com.meltano.hnu.uitls.ormLite.Message.MESSAGE_TYPE_CMD;

	private String sessionId;
	/** p2p、p2g，系统消息为cmd */
	private String sessionType;
	/** 对方id：联系人id、群组id或公众号id */
	private String oppositeId;
	private String flag;
	private String title = "";
	private String sessionPic = "";
	private String isremind = "1";
	private String publicId;
	private Contact contact;
	private PublicAccount publicAccount;
	private MessageSession messageSession;

	private ListView listView;
	private MessageViewAdapter adapter;
	private List<com.meltano.hnu.uitls.ormLite.Message> list = new ArrayList<com.meltano.hnu.uitls.ormLite.Message>();
	private EditText messageContent;
	private View emojiLayout;
	private Button switchBtn;
	private View personOperate;
	private TabHost publicOperate;
	private BottomPopupView bottomPopupView;
	private VoicePlay voicePlay;
	private List<String> emojiKeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_chating_list);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initSession();
		initView();
		IntentFilter filter = new IntentFilter(DE.getMessageBroadcastName());
		registerReceiver(messageReceiver, filter);
	}

	/**
	 * 根据调用方的参数确定会话id、会话类型与对方，再取标题和头像
	 */
	private void initSession() {
		Intent intent = getIntent();
		String messtype = intent.getStringExtra("messtype");
		flag = intent.getStringExtra("flag");
		String recordDBID = intent.getStringExtra("record_DB_ID");
		String recordID = intent.getStringExtra("recordID");
		if ("4".equals(messtype)) {
			sessionId = StringUtil.Object2String(intent.getStringExtra("sessionId"));
			try {
				messageSession = MessageSessionDao.queryMsgSessionById(sessionId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (sessionId.startsWith("p2p_") || sessionId.startsWith("p2g_")) {
				sessionType = sessionId.substring(0, 3);
				oppositeId = sessionId.substring(4);
			} else {
				sessionType = TYPE_CMD;
				oppositeId = messageSession == null ? "" : StringUtil.Object2String(messageSession.oppositeId);
			}
		} else {
			// "1"、"5"为群组，其余（"2"联系人、"3"公众号）为单聊
			sessionType = ("1".equals(messtype) || "5".equals(messtype)) ? "p2g" : "p2p";
			oppositeId = StringUtil.Object2String(recordID);
			sessionId = sessionType + "_" + oppositeId;
			try {
				messageSession = MessageSessionDao.queryMsgSessionById(sessionId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if ("p2p".equals(sessionType) && oppositeId.startsWith("PUB")) {
			publicId = oppositeId;
			try {
				publicAccount = PublicAccountDao.getPublicAccountById(publicId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (publicAccount != null) {
				title = StringUtil.Object2String(publicAccount.appName);
				sessionPic = StringUtil.Object2String(publicAccount.headImg);
			}
		} else if ("p2p".equals(sessionType) || "p2g".equals(sessionType)) {
			if (recordDBID != null) {
				contact = ContactDao.getContactByPKId(recordDBID);
			}
			if (contact == null) {
				try {
					contact = ContactDao.getContactById(oppositeId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (contact != null) {
				title = StringUtil.Object2String(contact.NAME);
				sessionPic = StringUtil.Object2String(contact.HEAD_IMG);
				// 与会话表一致：关闭提醒的usergrp群组不提醒
				if ("p2g".equals(sessionType) && oppositeId.contains("usergrp")
						&& "0".equals(contact.IS_ACTIVATED)) {
					isremind = "0";
				}
			}
		}
		if (messageSession != null) {
			if (StringUtil.isBlank(title)) {
				title = StringUtil.Object2String(messageSession.title);
			}
			if (StringUtil.isBlank(sessionPic)) {
				sessionPic = StringUtil.Object2String(messageSession.sessionPic);
			}
		}
	}

	private void initView() {
		TextView titleView = (TextView) findViewById(R.id.common_title_view);
		titleView.setText(title);
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(onClickAvoidForceListener);
		if (!TYPE_CMD.equals(sessionType)) {
			View rightLayout = WindowTitleUtil.getRightLayout(this, "详情");
			findViewById(R.id.iv_add).setVisibility(View.GONE);
			rightLayout.setOnClickListener(onClickAvoidForceListener);
		}
		PullToRefreshView pullLayout = (PullToRefreshView) findViewById(R.id.message_center_pull_push_layout);
		pullLayout.setEnablePullTorefresh(false);
		pullLayout.setEnablePullLoadMoreDataStatus(false);
		listView = (ListView) findViewById(R.id.load_listView);
		adapter = new MessageViewAdapter(this, getImageFetcherInstance(this));
		adapter.setMessageSession(getAdapterSession());
		adapter.setPublicId(publicId);
		adapter.setOnAddButtonClickListner(onAddButtonClickListner);
		adapter.setDataList(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		voicePlay = new VoicePlay();

		messageContent = (EditText) findViewById(R.id.message_content);
		emojiLayout = findViewById(R.id.icon_show_viewpager_layout);
		switchBtn = (Button) findViewById(R.id.switch_message_type);
		personOperate = findViewById(R.id.message_operate_for_person);
		publicOperate = (TabHost) findViewById(R.id.message_operate_for_public);
		findViewById(R.id.message_send).setOnClickListener(onClickAvoidForceListener);
		findViewById(R.id.message_pict_send).setOnClickListener(onClickAvoidForceListener);
		findViewById(R.id.emoji_pict_send).setOnClickListener(onInputClickListener);
		switchBtn.setOnClickListener(onInputClickListener);
		messageContent.setOnClickListener(onInputClickListener);
		initEmoji();

		View bottomLayout = findViewById(R.id.message_bottom_operate_layout);
		if (TYPE_CMD.equals(sessionType)) {
			// 系统消息只能查看
			bottomLayout.setVisibility(View.GONE);
		} else if (publicId != null) {
			if (isChatDisabled()) {
				personOperate.setVisibility(View.GONE);
			}
			bottomPopupView = new BottomPopupView(this, publicId, mHandler,
					onPublicViewClick, (ViewGroup) bottomLayout);
		}
	}

	/**
	 * 公众号不允许聊天时只显示菜单
	 */
	private boolean isChatDisabled() {
		return publicAccount != null && "1".equals(publicAccount.disableChat);
	}

	/**
	 * 适配器使用的会话：库中已有则用库中的，否则用本界面的信息临时构造
	 */
	private MessageSession getAdapterSession() {
		if (messageSession != null) {
			return messageSession;
		}
		return new MessageSession(sessionId, sessionType, oppositeId, title, "",
				sessionPic, isremind, new Date(), null);
	}

	/**
	 * 表情面板：每页一个GridView，页码点放在bottomIndex中
	 */
	private void initEmoji() {
		LinkedHashMap<String, String> emoji = Constant.getEmoji();
		emojiKeys = new ArrayList<String>(emoji.keySet());
		List<View> pages = new ArrayList<View>();
		for (int start = 0; start < emojiKeys.size(); start += EMOJI_PAGE_SIZE) {
			int count = Math.min(EMOJI_PAGE_SIZE, emojiKeys.size() - start);
			GridView gridView = new GridView(this);
			gridView.setNumColumns(7);
			gridView.setAdapter(new ItemMenuApapter(this, emoji, start, count));
			gridView.setOnItemClickListener(onEmojiClickListener);
			pages.add(gridView);
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.icon_show_viewpager);
		MyPagerAdapter pagerAdapter = new MyPagerAdapter(this, pages,
				(LinearLayout) findViewById(R.id.bottomIndex));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);
		viewPager.setCurrentItem(0);
		pagerAdapter.initBottomBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MSCApplication.getInstance().currentAcivity = "MessageDetailViewActivity";
		MSCApplication.getInstance().currentSessionId = sessionId;
		refreshMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MSCApplication.getInstance().currentAcivity = "";
		MSCApplication.getInstance().currentSessionId = "";
		voicePlay.stopPlay();
		MessageFragment.refreshNow = true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			emojiLayout.setVisibility(View.GONE);
			return;
		}
		goBack();
	}

	/**
	 * 从通知栏进入时返回主界面
	 */
	private void goBack() {
		if ("Notice".equals(flag)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("flag", "Notice");
			startActivity(intent);
		}
		finish();
	}

	/**
	 * 重新读取会话和消息，清除会话未读数
	 */
	private void refreshMessages() {
		MessageSession session = null;
		try {
			session = MessageSessionDao.queryMsgSessionById(sessionId);
			if (session != null && session.badgeNumber != 0) {
				session.badgeNumber = 0;
				MessageSessionDao.updateMessageSession(session);
				MessageFragment.refreshNow = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (session != null && messageSession == null) {
			// 会话刚建立：换成库中的会话，并清掉旧会话的行视图
			messageSession = session;
			adapter.setMessageSession(messageSession);
			listView.setAdapter(adapter);
		}
		List<com.meltano.hnu.uitls.ormLite.Message> messages = null;
		try {
			messages = MessageDao.queryMessageBySessionId(sessionId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		list.clear();
		if (messages != null) {
			list.addAll(messages);
		}
		Collections.sort(list, new Comparator<com.meltano.hnu.uitls.ormLite.Message>() {
			@Override
			public int compare(com.meltano.hnu.uitls.ormLite.Message lhs,
					com.meltano.hnu.uitls.ormLite.Message rhs) {
				long l = lhs.update_time == null ? 0 : lhs.update_time.getTime();
				long r = rhs.update_time == null ? 0 : rhs.update_time.getTime();
				return l < r ? -1 : (l == r ? 0 : 1);
			}
		});
		adapter.setDataList(list);
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * 首次发消息或打开讨论组设置前建立会话，标题和头像用本界面的信息
	 */
	private void createSessionIfNeed() {
		try {
			if (MessageSessionDao.queryMsgSessionById(sessionId) == null) {
				MessageSessionDao.insertMessageSeesion2DB(sessionId, sessionType,
						oppositeId, title, "", sessionPic, isremind, new Date(), null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送消息：记录为{id, update_time, content}，content即发给服务端的消息内容
	 *
	 * @param mediaType 消息媒体类型
	 * @param text 文本内容，图片为服务端文件地址
	 * @param extra content中附加的字段
	 * @param localInfo 只保存在本地消息中的信息
	 * @param signMsgId 签收消息的id（签收时）
	 */
	private void sendMessage(String mediaType, String text, Map<String, Object> extra,
			Map<String, Object> localInfo, final String signMsgId) {
		createSessionIfNeed();
		String sendTime = DateUtil.getCurrentDateTime();
		String userId = DE.getUserId();
		final String messageId = userId + "_" + oppositeId + "_" + sessionType
				+ Math.random() * Integer.MAX_VALUE;
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("messageType", sessionType);
		content.put("senderId", userId);
		content.put("receiverId", oppositeId);
		if ("p2g".equals(sessionType)) {
			content.put("groupId", oppositeId);
			// 群成员据此显示发送者的名称和头像
			String headImg = StringUtil.Object2String(DE.getGlobalVar("headImg"));
			if (!StringUtil.isBlank(headImg) && !headImg.startsWith("http")) {
				headImg = CloudEngine.getfileHostURL() + headImg;
			}
			content.put("senderName", StringUtil.Object2String(DE.getGlobalVar("userName")));
			content.put("senderHeadImg", headImg);
		}
		content.put("mediaType", mediaType);
		content.put("text", text);
		content.put("sendTime", sendTime);
		if (extra != null) {
			content.putAll(extra);
		}
		HashMap<String, Object> record = new HashMap<String, Object>();
		record.put("id", messageId);
		record.put("update_time", sendTime);
		record.put("content", content);
		DE.sendMediaMessage(record, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				android.os.Message msg = android.os.Message.obtain();
				msg.what = success ? WHAT_SEND_OK : WHAT_SEND_ERR;
				msg.obj = new String[] { messageId, signMsgId, desc };
				mHandler.sendMessage(msg);
				return true;
			}
		});
		// 回调到达前标记为发送中
		Map<String, Object> info = new HashMap<String, Object>();
		if (localInfo != null) {
			info.putAll(localInfo);
		}
		info.put("isSucceed", "wait");
		updateLocalMessage(messageId, info);
		refreshMessages();
	}

	private void updateLocalMessage(String messageId, Map<String, Object> info) {
		com.meltano.hnu.uitls.ormLite.Message message = MessageDao.queryMsgByID(messageId);
		if (message != null) {
			try {
				MessageDao.updataMessageAddOtherInfo(message, info, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendTextMessage() {
		String text = messageContent.getText().toString();
		if (StringUtil.isBlank(text)) {
			ToastManager.getInstance(this).showToast("不能发送空消息");
			return;
		}
		sendMessage(com.meltano.hnu.uitls.ormLite.Message.MEDIATYPE_TEXT, text, null, null, null);
		messageContent.setText("");
	}

	/**
	 * 图片上传成功后发送图片消息，本地保留图片uri以便直接显示
	 */
	private void sendPictureMessage(Map<String, Object> map) {
		String url = StringUtil.Object2String(map.get("url"));
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("url", url);
		Map<String, Object> localInfo = new HashMap<String, Object>();
		localInfo.put("uri", map.get("uri"));
		localInfo.put("file", map.get("file"));
		sendMessage(com.meltano.hnu.uitls.ormLite.Message.MEDIATYPE_PICTURE, url, extra,
				localInfo, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			Uri imageUri = data.getData();
			String orgfilepath = null;
			Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					orgfilepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
			if (orgfilepath == null) {
				orgfilepath = imageUri.getPath();
			}
			String filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1)
					.toUpperCase();
			String newFilename = "pic_" + DE.getUserId()
					+ (Math.random() * Integer.MAX_VALUE) + "." + filetype;
			Map<String, Object> map = new HashMap<String, Object>();
			// 判断是否需要对图片进行压缩
			if (data.getStringExtra("needResize") != null) {
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath, 300, 300);
				try {
					File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
					if (!filedir.exists()) {
						filedir.mkdirs();
					}
					File file = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress("PNG".equals(filetype) ? CompressFormat.PNG
							: CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.getInstance(this).showToast("发送失败，图片太大！");
					return;
				}
				map.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
			} else {
				map.put("file", orgfilepath);
			}
			map.put("uri", imageUri.toString());
			map.put("filename", newFilename);
			showProgress();
			CloudEngine.writeFile(map.get("file").toString(), "MESSAGE/" + newFilename, map,
					cloudCallback);
		}
	}

	/**
	 * 图片上传回调（在工作线程中）
	 */
	private CloudCallback cloudCallback = new CloudCallback() {
		@Override
		public boolean cloudCallback(String request_tag, Object request_object,
				String request_result, boolean request_success, int request_id,
				String upload_file) {
			android.os.Message msg = android.os.Message.obtain();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) request_object;
			map.put("url", request_result);
			msg.what = request_success ? WHAT_UPLOAD_OK : WHAT_UPLOAD_ERR;
			msg.obj = map;
			mHandler.sendMessage(msg);
			return true;
		}
	};

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_SEND_OK:
			case WHAT_SEND_ERR: {
				String[] ids = (String[]) msg.obj;
				boolean ok = msg.what == WHAT_SEND_OK;
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("isSucceed", ok ? "true" : "false");
				updateLocalMessage(ids[0], info);
				if (ok && ids[1] != null) {
					// 签收回复发送成功，签收消息标记为已签收
					Map<String, Object> sign = new HashMap<String, Object>();
					sign.put("signState", "1");
					updateLocalMessage(ids[1], sign);
				}
				if (!ok) {
					ToastManager.getInstance(MessageDetailViewActivity.this).showToast(
							StringUtil.isBlank(ids[2]) ? "消息发送失败" : ids[2]);
				}
				refreshMessages();
				break;
			}
			case WHAT_UPLOAD_OK:
				closeProgress();
				sendPictureMessage((Map<String, Object>) msg.obj);
				break;
			case WHAT_UPLOAD_ERR:
				closeProgress();
				ToastManager.getInstance(MessageDetailViewActivity.this).showToast("图片上传失败");
				break;
			case BottomPopupView.WHAT_PUBLIC_INIT:
				if (msg.arg1 == -1) {
					// 没有菜单
					switchBtn.setVisibility(View.GONE);
					publicOperate.setVisibility(View.GONE);
					if (isChatDisabled()) {
						findViewById(R.id.message_bottom_operate_layout).setVisibility(View.GONE);
					} else {
						personOperate.setVisibility(View.VISIBLE);
					}
				} else {
					publicOperate.clearAllTabs();
					bottomPopupView.createBottomView();
					// 首次得到菜单时显示菜单；可聊天的公众号可在菜单与输入框之间切换
					if (switchBtn.getVisibility() != View.VISIBLE
							&& publicOperate.getVisibility() != View.VISIBLE) {
						publicOperate.setVisibility(View.VISIBLE);
						if (!isChatDisabled()) {
							hideSoftInput();
							emojiLayout.setVisibility(View.GONE);
							personOperate.setVisibility(View.GONE);
							switchBtn.setVisibility(View.VISIBLE);
							switchBtn.setText(R.string.chat_switch_input);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 收到消息广播：本会话的消息或会话变更（sessionId为"-1"）时刷新
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("sessionId");
			if (sessionId.equals(id) || "-1".equals(id)) {
				refreshMessages();
			}
		}
	};

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_top_left_layout:
				goBack();
				break;
			case R.id.lin_common_right_function:
				openDetail();
				break;
			case R.id.message_send:
				sendTextMessage();
				break;
			case R.id.message_pict_send:
				Intent intent = new Intent(MessageDetailViewActivity.this, DevicePhotoActivity.class);
				startActivityForResult(intent, REQUEST_PICTURE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 输入区的切换（表情面板、输入框、公众号菜单），不做重复点击过滤
	 */
	private View.OnClickListener onInputClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.emoji_pict_send:
				if (emojiLayout.getVisibility() == View.VISIBLE) {
					emojiLayout.setVisibility(View.GONE);
				} else {
					hideSoftInput();
					emojiLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.message_content:
				emojiLayout.setVisibility(View.GONE);
				break;
			case R.id.switch_message_type:
				if (personOperate.getVisibility() == View.VISIBLE) {
					hideSoftInput();
					emojiLayout.setVisibility(View.GONE);
					personOperate.setVisibility(View.GONE);
					publicOperate.setVisibility(View.VISIBLE);
					switchBtn.setText(R.string.chat_switch_input);
				} else {
					publicOperate.setVisibility(View.GONE);
					personOperate.setVisibility(View.VISIBLE);
					switchBtn.setText(R.string.chat_switch_menu);
				}
				break;
			default:
				break;
			}
		}
	};

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageContent.getWindowToken(), 0);
	}

	/**
	 * 标题栏右侧：联系人、群组或公众号的资料
	 */
	private void openDetail() {
		Intent intent = new Intent();
		if (publicId != null) {
			intent.setClass(this, PublicNumInfoActivity.class);
			intent.putExtra("public_id", publicId);
			intent.putExtra("sessionId", sessionId);
		} else if ("p2g".equals(sessionType)) {
			if (contact != null && "Chat".equals(contact.ORG_TYPE)) {
				// 讨论组：其设置界面要读写本会话
				createSessionIfNeed();
				intent.setClass(this, GroupDetailActivity.class);
				intent.putExtra("groupid", oppositeId);
			} else {
				intent.setClass(this, GroupInfoActivity.class);
				intent.putExtra("groupId", oppositeId);
			}
		} else {
			intent.setClass(this, ContactDetailActivity.class);
			intent.putExtra("flag", "1");
			intent.putExtra("id", contact != null && contact.PK_ID != null ? contact.PK_ID : oppositeId);
		}
		startActivity(intent);
	}

	/**
	 * 点击消息：语音消息播放
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			com.meltano.hnu.uitls.ormLite.Message msg = list.get(position);
			if (com.meltano.hnu.uitls.ormLite.Message.MEDIATYPE_AUDIO.equals(
					StringUtil.Object2String(msg.getMediaType()).trim())) {
				String localPath = StringUtil.Object2String(msg.getValue("file"));
				if (!StringUtil.isBlank(localPath) && new File(localPath).exists()) {
					voicePlay.startPlay(localPath);
				} else {
					voicePlay.startPlay(msg);
				}
			}
		}
	};

	/**
	 * 表情：删除键删掉光标前的一个表情或字符，其他插入表情
	 */
	private AdapterView.OnItemClickListener onEmojiClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ItemMenuApapter menuAdapter = (ItemMenuApapter) parent.getAdapter();
			String key = emojiKeys.get(menuAdapter.getStartIndex() + position);
			String name = Constant.getEmoji().get(key);
			Editable text = messageContent.getText();
			int cursor = messageContent.getSelectionStart();
			if (cursor < 0) {
				cursor = text.length();
			}
			if ("emo_delete".equals(name)) {
				if (cursor == 0) {
					return;
				}
				String before = text.toString().substring(0, cursor);
				int start = before.lastIndexOf("${");
				if (before.endsWith("}") && start != -1
						&& Constant.getEmoji().containsKey(before.substring(start))) {
					text.delete(start, cursor);
				} else {
					text.delete(cursor - 1, cursor);
				}
				return;
			}
			SpannableString spannable = new SpannableString(key);
			int imageId = getResources().getIdentifier(getPackageName() + ":drawable/" + name,
					null, null);
			if (imageId != 0) {
				Drawable drawable = getResources().getDrawable(imageId);
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.7),
						(int) (drawable.getIntrinsicHeight() * 0.7));
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0,
						key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			text.insert(cursor, spannable);
		}
	};

	/**
	 * 公众号菜单：view类型打开网页，其他类型把菜单名发给公众号（附带菜单key）
	 */
	private BottomPopupView.OnPublicViewClick onPublicViewClick = new BottomPopupView.OnPublicViewClick() {
		@Override
		public void onPublicClick(Map<String, Object> map) {
			String type = StringUtil.Object2String(map.get("type"));
			if ("view".equals(type)) {
				Intent intent = new Intent(MessageDetailViewActivity.this, WebActivity.class);
				intent.putExtra("url", StringUtil.Object2String(map.get("url")));
				intent.putExtra("publicId", publicId);
				startActivity(intent);
			} else {
				Map<String, Object> extra = new HashMap<String, Object>();
				extra.put("key", StringUtil.Object2String(map.get("key")));
				sendMessage(com.meltano.hnu.uitls.ormLite.Message.MEDIATYPE_TEXT,
						StringUtil.Object2String(map.get("name")), extra, null, null);
			}
		}
	};

	/**
	 * 签收：把签收码发给公众号，成功后标记该消息已签收
	 */
	private MessageViewAdapter.OnAddButtonClickListner onAddButtonClickListner = new MessageViewAdapter.OnAddButtonClickListner() {
		@Override
		public void onAddButtonClick(String insCode, String msgId) {
			sendMessage(com.meltano.hnu.uitls.ormLite.Message.MEDIATYPE_TEXT, insCode, null,
					null, msgId);
		}
	};
}
