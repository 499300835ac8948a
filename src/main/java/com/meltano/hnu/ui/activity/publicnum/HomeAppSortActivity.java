/*
 * Lets the user reorder and remove home-screen apps taken from the local database, then saves the
 * result to the server and, on success, to the local database. initData loads the home apps into
 * appList and copies them into originalAppList before initView binds appList to the adapter. The
 * drag and remove callbacks change appList in place. save compares appList against that copy and
 * sends the whole set as "setHomeApps". The server callback only posts a Message, so the result
 * toast, database writes, broadcasts and finish all run in handler.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.AppUser;
import com.meltano.hnu.ui.adapter.AppSortGridViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.ui.views.DraggableGridViewPager;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAppSortActivity extends BaseMSCActivity {

	private static final String TAG = "DraggableGridViewPagerTestActivity";

	private DraggableGridViewPager vpApps;
	private static final int SYNC_OK = 1010;
	private static final int SYNC_ERR = 1011;
	private AppSortGridViewAdapter appGridViewAdapter;
	private List<PublicAccount> appList;
	/**
	 * Holds the same PublicAccount instances as appList had at load time. save uses it to find
	 * removed apps and resets their flags, and SYNC_OK writes every entry back to the database.
	 */
	private List<PublicAccount> originalAppList;
	private List<AppUser> appUserList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_app_sort);
		// initData must run first because initView builds the adapter on appList.
		initData();
		initView();
	}

	/**
	 * 返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) opens the dialog, and returning true keeps
		// the activity open. Confirming finishes without calling save, so any reordering is
		// dropped.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			ConfirmDialog confirmDialog = new ConfirmDialog(HomeAppSortActivity.this,
					getResources().getString(R.string.hint), getResources()
							.getString(R.string.save_home_app_message),
					new OnClickOKListener() {

						@Override
						public void doOK() {
							HomeAppSortActivity.this.finish();
						}

						@Override
						public void doCancel() {

						}
					});
			confirmDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Apps still in appList get isHome "1" and consecutive sorts from 1000 in their current order;
	 * with three apps that is 1000, 1001, 1002. The PublicAccount objects get the same values in
	 * memory, but they are written to the database only after the server reports success.
	 */
	private void save() {
		appUserList = new ArrayList<AppUser>();
		int i = 1000;
		AppUser app;
		for (PublicAccount pa : appList) {
			app = new AppUser();
			app.setIsHome("1");
			app.setSort(i++);
			app.setAppId(pa.getAppId());
			pa.setIsHome("1");
			pa.setUserSort(app.getSort());
			appUserList.add(app);
		}

		for (PublicAccount pa : originalAppList) {
			// contains uses PublicAccount.equals. Both lists hold instances from the same query,
			// so each kept app matches itself and only removed apps reach this branch, with isHome
			// "0" and sort 0.
			if (!appList.contains(pa)) {
				app = new AppUser();
				app.setIsHome("0");
				app.setSort(0);
				app.setAppId(pa.getAppId());
				pa.setIsHome("0");
				pa.setUserSort(0);
				appUserList.add(app);
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apps", appUserList);

		showProgress("正在保存数据...");
		// The callback does no UI work itself; it hands isSuccess and status_desc to handler as a
		// Message.
		ServerEngine.serverCall("setHomeApps", params,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String cmd,
							Map<String, Object> params, boolean isSuccess,
							int status_code, String status_desc,
							Map<String, Object> reuqest) {
						Message msg = Message.obtain();
						msg.what = isSuccess ? SYNC_OK : SYNC_ERR;
						msg.obj = status_desc;
						handler.sendMessage(msg);
						return true;
					}
				});
	}

	// 回调函数，更新主界面的数据
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SYNC_OK: {
				ToastManager.getInstance(getApplicationContext()).showToast(
						"操作成功！");
				// Every snapshot entry is written, removed ones included, so their reset flags are
				// stored too. A failed update is only printed and the loop goes on with the rest.
				for (PublicAccount pa : originalAppList) {
					try {
						PublicAccountDao.updatePublicAccount(pa);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				Intent it = new Intent();
				it.putExtra("code", 1009);
				// Result code 1009 is set on both outcomes; only success adds the "code" extra and
				// sends the two refresh broadcasts, which MyPublicNumActivity listens for.
				HomeAppSortActivity.this.setResult(1009, it);
				HomeAppSortActivity.this.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
				HomeAppSortActivity.this.sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
				HomeAppSortActivity.this.finish();
				break;
			}
			case SYNC_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"首页应用同步服务器失败，原因：" + msg.obj);
				// On failure the local database is not written; the server message is shown in the
				// toast.
				Intent it = new Intent();
				HomeAppSortActivity.this.setResult(1009, it);
				HomeAppSortActivity.this.finish();
				break;
			}
			return true;
		}
	});

	private void initData() {
		try {
			appList = PublicAccountDao.getHomePublicAccount();
			originalAppList = new ArrayList<PublicAccount>();
			originalAppList.addAll(appList);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.common_title_view);
		tv_title.setText("首页应用排序");
		vpApps = (DraggableGridViewPager) findViewById(R.id.vp_apps);
		WindowTitleUtil.getRightLayout(this, "完成").setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});

		appGridViewAdapter = new AppSortGridViewAdapter(this, appList,
				getImageFetcherInstance(this),
				new AppSortGridViewAdapter.RemoveChildListener() {

					@Override
					public void removeChild(int position) {
						// The view child and the list entry are removed at the same position so
						// that grid indexes and appList stay aligned.
						vpApps.removeChild(position);
						appList.remove(position);
						appGridViewAdapter.notifyDataSetChanged();
					}

				});
		vpApps.setAdapter(appGridViewAdapter);

		vpApps.setOnPageChangeListener(new DraggableGridViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.v(TAG, "onPageScrolled position=" + position
						+ ", positionOffset=" + positionOffset
						+ ", positionOffsetPixels=" + positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected position=" + position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG, "onPageScrollStateChanged state=" + state);
			}

		});

		vpApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});

		vpApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				return true;
			}

		});

		vpApps.setOnRearrangeListener(new DraggableGridViewPager.OnRearrangeListener() {

			@Override
			public void onRearrange(int oldIndex, int newIndex) {
				Log.i(TAG, "OnRearrangeListener.onRearrange from=" + oldIndex
						+ ", to=" + newIndex);
				// The item is read at oldIndex before the list changes, removed by identity and
				// reinserted at newIndex. For [A,B,C] moved from 0 to 2: remove A gives [B,C],
				// then insert at 2 gives [B,C,A].
				PublicAccount item = (PublicAccount) appGridViewAdapter.getItem(oldIndex);
				appList.remove(item);
				appList.add(newIndex, item);
				appGridViewAdapter.notifyDataSetChanged();

			}

		});
	}
}
