/*
 * Holds the title text, the time text and the button of a sign row, found once from the row view,
 * and stores the context on the base holder; it binds no data itself.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltano.hnu.R;

public class SignMessageHolder extends BaseHolder {
	public TextView titleView;
	public TextView timeView;
	public Button singBtn;

	public SignMessageHolder(View contenview, Context context) {
		titleView = (TextView) contenview.findViewById(R.id.item_sign_text_content);
		timeView = (TextView) contenview.findViewById(R.id.item_sign_text_time);
		singBtn = (Button) contenview.findViewById(R.id.item_sign_btn);
		this.context=context;
	}
}
