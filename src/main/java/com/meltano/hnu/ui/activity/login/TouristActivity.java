/*
 * Shows the guest home screen: a header with a banner article and two switchable lists (academic
 * news and reports), a paged article list under it, and a bottom tab bar whose tabs only lead to
 * the login screen. onCreate builds the views and calls getNewsList, which posts cached and then
 * fresh guest news to mHandler; onResume asks the server for a newer app version through the same
 * handler. The two header tabs and the footer pull call queryMoreNews, which stores the reply in
 * newsList and signals newsHandler to rebuild the list adapter. doPay requests a WeChat payment
 * order whose reply mHandler turns into a PayReq.
 */
package com.meltano.hnu.ui.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.MessageNewsListAdapter;
import com.meltano.hnu.ui.adapter.NewListAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.msc.pwdjni.StoreJNI;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游客模式
 * 
 */
public class TouristActivity extends BaseMSCActivity {
	/**
	 * Hosts the bottom tab bar; its tabs never show their own content and act only as links to
	 * LoginActivity.
	 */
	private TabHost tabHost;
	private ListView listView;

	/**
	 * Header tab that switches the paged list to academic news; line and app_text_work are its
	 * underline and label.
	 */
	private View academic_news;
	/**
	 * Header tab that switches the paged list to reports; tline and tapp_text_work are its
	 * underline and label.
	 */
	private View academic_reports;
	private TextView app_text_work;
	private ImageView line;
	private TextView tapp_text_work;
	private ImageView tline;
	/**
	 * 登陆按钮
	 */
	private ImageView img_login;
	/**
	 * 新闻ListAdaper
	 */
	private NewListAdapter newListAdapter;
	/**
	 * Adapter installed in onCreate for the guest news; mHandler fills it with the "articles" list
	 * when WHAT_GET_NEWS_OK arrives.
	 */
	private MessageNewsListAdapter adapter;
	/**
	 * 通知，简报列表
	 */
	private List<Map<String, String>> newsList;
	/**
	 * 上拉加载更多的刷新控件
	 */
	public PullToRefreshView pv_my_collect;
	/**
	 * head头标题文字
	 */
	private TextView bigTextview;

	/**
	 * Banner image for the first guest article; its tag holds that article's Url, which the click
	 * listener opens.
	 */
	private ImageView bigImageview;

	/**
	 * SEARCH_ERR and SEARCH_OK go only to newsHandler, so sharing values with WHAT_GET_NEWS_ERR
	 * and WHAT_GET_NEWS_OK on mHandler causes no clash.
	 */
	private final int SEARCH_ERR = 1001;
	private final int SEARCH_OK = 1000;
	/**
	 * 学术动态页数
	 */
	private int academic_news_pageNo = 1;
	/**
	 * 简报协会页数
	 */
	private int academic_reports_pageNo = 1;
	/**
	 * 当前是否显示学术动态
	 */

	private boolean is_news = true;
	/**
	 * Outcome codes of the wxPay request from doPay, handled in mHandler.
	 */
	private final int QUERY_OK = 10007;
	private final int QUERY_FAIL = 1008;

	private static final int WHAT_GET_NEWS_OK = 1000;
	private static final int WHAT_GET_NEWS_ERR = 1001;
	private static final int WHAT_LOGIN_OK = 1100;
	private static final int WHAT_LOGIN_ERR = 1101;
	private static final int CHECK_VERSION_OK = 1009;
	private static final int CHECK_VERSION_ERR = 1012;
	private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	/**
	 * The field stays null; doPay reads the key into a local variable of the same name.
	 */
	private String keyFromCpp = null;

	private String userNameText;
	private String passwordText;

