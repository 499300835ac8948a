package com.meltano.hnu.ui.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.meltano.hnu.R;

/**
 * 功能：分组标题悬停的可展开列表
 * 
 * While the rows of an expanded group scroll past the top, a copy of that group's title stays
 * pinned there; the next group's title pushes it up. The title view is inflated here
 * (layout_pinned_group_header, holding R.id.groupto) and filled by the adapter's configureHeader.
 * Tapping the pinned title collapses its group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView
		implements AbsListView.OnScrollListener {

	/**
	 * 悬停标题的数据接口，由列表适配器实现
	 */
	public interface HeaderAdapter {
		/**
		 * 列表顶部为该组（childPosition为-1时为组本身）时标题的状态：0不显示，1显示，2被下一组顶上去
		 */
		int getHeaderState(int groupPosition, int childPosition);

		/**
		 * 按该组填充标题
		 */
		void configureHeader(View header, int groupPosition,
				int childPosition, int alpha);

		/**
		 * 记录组的展开状态（1展开，0收起）
		 */
		void setGroupClickStatus(int groupPosition, int status);

		int getGroupClickStatus(int groupPosition);
	}

	/** 标题显示在顶部 */
	private static final int PINNED_HEADER_VISIBLE = 1;
	/** 标题被下一组顶上去 */
	private static final int PINNED_HEADER_PUSHED_UP = 2;
	private static final int MAX_ALPHA = 255;

	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;
	private HeaderAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	/** 按下点落在悬停标题上 */
	private boolean mHeaderTouched;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
		init(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinnedHeaderExpandableListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The list is passed only for layout params. The header is not attached and is measured,
		// laid out and drawn by hand.
		mHeaderView = LayoutInflater.from(context).inflate(
				R.layout.layout_pinned_group_header, this, false);
		// Registered through super, because the override below only stores outside listeners.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter without HeaderAdapter never gets a pinned header.
		mAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter
				: null;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The list keeps itself as the real scroll listener and passes events on.
		mOnScrollListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measured here because the header is not a real child; measureChild applies the list's
		// padding.
		measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		mHeaderWidth = mHeaderView.getMeasuredWidth();
		mHeaderHeight = mHeaderView.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
		// Runs after layout so the header is right even before any scrolling.
		updateHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			// Drawn after the rows so it covers them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * 按列表顶部第一行刷新悬停标题
	 */
	private void updateHeader() {
		if (mAdapter == null || getChildCount() == 0) {
			mHeaderVisible = false;
			return;
		}
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		// A list header or footer row at the top gives group -1.
		if (group < 0) {
			mHeaderVisible = false;
			return;
		}
		switch (mAdapter.getHeaderState(group, child)) {
		case PINNED_HEADER_VISIBLE:
			mAdapter.configureHeader(mHeaderView, group, child, MAX_ALPHA);
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			}
			mHeaderVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			// The top row is the group's last child: the header slides up with its bottom edge.
			int bottom = getChildAt(0).getBottom();
			// Example: header 40 high and top row bottom at 25 give y = -15 and alpha 255 * 25 /
			// 40 = 159.
			int y = bottom < mHeaderHeight ? bottom - mHeaderHeight : 0;
			// A header 0 high is never faded, which also avoids dividing by zero.
			int alpha = mHeaderHeight == 0 ? MAX_ALPHA : MAX_ALPHA
					* (mHeaderHeight + y) / mHeaderHeight;
			mAdapter.configureHeader(mHeaderView, group, child, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
			}
			mHeaderVisible = true;
			break;
		default:
			mHeaderVisible = false;
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mHeaderVisible) {
			// Only y is checked; the header spans the list's width.
			boolean inHeader = ev.getY() >= mHeaderView.getTop()
					&& ev.getY() <= mHeaderView.getBottom();
			// The unmasked action is used, so secondary pointer events go to the list unchanged.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (inHeader) {
					mHeaderTouched = true;
					// A down on the header is consumed, so the rows under it never see the
					// gesture.
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mHeaderTouched) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mHeaderTouched) {
					mHeaderTouched = false;
					// Counts as a click only if the finger comes up still on the header.
					if (inHeader) {
						onHeaderClick();
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mHeaderTouched) {
					mHeaderTouched = false;
					return true;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 点击悬停标题：收起该组并回到组所在位置
	 */
	private void onHeaderClick() {
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(packed);
		if (group < 0) {
			return;
		}
		collapseGroup(group);
		// Keeps the adapter's record in step with the collapsed group.
		mAdapter.setGroupClickStatus(group, 0);
		// Brings the collapsed group's row to the top.
		setSelectedGroup(group);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header is brought up to date before outside listeners hear of the scroll.
		updateHeader();
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}
}
