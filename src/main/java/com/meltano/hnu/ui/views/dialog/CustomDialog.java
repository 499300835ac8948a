/*
 * Wraps Dialog as a title-less popup with the NoBgDialog style, centred, sized to its content and
 * closed by a touch outside it. The setters forward content, gravity and size to the dialog or its
 * window.
 */
package com.meltano.hnu.ui.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.meltano.hnu.R;

/**
 * 自定义弹出浮动窗口
 */
public class CustomDialog extends Dialog {

	private Context context;

	public CustomDialog(Context context) {
		super(context, R.style.NoBgDialog);
		// The feature must be requested before any content is set, so it runs here, ahead of every
		// setDialogView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		init();
	}

	private void init() {
		// Defaults applied on every construction; callers can change gravity and size later
		// through the setters.
		setCanceledOnTouchOutside(true);
		Window dWindow = getWindow();
		dWindow.setGravity(Gravity.CENTER);
		dWindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 自定义弹出窗口内容视图
	 * 
	 * @param viewId 视图ID
	 */
	public void setDialogView(int viewId) {
		setContentView(viewId);
	}

	/**
	 * 自定义弹出窗口内容视图
	 * 
	 * @param view 视图
	 */
	public void setDialogView(View view) {
		setContentView(view);
	}

	/**
	 * 设置自定义框坐标 Gravity.CENTER, Gravity.START, Gravity.END
	 * 
	 * @param location 坐标
	 */
	public void setDialogGravity(int location) {
		getWindow().setGravity(location);
	}

	/**
	 * 设置自定义框长宽 WRAP_CONTENT,FILL_PARENT
	 * 
	 * @param width 宽度
	 * @param height 高度
	 */
	public void setDialogLayout(int width, int height) {
		getWindow().setLayout(width, height);
	}
}
