package com.meltano.hnu.ui.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * 功能：防止快速重复点击的列表项点击监听
 * 
 * An item click that comes within MIN_CLICK_DELAY of the last one this listener passed on is
 * dropped, whichever row it hits.
 */
public abstract class OnItemClickAvoidForceListener implements
		AdapterView.OnItemClickListener {
	/** 两次点击的最小间隔（毫秒） */
	public static final int MIN_CLICK_DELAY = 1000;
	// Starts one delay back, so the very first click always passes.
	private long lastClickTime = -MIN_CLICK_DELAY;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Time since boot, unaffected by the wall clock.
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime >= MIN_CLICK_DELAY) {
			// Only passed clicks move the mark, and the mark is shared by all rows. Example: row 2
			// at 0 ms passes, row 5 at 700 ms is dropped, row 5 at 1000 ms passes.
			lastClickTime = now;
			onItemClickAvoidForce(parent, view, position, id);
		}
	}

	/**
	 * 过滤重复点击后的列表项点击事件
	 */
	public abstract void onItemClickAvoidForce(AdapterView<?> parent,
			View view, int position, long id);
}
