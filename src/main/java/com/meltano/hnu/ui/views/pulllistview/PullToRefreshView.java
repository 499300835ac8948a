/*
 * Lays out a header, the wrapped list and a footer in one column, and slides all three together by
 * mOffset to reveal the header or the footer. onInterceptTouchEvent watches each drag and, once it
 * passes the touch slop, is more vertical than sideways and the list sits at the matching edge,
 * takes the gesture and sets mPullMode. onTouchEvent then turns finger travel into offset changes
 * through setOffset and switches the labels between pull and release. On lift, a footer pulled
 * fully out with a listener set stays shown in the refreshing state and the listener is called;
 * every other case slides back to 0. Until onFooterRefreshComplete runs, new pulls are refused.
 */
package com.meltano.hnu.ui.views.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltano.hnu.R;

/**
 * Wraps one scrolling child (the list declared inside it in the layout) between a header above
 * and a footer below, both out of sight. Pulling down at the top of the list shows the header;
 * pulling up at the bottom shows the footer, and letting go once the footer is fully out starts
 * loading more: the footer stays in view until onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Footer states. Only the footer keeps its state, in mFooterState; the header's labels are set
	 * but its state is not remembered.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * The edge the current gesture is pulling. It is chosen in onInterceptTouchEvent and cleared
	 * on down, up, cancel, or when a load starts.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;

	private View mHeaderView;
	private ImageView mHeaderImage;
	private TextView mHeaderText;
	private View mFooterView;
	private ImageView mFooterImage;
	private View mFooterProgress;
	private TextView mFooterText;

	/** How far the children are moved: above 0 the header shows, below 0 the footer. */
	private int mOffset;
	private int mFooterState = STATE_PULL;
	private int mPullMode = PULL_NONE;

	/**
	 * Both default to on, and they are read only when a pull starts, so switching one off
	 * mid-gesture does not stop a pull already under way.
	 */
	private boolean mEnablePullTorefresh = true;
	private boolean mEnablePullLoadMoreDataStatus = true;

	/**
	 * mDownX and mDownY hold the gesture start, used for the slop and direction test; mLastY holds
	 * the previous move's y, so each move adds only its own travel.
	 */
	private float mDownX;
	private float mDownY;
	private float mLastY;
	private int mTouchSlop;

	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated against this view for layout params, but added by hand at index 0, so the list
		// declared in XML becomes child 1 and the footer comes last; getContentView depends on
		// this order.
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		addView(mHeaderView, 0);

		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		addView(mFooterView);

		// Sets the starting images and labels; setFooterState also stores STATE_PULL in
		// mFooterState.
		setHeaderState(STATE_PULL);
		setFooterState(STATE_PULL);
	}

	/** The wrapped list: the child between header and footer. */
	private View getContentView() {
		// If no child was declared in XML, index 1 is the footer, which is why onMeasure and
		// onLayout compare against mFooterView.
		return getChildAt(1);
	}

	public void setEnablePullTorefresh(boolean enable) {
		mEnablePullTorefresh = enable;
	}

	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		mEnablePullLoadMoreDataStatus = enable;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** Hides the footer again after a load started by pulling it up. */
	public void onFooterRefreshComplete() {
		setOffset(0);
		setFooterState(STATE_PULL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the list decides this view's height. Header and footer are measured unbounded so
		// that their full heights are known to onLayout and to the release thresholds in
		// onTouchEvent.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(
				Math.max(0, width - hPadding), MeasureSpec.EXACTLY);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// The list fills the view; header and footer take their own height outside of it.
		View content = getContentView();
		if (content != null && content != mFooterView) {
			if (heightMode == MeasureSpec.EXACTLY) {
				content.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(
						Math.max(0, height - vPadding), MeasureSpec.EXACTLY));
			} else {
				// Example: AT_MOST 800 with 20 px of vertical padding lets the list measure up to
				// 780; if it measures 500, this view becomes 520 tall.
				content.measure(childWidthSpec, heightMode == MeasureSpec.UNSPECIFIED ? unspecified
						: MeasureSpec.makeMeasureSpec(Math.max(0, height - vPadding),
								MeasureSpec.AT_MOST));
				height = content.getMeasuredHeight() + vPadding;
			}
		}
		if (mHeaderView != null) {
			mHeaderView.measure(childWidthSpec, unspecified);
		}
		if (mFooterView != null) {
			mFooterView.measure(childWidthSpec, unspecified);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		// With a 60 px header and mOffset 30, the header spans -30 to 30 below the top padding, so
		// half of it shows.
		int top = getPaddingTop() + mOffset;
		View content = getContentView();
		int contentBottom = top;
		if (content != null && content != mFooterView) {
			contentBottom = top + content.getMeasuredHeight();
			content.layout(left, top, right, contentBottom);
		}
		if (mHeaderView != null) {
			mHeaderView.layout(left, top - mHeaderView.getMeasuredHeight(), right, top);
		}
		if (mFooterView != null) {
			mFooterView.layout(left, contentBottom, right,
					contentBottom + mFooterView.getMeasuredHeight());
		}
	}

	private void setOffset(int offset) {
		// Moves the children by the difference instead of laying them out again; a later onLayout
		// adds mOffset to top and puts them in the same place. A zero delta skips the redraw.
		int delta = offset - mOffset;
		if (delta == 0) {
			return;
		}
		mOffset = offset;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetTopAndBottom(delta);
		}
		invalidate();
	}

	/**
	 * An empty list, or a first row whose top is not above the list padding, counts as the top. A
	 * ScrollView counts when scrollY ≤ 0, and any other child type always counts.
	 */
	private boolean isContentAtTop() {
		View content = getContentView();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			if (list.getCount() == 0) {
				return true;
			}
			if (list.getFirstVisiblePosition() == 0) {
				// A null first child means the rows are not laid out yet, which also counts as the
				// top.
				View first = list.getChildAt(0);
				return first == null || first.getTop() >= list.getPaddingTop();
			}
			return false;
		}
		if (content instanceof ScrollView) {
			return content.getScrollY() <= 0;
		}
		return true;
	}

	private boolean isContentAtBottom() {
		View content = getContentView();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			int count = list.getCount();
			if (count == 0) {
				return true;
			}
			int last = list.getLastVisiblePosition();
			if (last == count - 1) {
				// getChildAt indexes only the visible rows. For example, count 20, first visible
				// 15 and last 19 gives child 4.
				View lastChild = list.getChildAt(last - list.getFirstVisiblePosition());
				return lastChild == null
						|| lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
			}
			return false;
		}
		if (content instanceof ScrollView) {
			View child = ((ScrollView) content).getChildAt(0);
			// A ScrollView is at the bottom when its scrolled pixels plus its own height reach the
			// height of its single child.
			return child == null
					|| content.getScrollY() + content.getHeight() >= child.getHeight();
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Before onFinishInflate has added the header and footer, no gesture is taken.
		if (mHeaderView == null || mFooterView == null) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastY = mDownY;
			// Each new gesture forgets the previous pull mode.
			mPullMode = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			float dx = ev.getX() - mDownX;
			// Small moves, mostly sideways moves, and any move while the footer is refreshing stay
			// with the list. With a slop of 16, dy 10 never pulls, and dy 30 with dx 40 is
			// sideways.
			if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)
					|| mFooterState == STATE_REFRESHING) {
				break;
			}
			// A downward drag at the top picks the header and an upward drag at the bottom picks
			// the footer; otherwise the view keeps watching later moves.
			if (dy > 0 && mEnablePullTorefresh && isContentAtTop()) {
				mPullMode = PULL_HEADER;
			} else if (dy < 0 && mEnablePullLoadMoreDataStatus && isContentAtBottom()) {
				mPullMode = PULL_FOOTER;
			}
			if (mPullMode != PULL_NONE) {
				// mLastY is reset so the first handled move counts only travel after the takeover,
				// not the slop already covered.
				mLastY = ev.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pull active, the event is left unconsumed.
		if (mPullMode == PULL_NONE) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			// Half of the finger's travel: the pull feels heavier than a scroll.
			int offset = mOffset + (int) ((ev.getY() - mLastY) / 2);
			mLastY = ev.getY();
			if (mPullMode == PULL_HEADER) {
				// Clamped at 0 so a header pull never shows the footer. The release label appears
				// once the whole header height is visible.
				setOffset(Math.max(0, offset));
				setHeaderState(mOffset >= mHeaderView.getHeight() ? STATE_RELEASE : STATE_PULL);
			} else {
				// Mirror of the header case: the offset stays ≤ 0. With an 80 px footer, the
				// release label appears from offset -80 onwards.
				setOffset(Math.min(0, offset));
				setFooterState(-mOffset >= mFooterView.getHeight() ? STATE_RELEASE : STATE_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is told apart from lift because a cancelled gesture must never start a load.
			boolean up = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
			if (mPullMode == PULL_FOOTER && up && mFooterState == STATE_RELEASE
					&& mOnFooterRefreshListener != null) {
				// Pins the offset to exactly the footer height, however far the user pulled, so
				// the footer sits just below the list.
				setOffset(-mFooterView.getHeight());
				// mFooterState stays REFRESHING, so onInterceptTouchEvent refuses new pulls until
				// onFooterRefreshComplete.
				setFooterState(STATE_REFRESHING);
				mPullMode = PULL_NONE;
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				// No refresh listener exists for the header, so it always slides back.
				setOffset(0);
				// Both labels are reset because either edge may have been pulled.
				setHeaderState(STATE_PULL);
				setFooterState(STATE_PULL);
				mPullMode = PULL_NONE;
			}
			return true;
		}
		// Other actions, such as extra pointers, are consumed while a pull is active.
		return true;
	}

	/**
	 * Any state other than RELEASE, including REFRESHING, shows the pull arrow and label.
	 */
	private void setHeaderState(int state) {
		if (state == STATE_RELEASE) {
			mHeaderImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
		} else {
			mHeaderImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	private void setFooterState(int state) {
		// Stored first; onTouchEvent reads it to decide on a release and onInterceptTouchEvent
		// reads it to block new pulls.
		mFooterState = state;
		switch (state) {
		case STATE_RELEASE:
			mFooterImage.setVisibility(View.VISIBLE);
			mFooterImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mFooterProgress.setVisibility(View.GONE);
			mFooterText.setText(R.string.pull_to_refresh_footer_release_label);
			break;
		case STATE_REFRESHING:
			mFooterImage.setVisibility(View.GONE);
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
			break;
		// Covers STATE_PULL.
		default:
			mFooterImage.setVisibility(View.VISIBLE);
			mFooterImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
			mFooterProgress.setVisibility(View.GONE);
			mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
			break;
		}
	}

	/**
	 * Called from onTouchEvent, once for each load started by a footer release. The receiver must
	 * call onFooterRefreshComplete to hide the footer and allow another pull.
	 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
