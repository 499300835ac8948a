package com.meltano.hnu.ui.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 功能：防止快速重复点击的点击监听
 * 
 * A click that comes within MIN_CLICK_DELAY of the last one this listener passed on is dropped.
 */
public abstract class OnClickAvoidForceListener implements View.OnClickListener {
	/** 两次点击的最小间隔（毫秒） */
	public static final int MIN_CLICK_DELAY = 1000;
	// Starts one delay back, so the very first click always passes.
	private long lastClickTime = -MIN_CLICK_DELAY;

	@Override
	public void onClick(View v) {
		// Time since boot, so changes to the wall clock don't affect the check.
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime >= MIN_CLICK_DELAY) {
			// Only passed clicks move the mark. Example: clicks at 0, 600 and 1000 ms pass, drop,
			// pass.
			lastClickTime = now;
			onClickAvoidForce(v);
		}
	}

	/**
	 * 过滤重复点击后的点击事件
	 */
	public abstract void onClickAvoidForce(View v);
}
