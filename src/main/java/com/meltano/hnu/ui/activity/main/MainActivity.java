package com.meltano.hnu.ui.activity.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.ITaskCallback;
import com.meltano.hnu.R;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.constant.BroadCastConstant;
import com.meltano.hnu.constant.Constant;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.login.SplashActivity;
import com.meltano.hnu.ui.activity.login.TouristActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.publicnum.HomeAppSortActivity;
import com.meltano.hnu.ui.activity.setting.PersonalWorkState;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.extend.GridViewPager;
import com.meltano.hnu.ui.fragment.ContactsFragment;
import com.meltano.hnu.ui.fragment.MessageFragment;
import com.meltano.hnu.ui.fragment.SettingFragment;
import com.meltano.hnu.ui.fragment.WorkFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.hnu.uitls.HnuSSOUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.notice.NotificationUtils;
import com.meltano.hnu.uitls.ormLite.DatabaseHelper;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录后的主界面：首页、信息、通讯录、应用、我 五个tab。
 * 首页直接是本界面的布局，其余四个tab是Fragment，都放在realtabcontent中，切换时显示/隐藏。
 * 同时负责启动消息推送服务，并接收各界面发出的刷新广播。
 */
public class MainActivity extends BaseMSCActivity {

	private static final String TAB_HOME = "0";
	private static final String TAB_MESSAGE = "1";
	private static final String TAB_CONTACT = "2";
	private static final String TAB_WORK = "3";
	private static final String TAB_SETTING = "4";
	private static final String[] FRAGMENT_TAGS = { TAB_MESSAGE, TAB_CONTACT,
			TAB_WORK, TAB_SETTING };

	private TabHost tabHost;
	/**
	 * 信息tab上的未读数
	 */
	private TextView tvBadgeNumber;
	/**
	 * 首页
	 */
	private View homeView;
	private GridViewPager gridViewPager;
	private LinearLayout appBottomIndex;
	private TextView tvMyName;
	private TextView tvMyWorkstate;

