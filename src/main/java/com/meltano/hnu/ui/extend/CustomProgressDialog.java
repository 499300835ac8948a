package com.meltano.hnu.ui.extend;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.meltano.hnu.R;

/**
 * 功能：自定义加载进度对话框（转圈 + 提示文字）
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建加载对话框
	 */
	public static CustomProgressDialog createDialog(Context context) {
		// The look comes from the theme R.style.CustomProgressDialog.
		CustomProgressDialog dialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_load);
		// Centres the window on the screen.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * 设置提示文字
	 */
	public void setMessage(String strMessage) {
		// Looked up on each call; without that id in the layout the message is dropped.
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
}
