/*
 * Shows a list of PublicAccount rows, each either as the user's own item with a home-page toggle
 * or as a catalog item with an add, open or download action. The constructor asks the server for
 * "singleLogin" and keeps the returned user name, user id and the value stored under the key
 * "key", which are later handed to other installed apps it launches. Row clicks first change the
 * PublicAccount in memory, then call the server. Each server callback posts a Message to the
 * handler, which saves the account through PublicAccountDao, restyles the button and sends refresh
 * broadcasts on success, or shows a toast on failure. Failure callbacks undo the in-memory change.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.uitls.DensityUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppNewListViewAdapter extends BaseAdapter {
	/**
	 * Single shared holders; they have no use in the shown code.
	 */
	private ConfirmDialog confirmDialog;
	private PublicAccount publicAccount = null;
	private LayoutInflater mInflater;
	private List<PublicAccount> list = null;
	private BitmapUtils imageFetcher;
	private BaseMSCActivity context;
	/**
	 * Empty until the singleLogin callback fills them, so an app opened before that reply gets the
	 * initial values as extras.
	 */
	private String userId = "";
	private String userName = "";
	/**
	 * Name of the singleLogin response field to copy, and also the extra name used when launching
	 * an installed app.
	 */
	private String key = "key";
	private String value = "";

	/**
	 * Shared image settings for every row: the empty_photo placeholder while loading and for a
	 * blank URL, a separate image on error, memory and disk caching, RGB_565 bitmaps and corners
	 * rounded with radius 30.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageForEmptyUri(R.drawable.empty_photo)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnFail(R.drawable.empty_photo_load_err).cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(30))
			.build();

	/**
	 * Replaces the backing list without calling notifyDataSetChanged, so the caller must refresh
	 * the view.
	 */
	public void setDatalist(List<PublicAccount> list) {
		this.list = list;
	}

	public AppNewListViewAdapter(List<PublicAccount> app_list,
			BaseMSCActivity context, BitmapUtils imagefetcher) {
		list = app_list;
		mInflater = LayoutInflater.from(context);
		imageFetcher = imagefetcher;
		this.context = context;
		Map<String, Object> data = new HashMap<String, Object>();
		// Runs without waiting for the reply, so the three fields below stay at their initial
		// values until the callback runs.
		ServerEngine.serverCall("singleLogin", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String name,
					Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				// A failed or empty reply leaves the previous values in place.
				if (success && data != null) {
					userName = StringUtil.Object2String(data.get("userName"));
					userId = StringUtil.Object2String(data.get("userId"));
					value = StringUtil.Object2String(data.get(key));
				}
				return false;
			}

		});
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PublicAccount app = list.get(position);
		ViewHolder holder = null;
		// A new view has no tag, so it gets a fresh holder; the holder is only attached at the end
		// of this method.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.ltem_list_noapp, null);
		}
		Object tag = convertView.getTag();
		if (null == tag) {
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) tag;
		}
		// Same views as holder.addition_app and holder.app_ishome, looked up again so the click
		// callbacks can pass a specific button to the server methods.
		final Button publicStatu = (Button) convertView
				.findViewById(R.id.addition_app);
		final Button btnHome = (Button) convertView.findViewById(R.id.ishome_app);

		View lin_addition_app = convertView.findViewById(R.id.lin_addition_app);
		View lin_ishome_app = convertView.findViewById(R.id.lin_ishome_app);

		imageFetcher.loadImage(
				StringUtil.Object2String(list.get(position).headImg),
				holder.app_pic, options);
		holder.app_name.setText(list.get(position).appName);
		holder.app_info.setText(list.get(position).funcDesc);

		// The "1".equals form makes a missing value hide the badge instead of failing.
		holder.app_debug
				.setVisibility("1".equals(list.get(position).getValue(
						"debugMode")) ? View.VISIBLE : View.GONE);
		holder.ivOfficial
				.setVisibility("1".equals(list.get(position).getValue(
						"isOfficial")) ? View.VISIBLE : View.GONE);
		// Own items show only the home toggle; other items show only the add/open/download button
		// and its container.
		if (app.isMyItem) {
			holder.app_ishome.setText("1".equals(list.get(position).getIsHome()) ? "取消首页"
					: "加入首页");
			if ("1".equals(list.get(position).getIsHome())) {
				holder.app_ishome
						.setBackgroundResource(R.drawable.select_ishome_cancel);
				holder.app_ishome.setTextColor(Color.WHITE);
			} else {
				holder.app_ishome
						.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.app_ishome.setTextColor(context.getResources().getColor(
						R.color.common_title_blue));
			}
			holder.app_ishome.setVisibility(View.VISIBLE);
			holder.addition_app.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.GONE);
			holder.lin_ishome_app.setVisibility(View.VISIBLE);
		} else {
			// 50 dp is turned into pixels for this screen's density by DensityUtil.dip2px.
			holder.addition_app.setMinWidth(DensityUtil.dip2px(context, 50));
			// An appId containing "PUB_" is a subscribable account; any other appId is used as an
			// Android package name, and the label depends on whether PackageManager has a launch
			// intent for it, meaning the app is installed.
			if (app.appId.contains("PUB_")) {
				holder.addition_app.setText("1".equals(list.get(position)
						.getSubscribeStatus()) ? "已添加" : " 添加 ");
			} else {
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(app.appId);
				holder.addition_app.setText(intent != null ? "打开" : "下载");
			}

			// Colors follow only the subscribe status, so an installed or missing package app with
			// status other than "1" gets the blue-text style.
			if ("1".equals(list.get(position).getSubscribeStatus())) {
				holder.addition_app.setTextColor(Color.WHITE);
				holder.addition_app
						.setBackgroundResource(R.drawable.select_issubscribestatus_btn);
			} else {
				holder.addition_app
						.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.addition_app.setTextColor(context.getResources().getColor(
						R.color.common_title_blue));
			}
			holder.addition_app.setVisibility(View.VISIBLE);
			holder.app_ishome.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.VISIBLE);
			holder.lin_ishome_app.setVisibility(View.GONE);
		}

		// Same object as app, captured as final so the listener can change it.
		final PublicAccount homeApp = list.get(position);

		lin_ishome_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("1".equals(homeApp.isHome)) {
					homeApp.setIsHome("0");
					homeApp.setUserSort(0);
					updateAppHomeStatus(homeApp, btnHome, "0", 0);
				} else {
					// A newly added home app gets the next sort slot, for example a current
					// maximum of 4 gives 5. The model is updated before the server call.
					int sort = PublicAccountDao.getMaxSort() + 1;
					homeApp.setIsHome("1");
					homeApp.setUserSort(sort);
					updateAppHomeStatus(homeApp, btnHome, "1", sort);
				}
			}
		});

		final PublicAccount scribeApp = list.get(position);

		lin_addition_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A public app is only subscribed when not already "1"; tapping one that is
				// already added does nothing. The status is set first so the request sends "1".
				if (scribeApp.appId.contains("PUB_")) {// 公共应用
					if (!"1".equals(scribeApp.getSubscribeStatus())) {
						scribeApp.setSubscribeStatus("1");
						SubscribeApp(scribeApp, publicStatu, "subscribe");
					}
				} else {
					Intent intent = context.getPackageManager()
							.getLaunchIntentForPackage(scribeApp.appId);
					// Installed: launch it and pass the user name, user id and the key/value pair
					// from singleLogin.
					if (null != intent) {// 已安装 打开
						intent.putExtra("userName", userName);// 用户名
						intent.putExtra("userId", userId);// 用户id
						intent.putExtra(key, value);
						context.startActivity(intent);
					} else {// 未安装 下载
						// Not installed: open the androidUrl value with a VIEW intent in a new
						// task, then report the download to the server as "outAppDown" without a
						// callback.
						Uri uri = Uri.parse(scribeApp.getValue("androidUrl")
								.toString());
						Intent Urlintent = new Intent("android.intent.action.VIEW",
								uri);
						Urlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(Urlintent);
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("appId", scribeApp.appId);
						ServerEngine.serverCall("outAppDown", data, null);
					}
				}

			}
		});

		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		private View lin_addition_app;
		private View lin_ishome_app;
		private TextView app_name;
		private TextView app_info;
		private TextView app_debug;
		private Button addition_app;
		private Button app_ishome;
		private ImageView ivOfficial;
		private ImageView app_pic;

		public ViewHolder(View convertView) {
			app_name = (TextView) convertView.findViewById(R.id.app_text);
			app_pic = (ImageView) convertView.findViewById(R.id.app_pic);
			app_info = (TextView) convertView.findViewById(R.id.app_info_text);
			ivOfficial = (ImageView) convertView.findViewById(R.id.iv_officail);
			app_debug = (TextView) convertView.findViewById(R.id.app_debug_mode);
			addition_app = (Button) convertView.findViewById(R.id.addition_app);
			app_ishome = (Button) convertView.findViewById(R.id.ishome_app);
			lin_addition_app = convertView.findViewById(R.id.lin_addition_app);
			lin_ishome_app = convertView.findViewById(R.id.lin_ishome_app);
		}
	}

	/**
	 * Message codes sent from the server callbacks to the handler below.
	 */
	private static final int SYNC_HOME_APP_SUC = 1001;
	private static final int SYNC_HOME_APP_FAILED = 1002;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_SUC = 1003;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_FAILED = 1004;

	/**
	 * Bound to the Looper of the thread that builds the adapter, so the DAO writes, button changes
	 * and toasts requested from server callbacks run there. Returning true marks every message as
	 * handled.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SYNC_HOME_APP_SUC:
				// Map built in updateAppHomeStatus with the keys "app" and "button".
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				PublicAccount app = (PublicAccount) map.get("app");
				Button button = (Button) map.get("button");
				try {
					// A SQLException is only printed, and the button and broadcast still update.
					PublicAccountDao.updatePublicAccount(app);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if ("1".equals(app.getIsHome())) {
					button.setText("取消首页");
					button.setBackgroundResource(R.drawable.select_ishome_cancel);
					button.setTextColor(Color.WHITE);
				} else {
					button.setText("加入首页");
					button.setBackgroundResource(R.drawable.select_ishome_btn);
					button.setTextColor(context.getResources().getColor(
							R.color.common_title_blue));
				}

				// Tells receivers of this action that the home-app set changed.
				context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
				break;
			case SYNC_HOME_APP_FAILED:
				// msg.obj holds the failure text chosen in updateAppHomeStatus.
				ToastManager.getInstance(context).showToast(msg.obj);
				break;
			case SYNC_APP_SUBSCRIBE_STATUS_SUC:// 添加成功
				ToastManager.getInstance(context).showToast("应用添加成功");
				// Map built in SubscribeApp with the same two keys.
				Map<String, Object> map_1 = (Map<String, Object>) msg.obj;
				PublicAccount app_1 = (PublicAccount) map_1.get("app");
				Button button_1 = (Button) map_1.get("button");

				try {
					PublicAccountDao.updatePublicAccount(app_1);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Both broadcasts are sent because a new subscription can change both the app list
				// and the home list.
				context.sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
				context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
				break;
			case SYNC_APP_SUBSCRIBE_STATUS_FAILED:// 添加失败
				ToastManager.getInstance(context).showToast("应用添加失败");
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * 加入首页状态
	 * 
	 * @param app
	 *            应用
	 * @param button
	 * @param isHome
	 *            0 不加入首页 1加入首页
	 */
	private void updateAppHomeStatus(final PublicAccount app,
			final Button button, final String isHome, final int sort) {
		// The caller has already set isHome and userSort on app; isHome "0" goes with sort 0 and
		// "1" with the new maximum + 1.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("user_id", DE.getUserId());
		paraMap.put("appId", app.getAppId());
		paraMap.put("isHome", isHome);
		paraMap.put("sort", sort);
		// Opened here and closed at the start of the callback, whether the call succeeds or fails.
		context.showProgress();
		ServerEngine.serverCall("updateSingleAppHomeStatus", paraMap,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String name,
							Map<String, Object> data, boolean success, int code,
							String desc, Map<String, Object> request_params) {
						context.closeProgress();
						if (success) {
							Message msg = new Message();
							msg.what = SYNC_HOME_APP_SUC;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("app", app);
							map.put("button", button);
							msg.obj = map;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							// The message is chosen from the value set before the request, so "1"
							// means adding failed. It must be read before the next line flips
							// isHome back. userSort is not restored.
							msg.obj = "1".equals(app.getIsHome()) ? "加入首页失败"
									: "取消首页失败";
							app.setIsHome("1".equals(app.getIsHome()) ? "0" : "1");
							msg.what = SYNC_HOME_APP_FAILED;
							handler.sendMessage(msg);
						}
						return true;
					}
				}, false);
	}

	/**
	 * 订阅公众号
	 * 
	 * @param app
	 * @param button
	 * @param iaction
	 */
	private void SubscribeApp(final PublicAccount app, final Button button,
			String iaction) {
		// iaction is the server call name, "subscribe" from its only caller; "status" sends the
		// already-updated subscribeStatus.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		String publicid = app.appId;
		paraMap.put("userId", DE.getUserId());
		paraMap.put("publicId", publicid);
		paraMap.put("status", app.getSubscribeStatus());
		context.showProgress();
		ServerEngine.serverCall(iaction, paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				context.closeProgress();
				// On success MainActivity is started in a new task before the handler saves the
				// account and sends the refresh broadcasts.
				if (success) {
					Intent intet = new Intent();
					intet.setClass(context, MainActivity.class);
					intet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intet);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("app", app);
					map.put("button", button);
					Message msg = new Message();
					msg.what = SYNC_APP_SUBSCRIBE_STATUS_SUC;
					msg.obj = map;
					handler.sendMessage(msg);
				} else {
					// Undoes the "1" set by the click handler so the model matches the server
					// again.
					app.setSubscribeStatus("0");
					handler.sendEmptyMessage(SYNC_APP_SUBSCRIBE_STATUS_FAILED);
				}
				return true;
			}
		}, false);

	}
}
