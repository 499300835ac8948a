/*
 * Base fragment that ties a background load to fragment creation and offers shared UI helpers: a
 * progress dialog built on first use, a cached image loader and a drop-down menu that toggles on
 * each call. In onCreate an AsyncTaskUtil is built whose background step calls
 * onCreateTaskLoadData and stores the value in dataObj, and whose result step hands it to
 * onEndTaskAddView, so subclasses supply both halves. The menu lives in popupWindow:
 * getPopupWindow creates it on first use and later calls hide or reshow it. The touch, back-key
 * and item-click handlers reset it to null so the next call builds it again. Showing the menu dims
 * the activity window to 0.7 alpha, and the dismiss listener restores 1.
 */
package com.meltano.hnu.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.PopWindowPlusAdapter;
import com.meltano.hnu.ui.extend.CustomProgressDialog;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.other.AsyncTaskUtil;

public abstract class BaseMSCFragment extends Fragment {
	protected LayoutInflater inflater;
	protected CustomProgressDialog myProgressDialog;
	private PopupWindow popupWindow;
	protected BitmapUtils bitmapUtils;

	/**
	 * These four values are read once in onCreate when the load task is built, so a subclass must
	 * set them before super.onCreate runs, for instance in field initializers.
	 */
	protected boolean isShowDialg = false;
	protected boolean isCanCancel = true;
	protected String dialogText = "正在处理,请稍候...";
	protected Object paraData = null;
	protected View convertView = null;
	/**
	 * Holds the value returned by onCreateTaskLoadData; it is written from the task's background
	 * step.
	 */
	protected Object dataObj;

