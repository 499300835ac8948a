/*
 * Two-button confirm dialog built from dialog_confirm. OK hides the dialog, calls doOK and then
 * dismisses it. Cancel hides and dismisses first and only then calls doCancel.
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
*确认对话框
*/
public class ConfirmDialog extends Dialog {
	private Context context = null;
	private TextView tvTitle;
	private TextView tvMsg;

	/**
	 * This constructor leaves the content and buttons unset; only the four-argument constructor
	 * wires the layout and listener.
	 */
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public ConfirmDialog(Context context, String title, String msg,
			final OnClickOKListener onClickOKListener) {
		super(context, R.style.CustomProgressDialog);
		this.context = context;
		setContentView(R.layout.dialog_confirm);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		tvTitle.setText(title);
		tvMsg.setText(msg);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// doOK runs before dismiss, while the dialog still exists.
				hide();
				onClickOKListener.doOK();
				ConfirmDialog.this.dismiss();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here dismissal comes before doCancel, the reverse of the OK order.
						hide();
						ConfirmDialog.this.dismiss();
						onClickOKListener.doCancel();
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
