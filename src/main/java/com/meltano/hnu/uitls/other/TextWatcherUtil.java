package com.meltano.hnu.uitls.other;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.StringUtil;

/**
 * Holds one EditText/Button pair in static fields; each checkText call, and each text change in a
 * checked field, replaces the pair that the shared watcher updates.
 */
public class TextWatcherUtil {

	public static EditText eText;
	public static Button bBtn;
	public static int types;

	/**
	 * 
	 * 监听editTextView是否有值，自动改变button状态(颜色、点击事件)
	 * 
	 * @param edit
	 *            EditTextView控件
	 * @param button
	 *            Button控件
	 * @param type
	 *            button图片类型(为1时同时切换背景图片)
	 */
	public static void checkText(final EditText edit, final Button button, final int type) {
		eText = edit;
		bBtn = button;
		types = type;
		// Each field gets its own watcher, which selects its own pair before running the shared
		// watcher.
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				eText = edit;
				bBtn = button;
				types = type;
				textWatcher.onTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public static TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Whitespace-only text is treated as blank, provided StringUtil.isBlank trims.
			if (!StringUtil.isBlank(eText.getText().toString())) {
				if (types == 1) {
					bBtn.setBackgroundResource(R.drawable.btn_detail_kuang_fan_selector);
				}
				bBtn.setClickable(true);
				bBtn.setTextColor(Color.parseColor("#ffffff"));
			} else {
				if (types == 1) {
					bBtn.setBackgroundResource(R.drawable.lan_kuang_bj_hui);
				}
				bBtn.setClickable(false);
				bBtn.setTextColor(Color.parseColor("#d3e7fe"));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