	// 首页处理callback
	private Handler newsHandler = new Handler(new Handler.Callback() {
		// Runs on the main thread, so adapter, list and footer state change only here after
		// queryMoreNews posts its result.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1 and 0 are handled the same as SEARCH_ERR and SEARCH_OK.
			case 1:
			case SEARCH_ERR:
				// Ends the footer loading state even on failure, so the user can pull again.
				pv_my_collect.onFooterRefreshComplete();
				ToastManager.getInstance(TouristActivity.this).showToast(
						"查询数据失败！请稍后再试。");
				closeProgress();

				break;
			case 0:
			case SEARCH_OK:
				// newsList was replaced by the callback before the message was sent, so the
				// adapter is rebuilt from the newest page set rather than appended to.
				newListAdapter = new NewListAdapter(TouristActivity.this,
						BitmapUtils.getInstance(TouristActivity.this), newsList);
				newListAdapter.setIsNews(is_news);
				listView.setAdapter(newListAdapter);
				newListAdapter.notifyDataSetChanged();
				// Scrolls to eight rows before the end so the newly loaded rows come into view;
				// with 20 items the selection is 12, and with 5 items it is 0.
				int is_scroll_position = newsList.size() - 8 > 0 ? newsList
						.size() - 8 : 0;
				listView.setSelection(is_scroll_position);
				// Replaces the listener set in onCreate; from now on taps go straight to
				// WebActivity when the row map has a "Url".
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					private Map<String, Object> map2;

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object obj = parent.getItemAtPosition(position);
						map2 = (Map<String, Object>) parent
								.getItemAtPosition(position);
						if (map2.get("Url") != null) {
							String url_string = map2.get("Url").toString();
							Intent intent = new Intent(TouristActivity.this,
									WebActivity.class);
							intent.putExtra("url", url_string);
							startActivity(intent);
						}
					}
				});
				pv_my_collect.onFooterRefreshComplete();
				closeProgress();
				break;

			default:
				break;
			}
			return true;
		}
	});
	private OnItemClickAvoidForceListener onItemClickListener = new OnItemClickAvoidForceListener() {

		@Override
		public void onItemClickAvoidForce(AdapterView<?> parent, View view,
				int position, long id) {
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				Map<String, Object> map = (Map<String, Object>) obj;
				if (map.get("Url") != null) {
					String url = map.get("Url").toString();
					Intent intent = new Intent(TouristActivity.this,
							WebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		}
	};

	/** 首页获取通知，简报 */
	private Handler mHandler = new Handler() {
		// closeProgress runs first for every message, including version and payment results that
		// never showed a progress dialog.
		@Override
		public void handleMessage(Message msg) {
			closeProgress();
			switch (msg.what) {
			case WHAT_GET_NEWS_OK:
				Map<String, Object> data = (Map<String, Object>) msg.obj;

				List<Map<String, Object>> listData = (List<Map<String, Object>>) data
						.get("articles");

				// An empty article list leaves both the banner and the list unchanged; only the
				// first article feeds the banner, but the whole list, first item included, goes to
				// the adapter.
				if (listData.size() > 0) {
					Map<String, Object> singleMap = (Map<String, Object>) listData
							.get(0);
					String image = StringUtil.Object2String(singleMap
							.get("PicUrl"));
					// Relative picture paths are made absolute with the file host, so "img/a.png"
					// becomes the host URL followed by "img/a.png".
					if (!image.startsWith("http"))
						image = CloudEngine.getfileHostURL() + image;
					bigTextview.setText(StringUtil.Object2String(singleMap
							.get("Title")));
					getImageFetcherInstance(TouristActivity.this).loadImage(
							image, bigImageview);
					bigImageview.setTag(singleMap.get("Url"));
					adapter.setDateList(listData);
					adapter.notifyDataSetChanged();
				}
				break;
			case WHAT_GET_NEWS_ERR:
				ToastManager.getInstance(TouristActivity.this).showToast(
						"未获取到相关数据!");
				break;
			// CHECK_VERSION_ERR has no case and falls to default, so failures and up-to-date
			// replies show nothing.
			case CHECK_VERSION_OK:
				Intent intent = new Intent();
				intent.setClass(TouristActivity.this, NewVersionActivity.class);
				startActivity(intent);
				break;
			case QUERY_OK:
				// api is set only by doPay, so a payment reply arriving before doPay created it is
				// dropped.
				if (api != null) {
					// 微信支付所需的最低API版本
					boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
					if (isPaySupported) {
						// Copies the reply map before reading "retmsg", which must hold a JSON
						// string of the pay parameters.
						if (msg.obj != null) {
							Map<String, Object> map_data_get_get = new HashMap<String, Object>(
									(Map<String, Object>) msg.obj);
							PayReq req = new PayReq();
							String stringJsonIntegral = (String) map_data_get_get
									.get("retmsg");
							try {
								JSONObject json = new JSONObject(
										stringJsonIntegral);
								// A JSON body containing "retcode" is treated as a server-side
								// error and sends no request, silently; a missing parameter key
								// throws and ends in the toast below.
								if (null != json && !json.has("retcode")) {
									req.appId = json.getString("appid");
									req.partnerId = json.getString("partnerid");
									req.prepayId = json.getString("prepayid");
									req.nonceStr = json.getString("noncestr");
									req.timeStamp = json.getString("timestamp");
									req.packageValue = json
											.getString("package");
									req.sign = json.getString("sign");
									req.extData = "app data";
									ToastManager.getInstance(
											TouristActivity.this).showToast(
											"正在调起支付");
									api.sendReq(req);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("PAY_GET", "异常：" + e.getMessage());
								ToastManager.getInstance(TouristActivity.this)
										.showToast("异常：" + e.getMessage());
							}
						}

					} else {
						ToastManager.getInstance(TouristActivity.this)
								.showToast("微信版本太低不支持支付！");
					}

				}

				break;
			case QUERY_FAIL:
				ToastManager.getInstance(TouristActivity.this).showToast(
						"服务器请求错误");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 游客进行校验
	 */
	private void checkingLogin() {
		// Blank user name or password stops the login with a hint; nothing is sent to the server.
		if ("".equals(passwordText) || "".equals(userNameText)) {
			ToastManager.getInstance(this).showToast(
					getResources().getString(R.string.login_show_message));
			return;
		}
		showProgress();
		Map<String, Object> params = new HashMap<String, Object>();
		// The stored address book version is looked up per user name and defaults to "0" when none
		// has been saved.
		String AddressBookVersion = DE.getGlobalVar(userNameText
				+ "AddressBookVersion");
		params.put("USER_NAME", userNameText);
		params.put("USER_PASSWORD", passwordText);
		if (AddressBookVersion == null)
			AddressBookVersion = "0";
		params.put("AddressBookVersion", AddressBookVersion);
		ServerEngine.serverCall("loginCheck", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String api_name,
					Map<String, Object> response, boolean success,
					int error_code, String error_message,
					Map<String, Object> params) {
				Message msg = Message.obtain();
				if (success && response != null
						&& response.size() > 0) {
					msg.obj = response;
				} else {
					msg.obj = error_code == -1 ? "登陆失败，请检查网络！"
							: error_message;
				}
				// A successful but empty response posts WHAT_LOGIN_ERR with the message, so the OK
				// branch only ever receives a Map.
				msg.what = msg.obj instanceof Map ? WHAT_LOGIN_OK : WHAT_LOGIN_ERR;
				return mHandler.sendMessage(msg);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tourist);
		// These flags belong to the base activity and are set before any view setup.
		isNeedUserID = false;
		isCanGuestReturn = false;
		initTabhost();
		listView = (ListView) findViewById(R.id.tourist_multiple_listview);
		// This listener is replaced once the first paged result arrives in newsHandler.
		listView.setOnItemClickListener(onItemClickListener);
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_head_news, null);
		academic_news = view.findViewById(R.id.academic_news);
		academic_reports = view.findViewById(R.id.academic_reports);
		tapp_text_work = (TextView) view.findViewById(R.id.tapp_text_work);
		app_text_work = (TextView) view.findViewById(R.id.app_text_work);
		line = (ImageView) view.findViewById(R.id.line);
		tline = (ImageView) view.findViewById(R.id.tline);
		academic_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting news resets the reports page to 1 but reloads news with its current
				// page number, so returning to a tab keeps its paging.
				is_news = true;
				academic_reports_pageNo = 1;
				showProgress();
				queryMoreNews("queryNews", academic_news_pageNo);
				line.setBackgroundResource(R.drawable.view_tab_define_selected_sharp);
				app_text_work.setTextColor(Color.parseColor("#ff871e"));
				tline.setBackgroundResource(R.drawable.view_tab_define_unselected_sharp);
				tapp_text_work.setTextColor(Color.parseColor("#989898"));
			}
		});
		academic_reports.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				academic_news_pageNo = 1;
				is_news = false;
				showProgress();
				queryMoreNews("queryReports", academic_reports_pageNo);
				tline.setBackgroundResource(R.drawable.view_tab_define_selected_sharp);
				tapp_text_work.setTextColor(Color.parseColor("#ff871e"));
				line.setBackgroundResource(R.drawable.view_tab_define_unselected_sharp);
				app_text_work.setTextColor(Color.parseColor("#989898"));
			}
		});

		pv_my_collect = (PullToRefreshView) findViewById(R.id.pv_my_collect);
		// Only pull-up loading is enabled; pulling down does nothing.
		pv_my_collect.setEnablePullTorefresh(false);
		pv_my_collect.setEnablePullLoadMoreDataStatus(true);
		pv_my_collect
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// The page number is incremented before the call, so the first pull on
						// news requests page 2.
						if (is_news) {
							queryMoreNews("queryNews", ++academic_news_pageNo);
						} else {
							queryMoreNews("queryReports",
									++academic_reports_pageNo);
						}

					}
				});

		img_login = (ImageView) findViewById(R.id.img_login);
		img_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login image reuses the tab listener, so it also finishes this activity after
				// starting LoginActivity.
				onTabLoginClickListener.onClick(v);
			}
		});

		bigImageview = (ImageView) view
				.findViewById(R.id.tourist_multiple_titleimage);
		bigTextview = (TextView) view
				.findViewById(R.id.tourist_multiple_titletext);

		bigImageview.setOnClickListener(new OnClickAvoidForceListener() {
			@Override
			public void onClickAvoidForce(View v) {
				Object obj = v.getTag();
				if (obj != null) {
					String url = obj.toString();
					Intent intent = new Intent(TouristActivity.this,
							WebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		});
		// The header is passed as not selectable, so taps on it reach its own child listeners
		// instead of the item listener; on older platform versions a header must be added before
		// setAdapter.
		listView.addHeaderView(view, null, false);

		adapter = new MessageNewsListAdapter(this,
				getImageFetcherInstance(this));

		listView.setAdapter(adapter);
		// Runs after the adapter and header views exist, because mHandler writes into bigTextview,
		// bigImageview and adapter.
		getNewsList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only on first launch. A newer version reopens
		// NewVersionActivity each time the screen returns, unless it was declined (look_version).
		checkNewVersion();
	}

	/**
	 * 进行分页查询消息列表
	 * 
	 * @param name 接口名
	 * @param pageNo 页码
	 */
	private void queryMoreNews(String name, int pageNo) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The page number is sent under the key "pageSize".
		map.put("pageSize", String.valueOf(pageNo));
		ServerEngine.serverCall(name, map, new ServerCallback() {

			@Override
			public boolean serverCallback(String api_name,
					Map<String, Object> response, boolean success,
					int error_code, String error_message,
					Map<String, Object> params) {
				Message msg = Message.obtain();
				msg.what = success ? SEARCH_OK : SEARCH_ERR;
				// On failure newsList keeps the previous pages and only the error message is
				// posted.
				if (success) {
					newsList = (List<Map<String, String>>) response
							.get("articles");
				}
				newsHandler.sendMessage(msg);
				return true;

			}
		});

	}

	/**
	 * 获取首页的学术动态
	 */
	private void getNewsList() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The final true argument makes serverCall return cached data, which is posted right away;
		// the network reply posts WHAT_GET_NEWS_OK again, so the banner and list are filled twice
		// and the later message wins.
		Map<String, Object> cacheDate = ServerEngine.serverCall("queryGuestNews", paraMap,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String api_name,
							Map<String, Object> response, boolean success,
							int error_code, String error_message,
							Map<String, Object> params) {
						Message msg = Message.obtain();
						msg.what = success ? WHAT_GET_NEWS_OK
								: WHAT_GET_NEWS_ERR;
						// On success the whole response map is posted, so mHandler can read its
						// "articles" list.
						msg.obj = success ? response : error_message;
						mHandler.sendMessage(msg);
						return true;
					}
				}, true);
		if (cacheDate != null) {
			Message msg = Message.obtain();
			msg.what = WHAT_GET_NEWS_OK;
			msg.obj = cacheDate;// 获取缓存数据
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 初始化底部tab键
	 */
	private void initTabhost() {
		// One factory serves all five tabs, since each tab's content is an empty view.
		DummyTabFactory dummyTabFactory = new DummyTabFactory(this);
		tabHost = (TabHost) findViewById(R.id.tourist_bttom_tabhost);
		tabHost.setVisibility(View.VISIBLE);
		tabHost.setup();

		// The five tabs are built the same way: tag "0" to "4", a shared indicator layout, a label
		// and a selector icon.
		TabHost.TabSpec tabspecHome = tabHost.newTabSpec("0");
		View vhome = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		TextView homeTV = (TextView) vhome.findViewById(R.id.detail_tab_tv);
		homeTV.setText("首页");
		ImageView homeIV = (ImageView) vhome.findViewById(R.id.img_icon);
		homeIV.setBackgroundResource(R.drawable.tab_home_selector);
		tabspecHome.setIndicator(vhome);

		TabHost.TabSpec tabspecMess = tabHost.newTabSpec("1");
		View vmess = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);

		TextView messageTV = (TextView) vmess.findViewById(R.id.detail_tab_tv);

		messageTV.setText("信息");
		ImageView messageIV = (ImageView) vmess.findViewById(R.id.img_icon);
		messageIV.setBackgroundResource(R.drawable.tab_mess_selector);
		tabspecMess.setIndicator(vmess);

		TabHost.TabSpec tabspecContent = tabHost.newTabSpec("2");
		View vtongjian = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		TextView contactTV = (TextView) vtongjian
				.findViewById(R.id.detail_tab_tv);

		contactTV.setText("通讯录");
		ImageView contactIV = (ImageView) vtongjian
				.findViewById(R.id.img_icon);
		contactIV.setBackgroundResource(R.drawable.tab_txl_selector);
		tabspecContent.setIndicator(vtongjian);

		TabHost.TabSpec tabspecWork = tabHost.newTabSpec("3");
		View vwork = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		TextView workTV = (TextView) vwork.findViewById(R.id.detail_tab_tv);
		workTV.setText("应用");
		ImageView workIV = (ImageView) vwork.findViewById(R.id.img_icon);
		workIV.setBackgroundResource(R.drawable.tab_bangong_selector);
		tabspecWork.setIndicator(vwork);

		TabHost.TabSpec tabspecSet = tabHost.newTabSpec("4");

		View vsetting = LayoutInflater.from(this).inflate(
				R.layout.item_tabhost_main_tab, null);
		TextView settingTV = (TextView) vsetting.findViewById(R.id.detail_tab_tv);
		settingTV.setText("我");
		ImageView settingIV = (ImageView) vsetting.findViewById(R.id.img_icon);
		settingIV.setBackgroundResource(R.drawable.tab_set_selector);
		tabspecSet.setIndicator(vsetting);

		tabHost.addTab(tabspecHome.setContent(dummyTabFactory));
		tabHost.addTab(tabspecMess.setContent(dummyTabFactory));
		tabHost.addTab(tabspecContent.setContent(dummyTabFactory));
		tabHost.addTab(tabspecWork.setContent(dummyTabFactory));
		tabHost.addTab(tabspecSet.setContent(dummyTabFactory));


		// Replacing each indicator's click listener stops the tab host from switching tabs; any
		// tab opens LoginActivity and closes this screen.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View v = tabHost.getTabWidget().getChildAt(i);
			v.setOnClickListener(onTabLoginClickListener);
		}
	}

	private View.OnClickListener onTabLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TouristActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/** 检测版本号 */
	private void checkNewVersion() {
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		// The installed version code is sent so the server can reply with the latest version's
		// VERSION_ESN.
		paraMap.put("appVersion",
				MSCApplication.getInstance().getVersionCode(this));
		DE.serverCall("versionCheck", paraMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String api_name,
					Map<String, Object> response, boolean success,
					int error_code, String error_message,
					Map<String, Object> params) {
				Message msg = Message.obtain();
				if (!success) {
					msg.what = CHECK_VERSION_ERR;
					msg.obj = "检测新版本失败！";
				} else {
					// Only a reply carrying a "VERSION_ESN" not declined before counts as a newer version.
					// Every other outcome posts CHECK_VERSION_ERR, which mHandler ignores without a message.
					if (response != null && response.get("VERSION_ESN") != null
							&& !response.get("VERSION_ESN").equals(DE.getGlobalVar("look_version"))) {
						msg.what = CHECK_VERSION_OK;
						msg.obj = response;
					} else {
						msg.obj = "当前已是最新版本！";
						msg.what = CHECK_VERSION_ERR;
					}

				}
				mHandler.sendMessage(msg);
				return true;
			}
		});
	}

	public void doPay() {
		// Creating and registering api here lets the QUERY_OK branch in mHandler send the PayReq.
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
		// The password is DES-encrypted with a key from native code before it is stored in DE with
		// a fixed user id, ahead of the wxPay call.
		String keyFromCpp = StoreJNI.stringFromJNI();
		String password = "PASSWORD_PLACEHOLDER";// 固定密码
		password = DES.encryptDES(password, keyFromCpp);
		DE.setUserId("0000000");
		DE.setUserPassword(password);
		// Order fields are sent as strings; TOTAL_FEE "0.01" is the amount and BUSI_TYPE "YKT" the
		// business code.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("BUSI_NAME", "一卡通");
		map.put("BUSI_TYPE", "YKT");
		map.put("ORDER_ID", "201608016");
		map.put("TOTAL_FEE", "0.01");
		map.put("IP", "172.16.33.98");
		ToastManager.getInstance(this).showToast("获取订单中...");
		ServerEngine.serverCall("wxPay", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String api_name,
					Map<String, Object> response, boolean success,
					int error_code, String error_message,
					Map<String, Object> params) {
				Message msg = Message.obtain();
				msg.what = success ? QUERY_OK : QUERY_FAIL;
				// The response map is posted on failure too, where QUERY_FAIL only shows a toast.
				msg.obj = response;
				mHandler.sendMessage(msg);
				return false;

			}
		});

	}

	// 生成背景图
	private BitmapDrawable loadBG() {
		// Reads skin/2.png under the app's data directory as RGB_565; on an IOException the bitmap
		// stays null and the returned drawable wraps null.
		Bitmap bgBitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = new FileInputStream("/data/data/"
					+ getPackageName() + "/skin/2.png");
			bgBitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bgBitmap);
	}

	/**
	 * Tab content factory returning an empty View with zero minimum size, as the tab host needs
	 * content for each tab even though tapping a tab never shows it.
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
