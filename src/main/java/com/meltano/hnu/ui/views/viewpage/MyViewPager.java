package com.meltano.hnu.ui.views.viewpage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for banners placed inside lists or scroll views: a mostly sideways drag is kept from
 * the parents, so it turns the page; a mostly vertical one is left to the parent to scroll.
 */
public class MyViewPager extends ViewPager {

	private float mDownX;
	private float mDownY;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Without a parent there is nothing to hold back, so this acts as a plain ViewPager.
		if (getParent() != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				// The direction is not known yet at touch down, so the pager claims the touch
				// first.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// Ties go to the pager: a touch that has not moved, or moves diagonally, keeps the
				// page.
				getParent().requestDisallowInterceptTouchEvent(dx >= dy);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Released at the end so the next gesture starts with the parents free to
				// intercept.
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
