package com.meltano.hnu.ui.views.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped away sideways. A row dragged past a third of the list width,
 * or flung sideways, slides out and its position is reported to the OnDismissCallback; the
 * callback removes the data and refreshes the list. A shorter drag slides the row back.
 */
public class SwipeDismissListView extends ListView {

	private static final long ANIMATION_TIME = 200;

	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	private OnDismissCallback onDismissCallback;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private boolean mAnimating;
	private int mDownPosition = INVALID_POSITION;
	private View mDownView;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeDismissListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeDismissListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mSlop = vc.getScaledTouchSlop();
		// Eight times the system minimum, so only a fast sideways flick counts as a fling. A
		// slower release is judged by the one-third distance rule alone.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
		this.onDismissCallback = onDismissCallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no callback, or while a row is sliding out, the list acts as a plain ListView. This
		// stops a second swipe from starting during the animation.
		if (onDismissCallback == null || mAnimating) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			// pointToPosition gives INVALID_POSITION over empty space. Child indexes count from
			// the first visible row: position 12 with first visible 10 is child 2.
			mDownView = mDownPosition == INVALID_POSITION ? null
					: getChildAt(mDownPosition - getFirstVisiblePosition());
			if (mDownView != null) {
				// A tracker exists only when a row is under the finger. MOVE and UP check for it
				// before swiping.
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
			}
			return super.onTouchEvent(ev);

		case MotionEvent.ACTION_MOVE:
			if (mDownView == null || mVelocityTracker == null) {
				break;
			}
			mVelocityTracker.addMovement(ev);
			float deltaX = ev.getX() - mDownX;
			float deltaY = ev.getY() - mDownY;
			if (!mSwiping && Math.abs(deltaY) > mSlop
					&& Math.abs(deltaY) >= Math.abs(deltaX)) {
				// The list is scrolling; this touch is no swipe any more.
				resetTouch();
				break;
			}
			if (!mSwiping && Math.abs(deltaX) > mSlop
					&& Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwiping = true;
				// Stops parents such as a ScrollView from taking the rest of this gesture once it
				// is a sideways swipe.
				requestDisallowInterceptTouchEvent(true);
				// The list gets a cancel, so the row loses its pressed state and no click fires.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				// The row is fully faded at half the list width. For example, with a width of 600,
				// a 150 px drag gives alpha 0.5 and 300 px gives 0.
				mDownView.setAlpha(Math.max(0f,
						1f - 2f * Math.abs(deltaX) / getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mSwiping && mDownView != null && mVelocityTracker != null) {
				mVelocityTracker.addMovement(ev);
				// Velocity is in pixels per second, capped at the system maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				float velocityY = Math.abs(mVelocityTracker.getYVelocity());
				float deltaX2 = ev.getX() - mDownX;
				boolean dismiss = false;
				boolean toRight = deltaX2 > 0;
				// Integer division: a width of 1080 needs a drag of more than 360 px.
				if (Math.abs(deltaX2) > getWidth() / 3) {
					dismiss = true;
				} else if (Math.abs(velocityX) >= mMinFlingVelocity
						&& velocityY < Math.abs(velocityX)
						&& (velocityX > 0) == toRight) {
					dismiss = true;
				}
				if (dismiss) {
					dismissRow(mDownView, mDownPosition, toRight);
				} else {
					restoreRow(mDownView);
				}
				// Safe to clear here, because the animation keeps its own reference to the row and
				// position.
				resetTouch();
				return true;
			}
			// A touch that never became a swipe goes on to ListView, so taps still click rows.
			resetTouch();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mSwiping && mDownView != null) {
				restoreRow(mDownView);
			}
			resetTouch();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void resetTouch() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
		mDownView = null;
		mDownPosition = INVALID_POSITION;
	}

	private void restoreRow(View row) {
		row.animate().translationX(0).alpha(1f).setDuration(ANIMATION_TIME)
				.setListener(null);
	}

	/**
	 * Slides the row out, then reports the position. The row is put back in place afterwards,
	 * because the list reuses it for whatever the refreshed data shows there.
	 */
	private void dismissRow(final View row, final int position, boolean toRight) {
		// Stays true until the slide ends, and onTouchEvent ignores swipes while it is set.
		mAnimating = true;
		row.animate().translationX(toRight ? getWidth() : -getWidth()).alpha(0f)
				.setDuration(ANIMATION_TIME)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clears the listener so a later animation on this reused row cannot
						// report the dismissal again.
						row.animate().setListener(null);
						mAnimating = false;
						if (onDismissCallback != null) {
							// The position was taken at touch down. It is only right if the
							// adapter data did not change during the animation.
							onDismissCallback.onDismiss(position);
						}
						row.setTranslationX(0);
						row.setAlpha(1f);
					}
				});
	}

	public interface OnDismissCallback {
		void onDismiss(int position);
	}
}
