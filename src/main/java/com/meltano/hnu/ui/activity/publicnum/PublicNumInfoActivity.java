/*
 * Shows the stored details of one public account or external app and lets the user subscribe or
 * unsubscribe, switch message receiving, clear or browse its messages, or open or download the
 * app. onCreate loads the PublicAccount named by the "public_id" extra, fills the views and hands
 * every click to one shared listener. Server requests go through ServerEngine. Their callbacks
 * change and save publicAccount, then post a Message to mHandler, which shows a toast and keeps
 * the checkbox in step. An appId containing "PUB_" is treated as a subscribable account; any other
 * appId is treated as a package name to launch, or to download from its "androidUrl" value.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.message.MessageHistoryActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.fragment.MessageFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.dialog.CustomDialog;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.MessageDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PublicNumInfoActivity extends BaseMSCActivity {
	private TextView app_Name;
	private TextView app_Info;
	private TextView app_version;
	private TextView app_creator;
	private TextView app_time;
	private TextView topTitleTextView;
	private ImageView app_pic_offcial;
	private ImageView app_Pic;
	/**
	 * Set once in onCreate. If the lookup fails, onCreate finishes before any listener is
	 * attached, so the handlers below can dereference it directly. The server callbacks change and
	 * save this same object.
	 */
	private PublicAccount publicAccount = null;
	private CheckBox chekboxMessage;
	private Button publicStatu;
	private View reciverMessage;
	private View checkMessage;
	private View returnButton;
	private View checkMessageHistory;
	private View clearMessage;
	/**
	 * Built only when the account is subscribed. Otherwise the clear-message entry is hidden, so
	 * the buttons that show or cancel this dialog can only be reached when it exists.
	 */
	private CustomDialog clearMsgDialog = null;
	/**
	 * Key for deleting the message session and its messages. It is empty when the "sessionId"
	 * extra is absent.
	 */
	private String sessionId = "";
	/**
	 * userId, userName and value start empty and are filled only by the "singleLogin" callback.
	 * Opening the app before that reply arrives passes empty extras.
	 */
	private String userId = "";

	private String userName = "";
	/**
	 * Names both the field read from the singleLogin reply and the extra handed to the launched
	 * app, so the two always match.
	 */
	private String key = "key";

	private String value = "";

	/**
	 * what codes that the server callbacks post to mHandler.
	 */
	private static final int WHAT_SET_SUBSCRIBE_OK = 1000;
	private static final int WHAT_SET_SUBSCRIBE_ERR = 1001;
	private static final int WHAT_SET_RECEIVE_OK = 1002;
	private static final int WHAT_SET_RECEIVE_ERR = 1003;

	/**
	 * Receives 0 on success and 1 on failure from updateAppHomeStatus. That method only posts here
	 * when the requested status is "1".
	 */
	private Handler addHomeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastManager.getInstance(PublicNumInfoActivity.this).showToast(
						"添加首页成功");
				break;
			case 1:
				ToastManager.getInstance(PublicNumInfoActivity.this).showToast(
						"添加首页失败");
				break;

			default:
				break;
			}
			return true;
		}
	});

	/**
	 * A single listener that dispatches on view id. It serves the title bar, the action button,
	 * the message rows and the clear-message dialog's buttons.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_top_left_layout:
				finish();
				break;
			case R.id.btn_cancel:
				clearMsgDialog.cancel();
				break;
			// Removes the whole session for sessionId and sets MessageFragment.refreshNow so the
			// list reloads. A length of 0 is Toast.LENGTH_SHORT. The dialog closes whether or not
			// the delete threw.
			case R.id.btn_clean:// 清空所有消息
				try {
					MessageSessionDao.deleteMessageSession(sessionId);
					MessageFragment.refreshNow = true;
					Toast.makeText(PublicNumInfoActivity.this, "清空所有消息成功！", 0)
							.show();
				} catch (SQLException e) {
					Toast.makeText(PublicNumInfoActivity.this, "清空所有消息败！", 0)
							.show();
					e.printStackTrace();
				}
				clearMsgDialog.cancel();
				break;
			case R.id.btn_clean_month:
				try {
					// The cutoff comes from DateUtil, and messages of this session older than it
					// are deleted. The week case below follows the same steps.
					String monthage = DateUtil.getDateOneMonthAge();
					MessageDao.deleteMessageByTime(monthage, sessionId);
					MessageFragment.refreshNow = true;
					Toast.makeText(PublicNumInfoActivity.this,
							"清空一个月前消息成功！", 0).show();
				} catch (SQLException e) {
					Toast.makeText(PublicNumInfoActivity.this,
							"清空一个月前消息失败！", 0).show();
					e.printStackTrace();
				}
				clearMsgDialog.cancel();
				break;
			case R.id.btn_clean_week:// 清空一周前消息
				try {
					String weekage = DateUtil.getDateOneWeekAge();
					MessageDao.deleteMessageByTime(weekage, sessionId);
					MessageFragment.refreshNow = true;
					Toast.makeText(PublicNumInfoActivity.this,
							"清空一周前消息成功！", 0).show();
				} catch (SQLException e) {
					Toast.makeText(PublicNumInfoActivity.this,
							"清空一周前消息失败！", 0).show();
					e.printStackTrace();
				}
				clearMsgDialog.cancel();
				break;
			case R.id.clear_message_layout:
				clearMsgDialog.show();
				break;
			case R.id.check_message_history:
				Intent intent=new Intent();
				intent.putExtra("publicId", publicAccount.appId);
				intent.setClass(PublicNumInfoActivity.this, MessageHistoryActivity.class);
				startActivity(intent);
				break;
			case R.id.reciver_message:
				// A checked box means receiving is on, so a tap asks the server for "0" (stop). An
				// unchecked box asks for "1". The box itself changes only after the server reports
				// success, in mHandler.
				reciverMessage(chekboxMessage.isChecked() ? "0" : "1");
				break;
			case R.id.check_message:
				finish();
				break;
			case R.id.see_public:
				// For "PUB_" accounts the button toggles the subscription. For any other appId, an
				// installed package is launched with the login details from singleLogin. Otherwise
				// the "androidUrl" link opens in a viewer, the download is reported via
				// "outAppDown" with no callback, and this screen closes.
				if (publicAccount.appId.contains("PUB_")) {
					getAppUnsubscribe();
				} else {
					Intent start = getPackageManager()
							.getLaunchIntentForPackage(publicAccount.appId);
					if (start != null) {
						start.putExtra("userName", userName);
						start.putExtra("userId", userId);
						start.putExtra(key, value);
						startActivity(start);
					} else {
						String url = publicAccount.getValue("androidUrl")
								.toString();
						Uri uri = Uri.parse(url);
						Intent Urlintent = new Intent(Intent.ACTION_VIEW, uri);
						Urlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Urlintent);
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("appId", publicAccount.appId);
						ServerEngine.serverCall("outAppDown", data, null);
						finish();
					}
				}

				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_public_num);
		// Falls back to "" so that later deletes get a non-null key.
		sessionId = getIntent().getStringExtra("sessionId") == null ? ""
				: getIntent().getStringExtra("sessionId").toString();
		String public_id = getIntent().getStringExtra("public_id");
		try {
			publicAccount = PublicAccountDao.getPublicAccountById(public_id);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		// publicAccount stays null both when the lookup throws and when it returns nothing. The
		// return stops the view setup below from dereferencing it.
		if (publicAccount == null) {
			ToastManager.getInstance(this).showToast("未获取到该应用的相关信息，可能已经停用或者处于调试中！");
			finish();
			return;
		}
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		app_Name = (TextView) findViewById(R.id.app_name);
		app_Info = (TextView) findViewById(R.id.app_info);
		app_Pic = (ImageView) findViewById(R.id.app_pic);
		app_version = (TextView) findViewById(R.id.app_version);
		app_creator = (TextView) findViewById(R.id.app_creator);
		app_time = (TextView) findViewById(R.id.app_time);
		publicStatu = (Button) findViewById(R.id.see_public);
		chekboxMessage = (CheckBox) findViewById(R.id.chkbox_message);
		app_pic_offcial = (ImageView) findViewById(R.id.app_pic_offcial);

		checkMessageHistory = findViewById(R.id.check_message_history);
		checkMessage = findViewById(R.id.check_message);
		reciverMessage = findViewById(R.id.reciver_message);
		clearMessage = findViewById(R.id.clear_message_layout);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		chekboxMessage.setChecked(publicAccount.isReceive());
		// An unsubscribed account has no messages to manage, so the three message rows are hidden
		// and the clear dialog is never built.
		if (!publicAccount.isSubscribeStatus()) {
			checkMessage.setVisibility(View.GONE);
			reciverMessage.setVisibility(View.GONE);
			clearMessage.setVisibility(View.GONE);
		} else {

			View clearMessageView = LayoutInflater.from(this).inflate(
					R.layout.layout_setting_bottom_dialog, null);
			clearMsgDialog = new CustomDialog(this);
			clearMsgDialog.setDialogView(clearMessageView);
			clearMsgDialog.setDialogGravity(Gravity.BOTTOM);
			clearMsgDialog.setDialogLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			TextView tv_title = (TextView) clearMessageView
					.findViewById(R.id.dioalg_title);
			tv_title.setText("请选择需要清除的消息时段");
			// Hides the dialog's image button; the other four buttons are wired to the shared
			// listener.
			clearMessageView.findViewById(R.id.btn_clean_image).setVisibility(
					View.GONE);
			clearMessageView.findViewById(R.id.btn_clean).setOnClickListener(
					onClickAvoidForceListener);
			clearMessageView.findViewById(R.id.btn_cancel).setOnClickListener(
					onClickAvoidForceListener);
			clearMessageView.findViewById(R.id.btn_clean_week)
					.setOnClickListener(onClickAvoidForceListener);
			clearMessageView.findViewById(R.id.btn_clean_month)
					.setOnClickListener(onClickAvoidForceListener);

		}
		topTitleTextView.setText(publicAccount.appName);
		app_Name.setText(publicAccount.appName);
		app_Info.setText(publicAccount.funcDesc);
		// Version and update time are set only when non-blank; otherwise the layout's own text
		// stays.
		if (!StringUtil.isBlank(StringUtil.Object2String(publicAccount
				.getValue("appVersion")))) {
			app_version.setText("当前版本："
					+ StringUtil.Object2String(publicAccount
							.getValue("appVersion")));
		}
		if (!StringUtil.isBlank(StringUtil.Object2String(publicAccount
				.getValue("appVersionTime")))) {
			app_time.setText("更新时间： "
					+ StringUtil.Object2String(publicAccount
							.getValue("appVersionTime")));
		}
		// The publisher row is hidden only when the value is null. An empty string still shows the
		// label.
		if (publicAccount.getValue("publisher") == null) {
			app_creator.setVisibility(View.GONE);
		} else {
			app_creator.setText("发布者："
					+ StringUtil.Object2String(publicAccount
							.getValue("publisher")));
		}
		getImageFetcherInstance(this).loadImage(publicAccount.headImg, app_Pic);
		// "1".equals(...) is true only when the stored value is the String "1". An Integer 1 would
		// leave these badges hidden.
		findViewById(R.id.app_debug_mode).setVisibility(
				"1".equals(publicAccount.getValue("debugMode")) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.app_office_type).setVisibility(
				"1".equals(publicAccount.getValue("isOfficial")) ? View.VISIBLE
						: View.GONE);
		app_pic_offcial.setVisibility("1".equals(publicAccount
				.getValue("isOfficial")) ? View.VISIBLE : View.GONE);
		// Subscribable accounts show "移除" when subscribed and "添加" when not. External apps show
		// "下载" when no launch intent exists and "打开应用" when one does.
		if (publicAccount.appId.contains("PUB_")) {
			publicStatu
					.setText(publicAccount.isSubscribeStatus() ? "移除" : "添加");
			checkMessageHistory.setVisibility(View.VISIBLE);
		} else {
			Intent start = getPackageManager().getLaunchIntentForPackage(
					publicAccount.appId);
			checkMessageHistory.setVisibility(View.GONE);
			publicStatu.setText(start == null ? "下载" : "打开应用");
			Map<String, Object> data = new HashMap<String, Object>();
			// Fetches the user's name, id and the key field for passing to the external app.
			// Nothing in the UI waits for this reply.
			ServerEngine.serverCall("singleLogin", data, new ServerCallback() {
				@Override
				public boolean serverCallback(String name,
						Map<String, Object> data, boolean success, int code,
						String desc, Map<String, Object> request_params) {
					if (success && (data != null)) {
						userName = StringUtil.Object2String(data
								.get("userName"));
						userId = StringUtil.Object2String(data.get("userId"));
						value = StringUtil.Object2String(data.get(key));
					}
					return false;
				}
			});
		}

		// Red when subscribed, blue otherwise. The debug check below may replace this background.
		publicStatu
				.setBackgroundResource(publicAccount.isSubscribeStatus() ? R.drawable.shape_red_btn
						: R.drawable.shape_blue_btn);
		// 调试模式，测试用户是否包含在白名单中
		if ("1".equals(publicAccount.getValue("debugMode"))
				&& !publicAccount.isSubscribeStatus()) {
			// 白名单列表
			String[] whitieName = StringUtil
					.Object2String(publicAccount.getValue("debugUser")).split(
							",");
			// debugUser is split on commas and each part is compared exactly with USER_REALID. For
			// example "u1,u2" with realId "u2" matches, but "u1, u2" yields " u2", which does not.
			// The check runs only for unsubscribed accounts, so a subscribed user can still
			// unsubscribe.
			String realId = DE.getGlobalVar("USER_REALID");
			boolean isInWhimt = false;
			for (int i = 0; i < whitieName.length; i++) {
				if (whitieName[i].equals(realId)) {
					isInWhimt = true;
					break;
				}
			}

			// A user outside the whitelist gets a disabled button with the debugging notice.
			if (!isInWhimt) {
				publicStatu.setEnabled(false);
				publicStatu.setText("应用调试中，不能关注");
				publicStatu.setBackgroundResource(R.drawable.btn_unclickable_bg);
			}
		}
		// Every clickable view goes to the same listener. The clear-message row is wired even when
		// hidden.
		publicStatu.setOnClickListener(onClickAvoidForceListener);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		checkMessage.setOnClickListener(onClickAvoidForceListener);
		publicStatu.setOnClickListener(onClickAvoidForceListener);
		reciverMessage.setOnClickListener(onClickAvoidForceListener);
		checkMessageHistory.setOnClickListener(onClickAvoidForceListener);
		clearMessage.setOnClickListener(onClickAvoidForceListener);
	}

	/**
	 * Asks the server for "unsubscribe" or "subscribe" based on the status before the change. On
	 * success it updates local data first, then flips the flag, saves it, broadcasts refreshes and
	 * leaves this screen. The progress indicator is closed on every reply.
	 */
	protected void getAppUnsubscribe() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		String publicid = publicAccount.appId;
		paraMap.put("userId", DE.getUserId());
		paraMap.put("publicId", publicid);
		showProgress();
		ServerEngine.serverCall(publicAccount.isSubscribeStatus() ? "unsubscribe"
				: "subscribe", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				closeProgress();
				Message msg = Message.obtain();
				// Success needs both the transport flag and a "result" value whose text is "true";
				// anything else takes the failure branch.
				if (success && (data.get("result") != null)
						&& data.get("result").toString().equals("true")) {
					// The toast text is chosen from the old status. A successful unsubscribe
					// therefore reads "取消关注成功".
					msg.obj = publicAccount.isSubscribeStatus() ? "取消关注成功"
							: "关注成功";
					msg.what = WHAT_SET_SUBSCRIBE_OK;
					mHandler.sendMessage(msg);
					// Still the old status. Leaving an account drops its message session, clears
					// its home flag locally and on the server, and saves. Joining turns receiving
					// on.
					if (publicAccount.isSubscribeStatus()) {
						try {
							MessageSessionDao
									.deleteMessageSession(sessionId);
							publicAccount.setIsHome("0");
							updateAppHomeStatus(publicAccount.getAppId(), "0");
							PublicAccountDao.updatePublicAccount(publicAccount);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					} else {
						publicAccount.setIsReceive(true);
					}
					// The flip comes after the branch above so that branch could read the old
					// status. The account is then saved a second time.
					publicAccount.setSubscribeStatus(!publicAccount
							.isSubscribeStatus());

					try {
						PublicAccountDao.updatePublicAccount(publicAccount);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
					sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
					// This now holds the new status: true means the user has just subscribed.
					boolean flag = PublicNumInfoActivity.this.publicAccount
							.isSubscribeStatus();
					if (flag) {
						// A freshly subscribed account with an index page opens that page.
						// Otherwise it opens the account's message conversation. Either way this
						// screen closes.
						if (!StringUtil
								.isBlank(PublicNumInfoActivity.this.publicAccount.indexUrl)) {
							Intent intent = new Intent(
									PublicNumInfoActivity.this,
									WebActivity.class);
							intent.putExtra("url",
									PublicNumInfoActivity.this.publicAccount.indexUrl);
							intent.putExtra("publicId", PublicNumInfoActivity.this.publicAccount.appId);
							PublicNumInfoActivity.this.startActivity(intent);
							finish();
						} else {
							Intent intentMess = new Intent();
							intentMess.putExtra("sessionType", "p2p");
							intentMess.putExtra("messtype", "3");
							intentMess.putExtra("record_DB_ID",
									PublicNumInfoActivity.this.publicAccount.appId);
							intentMess.putExtra("recordID",
									PublicNumInfoActivity.this.publicAccount.appId);
							intentMess.setClass(PublicNumInfoActivity.this,
									MessageDetailViewActivity.class);
							PublicNumInfoActivity.this
									.startActivity(intentMess);
							finish();
						}
					} else {
						// After unsubscribing, MainActivity is started with "app"="refresh". If it
						// is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
						// above it, this screen included.
						Intent intet = new Intent();
						intet.putExtra("app", "refresh");
						intet.setClass(PublicNumInfoActivity.this,
								MainActivity.class);
						intet.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intet);
					}
				} else {
					// On failure nothing local changes; the message reflects the unchanged status.
					msg.what = WHAT_SET_SUBSCRIBE_ERR;
					msg.obj = publicAccount.isSubscribeStatus() ? "取消关注失败！"
							: "关注失败";
					mHandler.sendMessage(msg);
				}

				return true;
			}
		}, false);

	}

	/**
	 * flag is "0" to stop receiving and "1" to receive. On success the local isReceive value is
	 * inverted, not set from flag, so it stays correct only while it matched the checkbox when the
	 * request was sent.
	 */
	protected void reciverMessage(final String flag) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		String publicid = publicAccount.appId;
		paraMap.put("userId", DE.getUserId());
		paraMap.put("publicId", publicid);
		paraMap.put("flag", flag);
		showProgress();
		ServerEngine.serverCall("setMsgReceiveFlag", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc,
							Map<String, Object> request_params) {
						closeProgress();
						Message msg = Message.obtain();
						if (success && (data.get("result") != null)
								&& data.get("result").toString().equals("true")) {
							publicAccount.setIsReceive(!publicAccount
									.isReceive());
							try {
								PublicAccountDao
										.updatePublicAccount(publicAccount);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Both the success and failure toasts are chosen by the requested
							// flag, not by the stored state.
							msg.obj = flag.equals("0") ? "设置取消接收成功"
									: "设置接收成功";
							msg.what = WHAT_SET_RECEIVE_OK;
						} else {
							msg.obj = flag.equals("0") ? "设置取消接收失败"
									: "设置接收失败";
							msg.what = WHAT_SET_RECEIVE_ERR;
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}

	/**
	 * Created while the activity is being constructed, so it posts to the main thread's looper.
	 * That lets callbacks update views through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SET_RECEIVE_OK:
				// Only a successful receive change flips the box, then falls through to the shared
				// toast. Subscription results only show their text.
				chekboxMessage.setChecked(!chekboxMessage.isChecked());
				// falls through to show the toast
			case WHAT_SET_SUBSCRIBE_OK:
			case WHAT_SET_SUBSCRIBE_ERR:
			case WHAT_SET_RECEIVE_ERR:
				ToastManager.getInstance(PublicNumInfoActivity.this).showToast(
						StringUtil.Object2String(msg.obj));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the home-screen flag for one app. The result is reported through addHomeHandler only
	 * when status is "1". With "0", as sent from the unsubscribe path, the reply is ignored.
	 */
	private void updateAppHomeStatus(String appId, final String status) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("user_id", DE.getUserId());
		paraMap.put("appId", appId);
		paraMap.put("isHome", status);
		ServerEngine.serverCall("updateSingleAppHomeStatus", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success,
							int code, String desc,
							Map<String, Object> request_params) {
						// For example, status "1" with success posts 0, giving the "添加首页成功" toast,
						// while a failure posts 1.
						if ("1".equals(status)) {
							if (success) {
								addHomeHandler.sendEmptyMessage(0);
							} else {
								addHomeHandler.sendEmptyMessage(1);
							}
						}
						return true;
					}
				}, false);
	}
}
