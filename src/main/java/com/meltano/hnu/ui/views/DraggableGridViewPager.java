package com.meltano.hnu.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the adapter's views laid out in pages of COL_COUNT x ROW_COUNT cells, turned by
 * swiping sideways. A long press picks an item up; while it is dragged the other items make
 * room, holding it at the left or right edge turns the page, and letting go moves it to the cell
 * under the finger and reports (old index, new index) to the OnRearrangeListener, which
 * reorders the data. The grid rebuilds its cells whenever the adapter's data changes.
 */
public class DraggableGridViewPager extends ViewGroup {

	private static final int COL_COUNT = 4;
	private static final int ROW_COUNT = 4;
	/**
	 * 16 cells a page; pages hold consecutive adapter positions.
	 */
	private static final int PAGE_SIZE = COL_COUNT * ROW_COUNT;

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;

	private static final int SETTLE_DURATION = 300;
	/** How long a dragged item must stay at an edge before the page turns. */
	private static final long EDGE_HOLD_TIME = 600;

	private BaseAdapter mAdapter;
	private OnPageChangeListener mOnPageChangeListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private OnRearrangeListener mOnRearrangeListener;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	private int mCellWidth;
	private int mCellHeight;
	private int mCurItem;
	private int mScrollState = SCROLL_STATE_IDLE;

	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	/** The finger moved too far for a tap or a long press. */
	private boolean mMoved;
	/** The pages are being swiped. */
	private boolean mIsBeingDragged;
	/** Index of the item picked up, or -1. */
	private int mDragFrom = -1;
	/** Index the picked-up item would take if let go now. */
	private int mDragTo = -1;
	/** Edge the dragged item is held at: -1 left, 1 right, 0 none. */
	private int mEdgeDirection;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Fires only if the finger stayed within the slop since the down; the item under the
			// down point is picked up.
			if (mMoved || mIsBeingDragged) {
				return;
			}
			int index = hitIndex(mDownX, mDownY);
			if (index >= 0) {
				startDrag(index);
			}
		}
	};

	private final Runnable mEdgeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDragFrom >= 0 && mEdgeDirection != 0) {
				int page = mCurItem + mEdgeDirection;
				// Cleared so the next updateDrag re-arms the timer while the item stays at the
				// edge. Holding it there turns one page per EDGE_HOLD_TIME; snapToPage clamps the
				// page.
				mEdgeDirection = 0;
				snapToPage(page);
			}
		}
	};

	public DraggableGridViewPager(Context context) {
		super(context);
		init(context);
	}

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DraggableGridViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// The dragged item is drawn last, above the others.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// The old adapter's views are not offered as convert views to the new one.
		removeAllViews();
		mCurItem = 0;
		scrollTo(0, 0);
		dataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		mOnRearrangeListener = listener;
	}

	/**
	 * Takes the item's cell out of the grid at once; the caller removes the item from the data
	 * and notifies the adapter.
	 */
	public void removeChild(int index) {
		// Later items shift down one cell. If the last page empties, the view moves to the new
		// last page.
		removeViewAt(index);
		int lastPage = getPageCount() - 1;
		if (mCurItem > lastPage) {
			setCurrentPage(lastPage);
		}
	}

	/** Rebuilds the cells from the adapter, reusing the old cell views as convert views. */
	private void dataSetChanged() {
		// Any drag in progress is dropped, since indices may no longer match the data.
		mDragFrom = -1;
		mDragTo = -1;
		List<View> oldViews = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			oldViews.add(getChildAt(i));
		}
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View convertView = i < oldViews.size() ? oldViews.get(i) : null;
			View child = mAdapter.getView(i, convertView, this);
			// A reused view may be the one that was lifted, so its scale and alpha are reset.
			child.setAlpha(1f);
			child.setScaleX(1f);
			child.setScaleY(1f);
			addView(child);
		}
		int lastPage = getPageCount() - 1;
		if (mCurItem > lastPage) {
			setCurrentPage(lastPage);
		}
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		// Example: 0 or 16 items give 1 page, 17 give 2.
		return Math.max(1, (getChildCount() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private void setCurrentPage(int page) {
		mScroller.abortAnimation();
		boolean changed = page != mCurItem;
		mCurItem = page;
		// Jumps without animation. Before layout the width is 0; onSizeChanged moves to the page
		// later.
		scrollTo(page * getWidth(), 0);
		if (changed && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(page);
		}
	}

	private void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		boolean changed = page != mCurItem;
		mCurItem = page;
		int dx = page * getWidth() - getScrollX();
		if (dx != 0) {
			setScrollState(SCROLL_STATE_SETTLING);
			// computeScroll turns the state back to idle when this ends.
			mScroller.startScroll(getScrollX(), 0, dx, 0, SETTLE_DURATION);
			invalidate();
		} else {
			setScrollState(SCROLL_STATE_IDLE);
		}
		if (changed && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(page);
		}
	}

	private void setScrollState(int state) {
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			if (mDragFrom >= 0) {
				// The held item stays under the finger while the page moves beneath it.
				updateDrag();
			}
			invalidate();
		} else if (mScrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int width = getWidth();
		if (mOnPageChangeListener != null && width > 0) {
			// Example: width 400 and scrollX 1000 give position 2 with offset 200 (0.5).
			int position = l / width;
			int offsetPixels = l - position * width;
			mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width,
					offsetPixels);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.abortAnimation();
		// Keeps the current page in view after a size change.
		scrollTo(mCurItem * w, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Example: width 400 with 20px padding each side gives 90px cells; any remainder is left
		// unused.
		mCellWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / COL_COUNT;
		if (heightMode != MeasureSpec.EXACTLY) {
			// Square cells when the layout leaves the height open.
			int wanted = mCellWidth * ROW_COUNT + vPadding;
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		mCellHeight = Math.max(0, height - vPadding) / ROW_COUNT;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (i == mDragFrom) {
				// Centred under the finger.
				int x = (int) mLastX + getScrollX() - mCellWidth / 2;
				int y = (int) mLastY - mCellHeight / 2;
				child.layout(x, y, x + mCellWidth, y + mCellHeight);
				continue;
			}
			int slot = slotOf(i);
			int page = slot / PAGE_SIZE;
			int inPage = slot % PAGE_SIZE;
			// Example: width 400, padding 20, cells 90: slot 21 is page 1, row 1, column 1, so
			// left is 400 + 20 + 90 = 510.
			int left = page * getWidth() + getPaddingLeft() + (inPage % COL_COUNT) * mCellWidth;
			int top = getPaddingTop() + (inPage / COL_COUNT) * mCellHeight;
			child.layout(left, top, left + mCellWidth, top + mCellHeight);
		}
	}

	/** The cell item i shows in: while an item is dragged the ones between shift by one. */
	private int slotOf(int i) {
		if (mDragFrom < 0) {
			return i;
		}
		// Example: moving 2 to 5 shifts items 3, 4 and 5 into cells 2, 3 and 4.
		if (mDragFrom < mDragTo && i > mDragFrom && i <= mDragTo) {
			return i - 1;
		}
		// Example: moving 5 to 2 shifts items 2, 3 and 4 into cells 3, 4 and 5.
		if (mDragTo < mDragFrom && i >= mDragTo && i < mDragFrom) {
			return i + 1;
		}
		return i;
	}

	/** The cell under a point of the view, counted over all pages, or -1. */
	private int slotAt(float x, float y) {
		int width = getWidth();
		if (width <= 0 || mCellWidth <= 0 || mCellHeight <= 0) {
			return -1;
		}
		int contentX = (int) x + getScrollX();
		int page = contentX / width;
		int px = contentX - page * width - getPaddingLeft();
		int py = (int) y - getPaddingTop();
		if (px < 0 || py < 0) {
			return -1;
		}
		int col = px / mCellWidth;
		int row = py / mCellHeight;
		// Points in the right or bottom leftover are outside the grid.
		if (col >= COL_COUNT || row >= ROW_COUNT) {
			return -1;
		}
		return page * PAGE_SIZE + row * COL_COUNT + col;
	}

	private int hitIndex(float x, float y) {
		int slot = slotAt(x, y);
		// Empty cells on the last page hit nothing.
		return slot < getChildCount() ? slot : -1;
	}

	private long itemId(int index) {
		// Without an adapter the id is the index.
		return mAdapter == null ? index : mAdapter.getItemId(index);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The dragged child goes last and the rest keep their order. Example: 4 children with 1
		// dragged draw as 0, 2, 3, 1.
		if (mDragFrom < 0 || mDragFrom >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return mDragFrom;
		}
		return i >= mDragFrom ? i + 1 : i;
	}

	private void startDrag(int index) {
		View child = getChildAt(index);
		if (mOnItemLongClickListener != null) {
			// The parent argument is null because this is not an AdapterView, and the listener's
			// return value is ignored.
			mOnItemLongClickListener.onItemLongClick(null, child, index, itemId(index));
		}
		mDragFrom = index;
		mDragTo = index;
		child.setAlpha(0.8f);
		child.setScaleX(1.2f);
		child.setScaleY(1.2f);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		layoutChildren();
		invalidate();
	}

	private void updateDrag() {
		int slot = slotAt(mLastX, mLastY);
		if (slot >= 0) {
			// An empty cell on the last page means the last position.
			mDragTo = Math.min(slot, getChildCount() - 1);
		}
		layoutChildren();
		invalidate();

		// The edge band is half a cell wide and counts only if a page exists in that direction.
		int edge = mCellWidth / 2;
		int direction = 0;
		if (mLastX < edge && mCurItem > 0) {
			direction = -1;
		} else if (mLastX > getWidth() - edge && mCurItem < getPageCount() - 1) {
			direction = 1;
		}
		// The timer restarts only when the edge changes, so resting in the band doesn't delay the
		// turn.
		if (direction != mEdgeDirection) {
			removeCallbacks(mEdgeRunnable);
			mEdgeDirection = direction;
			if (direction != 0) {
				postDelayed(mEdgeRunnable, EDGE_HOLD_TIME);
			}
		}
	}

	/**
	 * Puts the dragged item down. With commit, the cell views take the new order at once and
	 * the listener is told, so it can move the item in the data.
	 */
	private void endDrag(boolean commit) {
		removeCallbacks(mEdgeRunnable);
		mEdgeDirection = 0;
		int from = mDragFrom;
		int to = mDragTo;
		mDragFrom = -1;
		mDragTo = -1;
		View child = getChildAt(from);
		child.setAlpha(1f);
		child.setScaleX(1f);
		child.setScaleY(1f);
		if (commit && from != to) {
			// The child list takes the new order at once, so the rebuild after the data changes
			// reuses each view at its new index.
			detachViewFromParent(from);
			attachViewToParent(child, to, child.getLayoutParams());
			if (mOnRearrangeListener != null) {
				mOnRearrangeListener.onRearrange(from, to);
			}
		}
		layoutChildren();
		invalidate();
	}

	private void performItemClickAt(float x, float y) {
		int index = hitIndex(x, y);
		if (index >= 0 && mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(null, getChildAt(index), index, itemId(index));
		}
	}

	/** A clear sideways move starts swiping the pages; any move cancels tap and long press. */
	private boolean checkMove(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// Movement on either axis cancels the tap and the long press; only a mostly sideways move
		// swipes.
		if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
			mMoved = true;
			removeCallbacks(mLongPressRunnable);
			if (Math.abs(dx) > Math.abs(dy)) {
				mIsBeingDragged = true;
				// The swipe starts from here, so the page does not jump by the slop distance.
				mLastX = ev.getX();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				setScrollState(SCROLL_STATE_DRAGGING);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Masked, so secondary pointer downs and ups match no case.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			mDownY = mLastY = ev.getY();
			mMoved = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
			}
			// A fresh tracker for each gesture.
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
			if (!mScroller.isFinished()) {
				// A touch on moving pages catches them.
				mScroller.abortAnimation();
				mIsBeingDragged = true;
				setScrollState(SCROLL_STATE_DRAGGING);
				return true;
			}
			mIsBeingDragged = false;
			// The long press timer starts at the down and is cancelled by a move past the slop, an
			// up or a cancel.
			postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			return false;
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// While an item is held or the pages are swiped, every move comes to onTouchEvent.
			if (mDragFrom >= 0 || mIsBeingDragged) {
				return true;
			}
			return checkMove(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPressRunnable);
			if (mDragFrom >= 0) {
				// Picked up and let go without moving: the child under the finger gets a cancel.
				endDrag(action == MotionEvent.ACTION_UP);
				resetTouch();
				return true;
			}
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			// Already recorded in onInterceptTouchEvent.
			return true;
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (mDragFrom >= 0) {
				mLastX = ev.getX();
				mLastY = ev.getY();
				updateDrag();
			} else if (mIsBeingDragged) {
				// Example: 3 pages 400 wide allow a scroll of 0 to 800.
				int maxScroll = (getPageCount() - 1) * getWidth();
				// A finger moving left raises scrollX.
				int x = getScrollX() + (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
			} else {
				checkMove(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mLongPressRunnable);
			if (mDragFrom >= 0) {
				endDrag(true);
			} else if (mIsBeingDragged) {
				settlePages(true);
			} else if (!mMoved) {
				// The tap goes to the item under the down point.
				performItemClickAt(mDownX, mDownY);
			}
			resetTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPressRunnable);
			if (mDragFrom >= 0) {
				endDrag(false);
			} else if (mIsBeingDragged) {
				settlePages(false);
			}
			resetTouch();
			break;
		}
		return true;
	}

	/** After a swipe: a fling turns to the page it points at, else the nearer page wins. */
	private void settlePages(boolean useVelocity) {
		int width = getWidth();
		if (width <= 0) {
			return;
		}
		// Example: scrollX 560 and width 400 give page 1 with fraction 0.4, so page 1 is nearer.
		int page = getScrollX() / width;
		float fraction = (float) (getScrollX() - page * width) / width;
		int target = fraction > 0.5f ? page + 1 : page;
		if (useVelocity && mVelocityTracker != null) {
			// Velocity is in pixels per second, capped at the system maximum.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			float velocityX = mVelocityTracker.getXVelocity();
			if (Math.abs(velocityX) > mMinFlingVelocity && fraction > 0f) {
				// A rightward fling (positive) goes back to the page on the left. At a fraction of
				// 0, exactly on a page, a fling is ignored.
				target = velocityX > 0 ? page : page + 1;
			}
		}
		snapToPage(target);
	}

	private void resetTouch() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the pending long press and page turn from running after detach.
		removeCallbacks(mLongPressRunnable);
		removeCallbacks(mEdgeRunnable);
		super.onDetachedFromWindow();
	}

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}
}
