package com.meltano.hnu.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.login.LoginActivity;
import com.meltano.hnu.ui.adapter.PopWindowPlusAdapter;
import com.meltano.hnu.ui.extend.CustomProgressDialog;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

/**
 * Base activity: a progress dialog and toasts usable from any thread, a shared bitmap loader, a
 * drop-down popup menu, a right-fling gesture that goes back, and the return of a guest (no user
 * id) to the login screen. onCreate sets no content view, so subclasses can still request window
 * features after super.onCreate.
 */
public class BaseMSCActivity extends FragmentActivity {
	/** 右滑返回的最小横向距离（像素） */
	private static final int FLING_MIN_DISTANCE = 320;

	protected CustomProgressDialog myProgressDialog;
	private PopupWindow popupWindow;
	protected BitmapUtils bitmapUtils;
	/** 右滑返回手势，交给页面中的MyScrollView使用 */
	protected GestureDetector mGestureDetector;
	/** 本页面需要登录用户 */
	protected boolean isNeedUserID = true;
	/**
	 * 没有登录用户（游客）时是否把他送回登录页；游客也能到的页面（启动页、游客首页、新版本页）设为false
	 */
	protected boolean isCanGuestReturn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(this, onGestureListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked here rather than in onCreate, because subclasses set the flags after
		// super.onCreate. The login screen itself is where guests are sent, so it never redirects.
		if (isNeedUserID && isCanGuestReturn
				&& StringUtil.isBlank(DE.getUserId())
				&& !(this instanceof LoginActivity)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing would leak the window.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 显示加载框（可在任意线程调用）
	 */
	public void showProgress() {
		showProgress("正在加载数据");
	}

	/**
	 * 显示带提示文字的加载框（可在任意线程调用）；对话框已显示时只换提示文字
	 */
	public void showProgress(final String prompt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (myProgressDialog == null) {
					myProgressDialog = CustomProgressDialog
							.createDialog(BaseMSCActivity.this);
					myProgressDialog.setCancelable(true);
					myProgressDialog.setCanceledOnTouchOutside(false);
				}
				myProgressDialog.setMessage(prompt);
				if (!myProgressDialog.isShowing()) {
					myProgressDialog.show();
				}
			}
		});
	}

	/**
	 * 关闭加载框（可在任意线程调用）
	 */
	public void closeProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing can throw if the window has already gone.
				try {
					if (myProgressDialog != null
							&& myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 显示提示（可在任意线程调用）
	 */
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastManager.getInstance(getApplicationContext()).showToast(msg);
			}
		});
	}

	/**
	 * Created on first use and then reused by this activity.
	 */
	public BitmapUtils getImageFetcherInstance(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = BitmapUtils.getInstance(appContext);
		}
		return bitmapUtils;
	}

	/**
	 * 右滑（从左向右快速滑动）返回上一页
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = Math.abs(e2.getY() - e1.getY());
			if (dx > FLING_MIN_DISTANCE && dy < dx) {
				onBackPressed();
				return true;
			}
			return false;
		}
	};

	public interface PopupWindowListener {
		public void onClick(int position, String menuTitle);
	}

	/**
	 * 右上角弹出菜单；再次调用时切换已建好菜单的显示
	 * 
	 * @param menuTitles
	 *            菜单文字
	 * @param imageRIds
	 *            菜单图标，可为null
	 * @param relativeView
	 *            菜单显示在此控件下方
	 */
	@SuppressWarnings("deprecation")
	protected void getPopupWindow(String[] menuTitles, int[] imageRIds,
			View relativeView, PopupWindowListener popupWindowListener) {
		// menuTitles, imageRIds and the listener are used only when the popup is first built;
		// later calls reuse that popup until an item is chosen.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				backgroundAlpha(0.7f);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				popupWindow.showAsDropDown(relativeView, dm.widthPixels - 20, 1);
			}
		} else {
			createPopWindow(menuTitles, imageRIds, relativeView,
					popupWindowListener);
		}
	}

	/**
	 * 创建POPUP窗口
	 */
	private void createPopWindow(String[] menuTitles, int[] imageRIds,
			View relativeView, final PopupWindowListener popupWindowListener) {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.activity_listview_setting, null, false);
		PopWindowPlusAdapter popuAdapter = new PopWindowPlusAdapter(this,
				menuTitles, imageRIds);
		ListView listview = (ListView) popupWindow_view
				.findViewById(R.id.listview);
		listview.setAdapter(popuAdapter);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int menuWidth;
		if (imageRIds == null) {
			menuWidth = (int) (dm.widthPixels * 0.35);
		} else {
			menuWidth = (int) (dm.widthPixels * 0.45);
		}
		popupWindow = new PopupWindow(popupWindow_view, menuWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// The x offset runs past the screen edge, so the popup ends up against the right edge.
		popupWindow.showAsDropDown(relativeView, dm.widthPixels - 20, 1);
		backgroundAlpha(0.7f);

		// 监听窗口消失，恢复背景透明度
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});

		// A touch on the popup content closes it; returning false lets item clicks still fire.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		listview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
						&& popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindowListener.onClick(position,
						(String) parent.getItemAtPosition(position));
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}

	/**
	 * 设置窗口背景透明度
	 */
	private void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
}
