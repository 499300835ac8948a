/*
 * Single-button alert dialog: the four-argument constructor inflates dialog_alert, centres it,
 * fills the title and message, and runs the listener's doOK when OK is pressed.
 */
package com.meltano.hnu.ui.extend;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.listener.OnClickOKListener;

/** 
*提示对话框
*/
public class AlertDialog extends Dialog {
	private Context context = null;
	private TextView tvTitle;
	private TextView tvMsg;

	/**
	 * This constructor sets no content view or listener, so the title, message and button stay
	 * unset.
	 */
	public AlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public AlertDialog(Context context, String title, String msg,
			final OnClickOKListener onClickOKListener) {
		super(context, R.style.CustomProgressDialog);
		this.context = context;
		setContentView(R.layout.dialog_alert);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		tvTitle.setText(title);
		tvMsg.setText(msg);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide() keeps the dialog object alive rather than dismissing it, and the callback
				// runs after it is hidden.
				hide();
				onClickOKListener.doOK();
			}
		});
	}

	/**
	 * The empty body with no super call means focus changes are ignored.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