	/**
	 * 消息推送服务
	 */
	private IRemoteService remoteService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initHome();
		initTabhost();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DE.getMessageBroadcastName());
		intentFilter.addAction(Constant.CONTACT_CHANGE_BROADCAST);
		intentFilter.addAction(BroadCastConstant.HOME_APP_REFRESH_BROADCAST);
		intentFilter.addAction(BroadCastConstant.APP_REFRESH_BROADCAST);
		intentFilter.addAction("android.refreshtoheadimg.home");
		intentFilter.addAction(Constant.OTHER_CHANGE_BROADCAST);
		intentFilter.addAction(BroadCastConstant.CHNAGE_HOME_WORK_STATUS_BROADCASE);
		intentFilter.addAction(BroadCastConstant.CHANGE_APP_TAG_BROADCAST);
		// Only senders holding the app's own signature permission reach it, so no other app can log the user out.
		registerReceiver(mainBroadcastReceiver, intentFilter, "com.meltano.hnu.permission.BROADCAST", null);

		// 登录后需要消息推送，AlarmReceive在"ABANDON"状态下不再唤醒服务
		DE.setMqttSettingState(MessageService.SETTING_STATE_NEED);
		bindService(new Intent(this, MessageService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		computeMessageBadgeNum();
		dealIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// 建群、加成员等流程都回到这里结束，清空选人界面共用的已选成员
		DE.getAddedMembers().clear();
		dealIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在会话界面读过的消息会清掉会话的未读数
		computeMessageBadgeNum();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mainBroadcastReceiver);
		if (remoteService != null) {
			try {
				remoteService.unregisterCallback(taskCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getTabFragment(tabHost.getCurrentTabTag());
		if (fragment != null && ((BaseMSCFragment) fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * 处理其他界面带来的参数
	 */
	private void dealIntent(Intent intent) {
		// 个人信息修改后刷新"我"
		if ("ok".equals(intent.getStringExtra("refresh"))) {
			refreshHomeWorkState();
			SettingFragment settingFragment = (SettingFragment) getTabFragment(TAB_SETTING);
			if (settingFragment != null) {
				settingFragment.refresh();
			}
		}
		// 在通讯录中点了自己，显示"我"
		if ("info".equals(intent.getStringExtra("personal"))) {
			tabHost.setCurrentTabByTag(TAB_SETTING);
		}
		// 关注了应用
		if ("refresh".equals(intent.getStringExtra("app"))) {
			refreshWorkList();
		}
		// 点击通知栏进入
		if ("Notice".equals(intent.getStringExtra("flag"))) {
			tabHost.setCurrentTabByTag(TAB_MESSAGE);
			String sessionId = intent.getStringExtra("sessionId");
			MessageSession session = null;
			if (!StringUtil.isBlank(sessionId)) {
				try {
					session = MessageSessionDao.queryMsgSessionById(sessionId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// 本地有该会话时直接打开会话（如群消息的通知）
			if (session != null) {
				Intent intentMess = new Intent();
				intentMess.putExtra("flag", "Notice");
				intentMess.putExtra("messtype", "4");
				intentMess.putExtra("sessionId", session.sess_id);
				intentMess.setClass(this, MessageDetailViewActivity.class);
				startActivity(intentMess);
			}
		}
	}

	/**
	 * 计算所有会话的未读数，显示在信息tab上
	 */
	public void computeMessageBadgeNum() {
		int badgeNum = 0;
		try {
			List<MessageSession> sessions = MessageSessionDao.getAllMessageSession();
			for (MessageSession session : sessions) {
				badgeNum += session.badgeNumber;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (badgeNum > 0) {
			tvBadgeNumber.setText(String.valueOf(badgeNum));
			tvBadgeNumber.setVisibility(View.VISIBLE);
		} else {
			tvBadgeNumber.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化底部tab键，与游客模式相同的五个tab
	 */
	private void initTabhost() {
		DummyTabFactory dummyTabFactory = new DummyTabFactory(this);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		View vhome = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		((TextView) vhome.findViewById(R.id.detail_tab_tv)).setText("首页");
		((ImageView) vhome.findViewById(R.id.img_icon))
				.setBackgroundResource(R.drawable.tab_home_selector);

		View vmess = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab_badge, null);
		((TextView) vmess.findViewById(R.id.detail_tab_tv)).setText("信息");
		((ImageView) vmess.findViewById(R.id.img_icon))
				.setBackgroundResource(R.drawable.tab_mess_selector);
		tvBadgeNumber = (TextView) vmess.findViewById(R.id.tv_badge_number);

		View vcontact = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		((TextView) vcontact.findViewById(R.id.detail_tab_tv)).setText("通讯录");
		((ImageView) vcontact.findViewById(R.id.img_icon))
				.setBackgroundResource(R.drawable.tab_txl_selector);

		View vwork = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		((TextView) vwork.findViewById(R.id.detail_tab_tv)).setText("应用");
		((ImageView) vwork.findViewById(R.id.img_icon))
				.setBackgroundResource(R.drawable.tab_bangong_selector);

		View vsetting = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		((TextView) vsetting.findViewById(R.id.detail_tab_tv)).setText("我");
		((ImageView) vsetting.findViewById(R.id.img_icon))
				.setBackgroundResource(R.drawable.tab_set_selector);

		tabHost.addTab(tabHost.newTabSpec(TAB_HOME).setIndicator(vhome)
				.setContent(dummyTabFactory));
		tabHost.addTab(tabHost.newTabSpec(TAB_MESSAGE).setIndicator(vmess)
				.setContent(dummyTabFactory));
		tabHost.addTab(tabHost.newTabSpec(TAB_CONTACT).setIndicator(vcontact)
				.setContent(dummyTabFactory));
		tabHost.addTab(tabHost.newTabSpec(TAB_WORK).setIndicator(vwork)
				.setContent(dummyTabFactory));
		tabHost.addTab(tabHost.newTabSpec(TAB_SETTING).setIndicator(vsetting)
				.setContent(dummyTabFactory));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
		showTab(tabHost.getCurrentTabTag());
	}

	/**
	 * 显示tab对应的内容：首页显示本界面的首页布局，其他tab第一次显示时创建Fragment，之后只显示/隐藏
	 */
	private void showTab(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (String fragmentTag : FRAGMENT_TAGS) {
			Fragment fragment = fm.findFragmentByTag(fragmentTag);
			if (fragment != null && !fragmentTag.equals(tag)) {
				ft.hide(fragment);
			}
		}
		if (TAB_HOME.equals(tag)) {
			homeView.setVisibility(View.VISIBLE);
		} else {
			homeView.setVisibility(View.GONE);
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment == null) {
				ft.add(R.id.realtabcontent, createTabFragment(tag), tag);
			} else {
				ft.show(fragment);
			}
		}
		ft.commit();
		fm.executePendingTransactions();
	}

	private Fragment createTabFragment(String tag) {
		if (TAB_MESSAGE.equals(tag)) {
			return new MessageFragment();
		} else if (TAB_CONTACT.equals(tag)) {
			return new ContactsFragment();
		} else if (TAB_WORK.equals(tag)) {
			return new WorkFragment();
		}
		return new SettingFragment();
	}

	/**
	 * 已创建的tab页，没打开过的tab为null
	 */
	private Fragment getTabFragment(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void refreshWorkList() {
		WorkFragment workFragment = (WorkFragment) getTabFragment(TAB_WORK);
		if (workFragment != null) {
			workFragment.refreshList();
		}
	}

	/**
	 * 初始化首页：工作状态和首页应用
	 */
	private void initHome() {
		homeView = findViewById(R.id.homeApplication);
		homeView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
		((TextView) homeView.findViewById(R.id.common_title_view)).setText("首页");
		tvMyName = (TextView) homeView.findViewById(R.id.tv_my_name);
		tvMyWorkstate = (TextView) homeView.findViewById(R.id.tv_my_workstate);
		homeView.findViewById(R.id.rel_workstate_information).setOnClickListener(
				new OnClickAvoidForceListener() {
					@Override
					public void onClickAvoidForce(View v) {
						Intent intent = new Intent(MainActivity.this, PersonalWorkState.class);
						startActivity(intent);
					}
				});
		gridViewPager = (GridViewPager) homeView.findViewById(R.id.grid_vp_app);
		appBottomIndex = (LinearLayout) homeView.findViewById(R.id.AppbottomIndex);
		refreshHomeWorkState();
		refreshHomeApps();
	}

	private void refreshHomeWorkState() {
		tvMyName.setText(DE.getGlobalVar("userName") == null ? "" : DE
				.getGlobalVar("userName"));
		tvMyWorkstate.setText("工作状态："
				+ (DE.getGlobalVar("workstate") == null ? "" : DE
						.getGlobalVar("workstate")));
	}

	/**
	 * 首页应用（已设为首页的应用）
	 */
	private void refreshHomeApps() {
		List<PublicAccount> apps;
		try {
			apps = PublicAccountDao.getHomePublicAccount();
		} catch (SQLException e) {
			e.printStackTrace();
			apps = new ArrayList<PublicAccount>();
		}
		appBottomIndex.removeAllViews();
		gridViewPager.setApps(apps, appBottomIndex, onHomeAppClickListener,
				onHomeAppLongClickListener);
	}

	/**
	 * 首页应用点击：有首页地址的应用打开网页，其他进入应用的消息界面
	 */
	private OnItemClickAvoidForceListener onHomeAppClickListener = new OnItemClickAvoidForceListener() {

		@Override
		public void onItemClickAvoidForce(AdapterView<?> parent, View view,
				int position, long id) {
			PublicAccount publicAccount = (PublicAccount) parent
					.getItemAtPosition(position);
			if ("3".equals(publicAccount.type)
					&& !StringUtil.isBlank(publicAccount.indexUrl)) {
				Intent intent = new Intent(MainActivity.this, WebActivity.class);
				intent.putExtra("url", HnuSSOUtil.encodeURL(publicAccount.indexUrl));
				startActivity(intent);
			} else {
				Intent intentMess = new Intent();
				intentMess.putExtra("sessionType", "p2p");
				intentMess.putExtra("messtype", "3");
				intentMess.putExtra("record_DB_ID", publicAccount.appId);
				intentMess.putExtra("recordID", publicAccount.appId);
				intentMess.setClass(MainActivity.this, MessageDetailViewActivity.class);
				startActivity(intentMess);
			}
		}
	};

	/**
	 * 长按首页应用进入首页应用排序
	 */
	private AdapterView.OnItemLongClickListener onHomeAppLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(MainActivity.this, HomeAppSortActivity.class);
			startActivity(intent);
			return true;
		}
	};

	/**
	 * 被强制下线：与注销相同，清除用户后回到游客界面
	 */
	private void forcedLogout(String desc) {
		if (!StringUtil.isBlank(desc)) {
			showToast(desc);
		}
		DE.setUserId("");
		DE.setUserPassword("");
		DatabaseHelper.destroyDatabaseHelper();
		NotificationUtils.cancelAllNotification(this);
		Intent intent = new Intent();
		intent.setClass(this, TouristActivity.class);
		startActivity(intent);
		finish();
	}

	private BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sessionId = intent.getStringExtra("sessionId");
			if (DE.getMessageBroadcastName().equals(action)
					&& ("login_destory".equals(sessionId) || "login_out".equals(sessionId))) {
				// 被踢下线或账号在其他设备登录：AlarmReceive已清除用户，由启动页提示后回到游客界面
				startActivity(new Intent(MainActivity.this, SplashActivity.class).putExtra("restartapp", true));
				finish();
			} else if (DE.getMessageBroadcastName().equals(action)) {
				// 新消息：刷新会话列表和未读数
				MessageFragment messageFragment = (MessageFragment) getTabFragment(TAB_MESSAGE);
				if (messageFragment != null) {
					messageFragment.refreshList();
				} else {
					computeMessageBadgeNum();
				}
			} else if (Constant.CONTACT_CHANGE_BROADCAST.equals(action)) {
				ContactsFragment contactsFragment = (ContactsFragment) getTabFragment(TAB_CONTACT);
				if (contactsFragment != null) {
					contactsFragment.getData();
				}
			} else if (BroadCastConstant.HOME_APP_REFRESH_BROADCAST.equals(action)) {
				refreshHomeApps();
				refreshWorkList();
			} else if (BroadCastConstant.APP_REFRESH_BROADCAST.equals(action)
					|| BroadCastConstant.CHANGE_APP_TAG_BROADCAST.equals(action)) {
				refreshWorkList();
			} else if ("android.refreshtoheadimg.home".equals(action)) {
				refreshHomeWorkState();
				SettingFragment settingFragment = (SettingFragment) getTabFragment(TAB_SETTING);
				if (settingFragment != null) {
					settingFragment.refresh();
				}
			} else if (Constant.OTHER_CHANGE_BROADCAST.equals(action)) {
				// code为1：登录状态已失效
				if ("1".equals(intent.getStringExtra("code"))) {
					forcedLogout(intent.getStringExtra("desc"));
				}
			} else if (BroadCastConstant.CHNAGE_HOME_WORK_STATUS_BROADCASE.equals(action)) {
				refreshHomeWorkState();
			}
		}
	};

	/**
	 * 推送服务签到返回的数据交给DataEngine处理
	 */
	private ITaskCallback.Stub taskCallback = new ITaskCallback.Stub() {

		@Override
		public void actionPerformed(Map val) throws RemoteException {
			try {
				DE.getDataEngine().dealAndJudgeCheckinData(val);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			remoteService = IRemoteService.Stub.asInterface(service);
			try {
				// 与MqttServiceHelp保存的用户信息一致；user_password为DES加密后的密码，服务中再解密
				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("terminal_id", DE.getUUID());
				userInfo.put("terminal_name", DE.getTerminalName());
				userInfo.put("user_id", DE.getUserId());
				userInfo.put("user_password", DE.getUserPassword());
				userInfo.put("uuid", DE.getUUID());
				userInfo.put("userId", DE.getUserId());
				String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()
						+ "AddressBookVersion");
				userInfo.put("AddressBookVersion",
						addressBookVersion == null ? "0" : addressBookVersion);
				userInfo.put("appVersion", DE.getAppVersion());
				remoteService.setUserInfo(userInfo);
				remoteService.registerCallback(taskCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// 用户信息设置后再启动，服务没有用户信息时不会签到和连接
			Intent intent = new Intent(MainActivity.this, MessageService.class);
			intent.putExtra("WHAT", "START");
			startService(intent);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			remoteService = null;
		}
	};

	/**
	 * 每个tab只需一个空内容，真正的内容在realtabcontent中
	 */
	class DummyTabFactory implements TabHost.TabContentFactory {
		private Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
}
