package com.meltano.hnu.ui.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 功能：横向滚动的列表
 * 
 * Every item of the adapter is a child, laid out left to right at its own measured width; the row
 * scrolls sideways by dragging or flinging, and a tap on an item goes to the OnItemClickListener.
 * Meant for short lists (apps of one category, chosen members).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Set only through setAdapter, which moves the data observer from the old adapter to the new
	 * one.
	 */
	private ListAdapter mAdapter;
	/** 所有子项总宽度 */
	private int mContentWidth;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/** 正在横向拖动 */
	private boolean mDragging;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGesture = new GestureDetector(context, mOnGesture);
		// Plain taps only: a double tap or long press would swallow the item click.
		mGesture.setOnDoubleTapListener(null);
		mGesture.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		removeAllViewsInLayout();
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		fillChildren();
	}

	/**
	 * 按适配器重建子项，原有子项作为convertView复用
	 */
	private void fillChildren() {
		// Old children are kept so that item i can reuse old child i as its convertView. A null or
		// empty adapter leaves no children.
		int oldCount = getChildCount();
		View[] old = new View[oldCount];
		for (int i = 0; i < oldCount; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < oldCount ? old[i] : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Views inflated without a parent have no params; they get wrap_content both ways.
			if (params == null) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Each add skips its own layout request; the single requestLayout below covers them
			// all.
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// Puts the item's left edge at the view's left edge, clamped, so the last items may
			// stop short. Before the first layout every left is 0.
			scrollTo(clampX(getChildAt(position).getLeft()), 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int vPadding = getPaddingTop() + getPaddingBottom();
		int maxChildHeight = 0;
		int totalWidth = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Without a fixed width each item takes its natural width, so the row can be wider
			// than the view; that overflow is what scrolls.
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(
					lp.width, MeasureSpec.EXACTLY) : MeasureSpec
					.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			if (lp.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height,
						MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			} else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT
					&& heightMode == MeasureSpec.EXACTLY) {
				// match_parent fills the height only when that height is exact; otherwise the
				// height minus padding is just a bound.
				childHeightSpec = MeasureSpec.makeMeasureSpec(
						Math.max(0, heightSize - vPadding), MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(
						Math.max(0, heightSize - vPadding), MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
			totalWidth += child.getMeasuredWidth();
		}
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Tallest child plus padding, capped at the bound.
			height = Math.min(heightSize, maxChildHeight + vPadding);
		} else {
			height = maxChildHeight + vPadding;
		}
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(widthSize, totalWidth);
		} else {
			width = totalWidth;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
		}
		// getMaxScrollX depends on this, so it stays 0 until the first layout and no scrolling
		// happens before then.
		mContentWidth = x + getPaddingRight();
		// Keeps the offset valid when the data shrank.
		if (getScrollX() != clampX(getScrollX())) {
			scrollTo(clampX(getScrollX()), 0);
		}
	}

	/** 可滚动的最大横向偏移 */
	private int getMaxScrollX() {
		// Example: content 900 and view 360 give 540. Content narrower than the view gives 0.
		return Math.max(0, mContentWidth - getWidth());
	}

	private int clampX(int x) {
		return Math.max(0, Math.min(x, getMaxScrollX()));
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Clamped again because a layout during the fling can shrink the content.
			scrollTo(clampX(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Every gesture starts undecided; a drag has to be recognised again.
			mDragging = false;
		}
		// The detector sees the whole gesture, whether or not a child takes the events.
		mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx > mTouchSlop && dx > dy) {
				// A sideways drag is ours: the children get a cancel and a vertical list around
				// this row leaves the gesture alone.
				startDrag();
				return true;
			}
		}
		// Once dragging, every later event of the gesture stays here.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Scrolling and taps are handled by the detector in dispatchTouchEvent.
		return true;
	}

	private void startDrag() {
		if (!mDragging) {
			mDragging = true;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!mDragging) {
				// Compares the total distance from the down point, not the last step.
				if (Math.abs(e2.getX() - mDownX) < Math.abs(e2.getY() - mDownY)) {
					// Mostly vertical: left to the list around this row.
					return false;
				}
				startDrag();
			}
			// distanceX is the previous x minus the current x. A finger moving left 10px gives
			// +10, which raises scrollX.
			scrollTo(clampX(getScrollX() + (int) distanceX), 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (!mDragging) {
				// Only a sideways drag may fling, so a vertical fling never moves the row.
				return false;
			}
			// Velocity is negated because a leftward fling (negative) must move toward larger
			// scrollX; the end stays within 0..max.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0,
					getMaxScrollX(), 0, 0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mDragging) {
				return false;
			}
			// Touch x is turned into content coordinates; y needs no change because the row never
			// scrolls vertically.
			int x = (int) e.getX() + getScrollX();
			int y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// An item that handles its own clicks keeps them.
				if (x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom()
						&& !child.isClickable()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
