package com.meltano.hnu.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that also hands every touch event to a gesture detector, so the screen's gestures
 * still work over a page that scrolls.
 */
public class MyScrollView extends ScrollView {

	/**
	 * Null until setGestureDetector is called; until then this behaves as a plain ScrollView.
	 */
	private GestureDetector mGestureDetector;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Passing null turns the detector off. Each event goes to whichever detector is set at that
	 * moment.
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.mGestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches; scrolling and the children get the event as usual.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