	protected void showProgress() {
		// The dialog is built once and reused, so the message set here sticks; a later
		// showProgress(prompt) call does not change the text.
		if (myProgressDialog == null) {
			myProgressDialog = CustomProgressDialog.createDialog(getActivity());
			myProgressDialog.setMessage("正在加载数据");
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		if (!myProgressDialog.isShowing()) {
			myProgressDialog.show();
		}
	}

	/**
	 * The prompt is applied only when no dialog exists yet; if an earlier call already built it,
	 * the old message is kept.
	 */
	protected void showProgress(String prompt) {
		if (myProgressDialog == null) {
			myProgressDialog = CustomProgressDialog.createDialog(getActivity());
			myProgressDialog.setMessage(prompt);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		if (!myProgressDialog.isShowing()) {
			myProgressDialog.show();
		}
	}

	protected void closeProgress() {
		// Any exception from dismissing is printed and swallowed, so callers never see it.
		try {
			if (myProgressDialog != null && myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load runs on every creation, including when the fragment is rebuilt from saved
		// state, so the inflater is always set.
		this.inflater = LayoutInflater.from(getActivity());
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The anonymous subclass links AsyncTaskUtil's two hooks to the abstract methods, passing
		// the task the current dialog settings and paraData.
		new AsyncTaskUtil(getActivity(), dialogText, isShowDialg,
				isCanCancel, paraData) {

			@Override
			protected Object backResult(Object result) {
				return onEndTaskAddView(result);
			}

			@Override
			protected Object backDataProcess(Object... params) {
				dataObj = onCreateTaskLoadData(params);
				return dataObj;
			}
		};
	}

	/**
	 * 创建任务加载数据
	 * 
	 * @param params
	 *            传参对象,可单个获得，或转成数组获得
	 * @return 加载后需返回的数据
	 */
	protected abstract Object onCreateTaskLoadData(Object... params);

	/**
	 * 因为数据处理在线程中，这里可添加任务结束后返回结果加载界面中
	 * 
	 * @param result
	 *            为从线程处理后的返回结果
	 */
	protected abstract Object onEndTaskAddView(Object result);

	// 加载显示界面
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns an empty placeholder view; subclasses that need a layout override this.
		return new View(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 处理返回键 按钮
	 * 
	 * @return
	 */
	public abstract boolean onBackPressed();

	/**
	 * Caches the first BitmapUtils instance; later calls ignore appContext.
	 */
	public BitmapUtils getImageFetcherInstance(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = BitmapUtils.getInstance(appContext);
		}
		return bitmapUtils;
	}

	public interface PopupWindowListener {
		public void onClick(int position, String menuName);
	}

	@SuppressWarnings("deprecation")
	protected void getPopupWindow(String[] menuTitles, int[] imageRIds,
			View relativeView, PopupWindowListener popupWindowListener) {
		// There are three cases. A showing menu is dismissed. An existing hidden menu is dimmed
		// and shown again with its original titles and icons, so the new arguments are ignored. A
		// missing menu is created from the arguments.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				backgroundAlpha(0.7f);
				// dm is never filled, so its widthPixels is 0 and the x offset is display width
				// minus popup width plus 20; a 1080 px display and a 378 px menu give 722.
				DisplayMetrics dm = new DisplayMetrics();
				popupWindow.showAsDropDown(relativeView, getActivity()
						.getWindowManager().getDefaultDisplay().getWidth()
						- popupWindow.getWidth() + dm.widthPixels + 20, 1);
			}
		} else {
			createPopWindow(menuTitles, imageRIds, relativeView,
					popupWindowListener);
		}
	}

	/**
	 * POPUP窗口点击事件
	 * 
	 * @param menuTitles
	 * @param relativeView
	 */
	protected void getPopupWindow(String[] menuTitles, View relativeView,
			PopupWindowListener popupWindowListener) {
		// Passing null icons makes createPopWindow use the narrower 35% width.
		getPopupWindow(menuTitles, null, relativeView, popupWindowListener);
	}

	/**
	 * 创建POPUP窗口
	 * 
	 * @param menuTitles
	 * @param relativeView
	 */
	@SuppressWarnings({ "deprecation" })
	private void createPopWindow(String[] menuTitles, int[] imageRIds,
			View relativeView, final PopupWindowListener popupWindowListener) {
		// 创建弹出窗口的图层
		View popupWindow_view = getActivity().getLayoutInflater().inflate(
				R.layout.activity_listview_setting, null, false);
		PopWindowPlusAdapter popuAdapter = new PopWindowPlusAdapter(
				getActivity(), menuTitles, imageRIds);
		ListView listview = (ListView) popupWindow_view
				.findViewById(R.id.listview);
		listview.setAdapter(popuAdapter);
		// 定义窗口出现位置与大小
		DisplayMetrics dm = new DisplayMetrics();

		// Unlike the reshow path, this fills dm with the real display size before it is used for
		// the width and offset.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int menuWidth;
		// On a 1080 px wide display the menu is 378 px wide without icons and 486 px with icons.
		if (imageRIds == null) {
			menuWidth = (int) (dm.widthPixels * 0.35);
		} else {
			menuWidth = (int) (dm.widthPixels * 0.45);
		}
		popupWindow = new PopupWindow(popupWindow_view, menuWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
		// The x offset is the display width less 20, for example 1060 on a 1080 px display; the
		// dimming is applied after the window is shown.
		popupWindow.showAsDropDown(relativeView, dm.widthPixels - 20, 1);
		backgroundAlpha(0.7f);

		// 监听窗口消失，恢复背景透明度
		popupWindow.setOnDismissListener(new poponDismissListener());

		// 监听触屏事件
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the menu content dismisses it and clears the field, so the next
				// getPopupWindow call rebuilds it; returning false leaves the event unconsumed.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		// listview的键盘事件
		listview.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the back key is handled; other keys fall through unconsumed.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					break;
				}
				return false;
			}
		});

		// 监听listview的事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item at this position is cast to String, so PopWindowPlusAdapter
				// must return the title there or the cast throws ClassCastException.
				popupWindowListener.onClick(position,
						(String) parent.getItemAtPosition(position));
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * 设置背景透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getActivity().getWindow()
				.getAttributes();
		// This changes the alpha of the whole activity window, not a separate dim layer; 1f
		// restores full opacity.
		lp.alpha = bgAlpha;
		getActivity().getWindow().setAttributes(lp);
	}

	/**
	 * popwindow消失监听
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// Runs on each dismissal, including those triggered by the handlers above, so the 0.7
			// dimming from showing the menu is undone.
			backgroundAlpha(1f);
		}

	}
}
