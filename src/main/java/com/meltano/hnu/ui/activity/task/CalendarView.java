/*
 * Builds a month calendar in code. init inflates the month layout, adds a Sunday-first row of day
 * names and a fixed 6×7 pool of CalendarCellView cells, and then showMonth rewrites each cell's
 * text, tag date and drawable states for the month in mMonth. The previous and next buttons and
 * all the cells share one onClick: the month buttons shift mMonth and redraw, and a tap on a cell
 * toggles mSelected and redraws. Marks live in mMarks, keyed by year and month, so
 * markDatesOfMonth works for any month whether it is shown or not. Listeners are called only after
 * the grid has been redrawn.
 */
package com.meltano.hnu.ui.activity.task;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.hnu.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 月历: one month as a grid of weeks starting on Sunday, with buttons for the previous and next
 * month. Today is highlighted, days marked through markDatesOfMonth show a dot, and tapping a
 * day of the shown month selects it (tapping it again unselects it).
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

	private static final int DAYS_IN_WEEK = 7;
	private static final int MAX_WEEKS = 6;
	private static final int CELL_HEIGHT_DP = 44;

	private TextView mTitle;
	private LinearLayout mGrid;
	/**
	 * The cells are created once and reused for every month; showMonth only changes their content
	 * and hides the week rows a month does not need.
	 */
	private CalendarCellView[][] mCells = new CalendarCellView[MAX_WEEKS][DAYS_IN_WEEK];
	private LinearLayout[] mWeekRows = new LinearLayout[MAX_WEEKS];
	private SimpleDateFormat mMonthFormat;

	/** First day of the month shown. */
	private Calendar mMonth;
	/**
	 * The selected day, or null when nothing is selected. It survives month changes, but a cell is
	 * drawn as selected only while that day is inside the shown month.
	 */
	private Calendar mSelected;
	/** Marked days of month, by year * 100 + month (0-based). */
	private Map<Integer, Set<Integer>> mMarks = new HashMap<Integer, Set<Integer>>();

	private OnDateSelectedListener mOnDateSelectedListener;
	private OnMonthChangedListener mOnMonthChangedListener;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.month, this, true);
		mTitle = (TextView) findViewById(R.id.title);
		findViewById(R.id.btn_pre_month).setOnClickListener(this);
		findViewById(R.id.btn_next_month).setOnClickListener(this);
		mGrid = (LinearLayout) findViewById(R.id.calendar_grid);
		// Pattern from the month_name_format resource, used to format the title from mMonth's
		// date.
		mMonthFormat = new SimpleDateFormat(context.getString(R.string.month_name_format));

		float density = getResources().getDisplayMetrics().density;
		// The row height is converted from dp to pixels, so at density 2.0 each row is 88 px tall.
		int cellHeight = (int) (CELL_HEIGHT_DP * density);
		ColorStateList textColors = getResources().getColorStateList(
				R.color.calendar_text_selector);

		// Day names, Sunday first.
		SimpleDateFormat dayFormat = new SimpleDateFormat(
				context.getString(R.string.day_name_format));
		Calendar day = Calendar.getInstance();
		// Setting DAY_OF_WEEK to SUNDAY moves this calendar to a Sunday, so the seven names
		// formatted below run Sunday to Saturday, the same column order showMonth uses.
		day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		LinearLayout header = new LinearLayout(context);
		for (int i = 0; i < DAYS_IN_WEEK; i++) {
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			name.setTextColor(getResources().getColor(R.color.calendar_text_inactive));
			name.setText(dayFormat.format(day.getTime()));
			// Zero width with weight 1 gives the seven names equal columns that line up with the
			// cells below.
			header.addView(name, new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		header.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
		mGrid.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		for (int w = 0; w < MAX_WEEKS; w++) {
			LinearLayout row = new LinearLayout(context);
			for (int d = 0; d < DAYS_IN_WEEK; d++) {
				CalendarCellView cell = new CalendarCellView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				cell.setTextColor(textColors);
				cell.setBackgroundResource(R.drawable.calendar_bg_selector);
				cell.setOnClickListener(this);
				row.addView(cell, new LinearLayout.LayoutParams(0, cellHeight, 1));
				mCells[w][d] = cell;
			}
			mWeekRows[w] = row;
			mGrid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		// The calendar starts on the month that contains today.
		mMonth = Calendar.getInstance();
		toFirstOfMonth(mMonth);
		showMonth();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mOnDateSelectedListener = listener;
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		mOnMonthChangedListener = listener;
	}

	/**
	 * Marks the given days of month (year, month 0-based); dates of other months in the list are
	 * ignored. clearOld drops the marks the month had before; refresh redraws at once.
	 */
	public void markDatesOfMonth(int year, int month, boolean clearOld, boolean refresh,
			List<Calendar> dates) {
		// month is 0 to 11, so keys never collide: year Y uses keys Y*100 through Y*100+11.
		Integer key = year * 100 + month;
		Set<Integer> days = mMarks.get(key);
		// A fresh set replaces the old one when clearOld is true or the month has no set yet;
		// otherwise the new days are added to the existing marks, and duplicates collapse in the
		// set.
		if (days == null || clearOld) {
			days = new HashSet<Integer>();
			mMarks.put(key, days);
		}
		if (dates != null) {
			for (Calendar c : dates) {
				// Only dates in the given year and month are kept, so for example the last day of
				// the previous month in the list contributes nothing.
				if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
					days.add(c.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
		// With refresh false, the new marks appear on the next showMonth, for instance after a
		// month change or a tap on a day.
		if (refresh) {
			showMonth();
		}
	}

	/**
	 * Clears the time fields so the calendar sits at midnight on day 1. showMonth relies on day
	 * 1's DAY_OF_WEEK, and adding months stays valid from day 1 for every month length.
	 */
	private static void toFirstOfMonth(Calendar c) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Compares year and day of year only, so a cell's date matches mSelected whatever the hour. A
	 * null on either side gives false, which is how "nothing selected" never matches a cell.
	 */
	private static boolean sameDay(Calendar a, Calendar b) {
		return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Fills the grid for mMonth: days of the neighbouring months fill the first and last week. */
	private void showMonth() {
		mTitle.setText(mMonthFormat.format(mMonth.getTime()));
		Calendar today = Calendar.getInstance();
		Set<Integer> marks = mMarks.get(mMonth.get(Calendar.YEAR) * 100
				+ mMonth.get(Calendar.MONTH));
		// leading is the number of previous-month days in the first row: a month that starts on a
		// Wednesday (DAY_OF_WEEK 4) gives 4 - 1 = 3.
		int leading = mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Ceiling of (leading + days in month) / 7. With leading 3 and 31 days, (3 + 31 + 6) / 7 =
		// 5 rows; the extreme case of 6 + 31 gives 6, which is MAX_WEEKS.
		int weeks = (leading + mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
				+ DAYS_IN_WEEK - 1) / DAYS_IN_WEEK;
		Calendar day = (Calendar) mMonth.clone();
		// The grid starts on the Sunday on or before day 1.
		day.add(Calendar.DAY_OF_MONTH, -leading);
		for (int w = 0; w < MAX_WEEKS; w++) {
			// Rows past weeks are hidden but still filled, so day always advances 42 times.
			mWeekRows[w].setVisibility(w < weeks ? View.VISIBLE : View.GONE);
			for (int d = 0; d < DAYS_IN_WEEK; d++) {
				CalendarCellView cell = mCells[w][d];
				int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
				// Comparing MONTH alone is enough, because 42 days can never reach the same month
				// of another year.
				boolean currentMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
				cell.setText(String.valueOf(dayOfMonth));
				// onClick reads this date back to know which day was tapped.
				cell.setTag(day.getTime());
				cell.setStates(currentMonth, sameDay(day, today),
						currentMonth && marks != null && marks.contains(dayOfMonth));
				cell.setSelected(currentMonth && sameDay(day, mSelected));
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private void changeMonth(int delta) {
		// Calendar.add rolls the year, so month 0 with delta -1 becomes month 11 of the previous
		// year, still on day 1.
		mMonth.add(Calendar.MONTH, delta);
		showMonth();
		// The listener receives the new first day after the grid is redrawn, so it can call
		// markDatesOfMonth with refresh true for the month now shown.
		if (mOnMonthChangedListener != null) {
			if (delta < 0) {
				mOnMonthChangedListener.onChangedToPreMonth(mMonth.getTime());
			} else {
				mOnMonthChangedListener.onChangedToNextMonth(mMonth.getTime());
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_pre_month) {
			changeMonth(-1);
			return;
		}
		if (v.getId() == R.id.btn_next_month) {
			changeMonth(1);
			return;
		}
		if (!(v instanceof CalendarCellView) || !((CalendarCellView) v).currentMonth) {
			// Days of the neighbouring months are shown only.
			return;
		}
		Date date = (Date) v.getTag();
		Calendar clicked = Calendar.getInstance();
		clicked.setTime(date);
		// Tapping the selected day again clears the selection, and tapping any other day moves it
		// there. In both cases the grid is redrawn before the listener is told.
		if (sameDay(clicked, mSelected)) {
			mSelected = null;
			showMonth();
			if (mOnDateSelectedListener != null) {
				mOnDateSelectedListener.onDateUnselected(date);
			}
		} else {
			mSelected = clicked;
			showMonth();
			if (mOnDateSelectedListener != null) {
				mOnDateSelectedListener.onDateSelected(date);
			}
		}
	}

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);

		void onDateUnselected(Date date);
	}

	public interface OnMonthChangedListener {
		void onChangedToPreMonth(Date dateOfMonth);

		void onChangedToNextMonth(Date dateOfMonth);
	}

	/**
	 * One day of the grid. Its drawable states state_current_month, state_today and state_mark
	 * drive calendar_bg_selector and calendar_text_selector; a marked day also gets a dot.
	 */
	static class CalendarCellView extends TextView {

		/**
		 * Custom state attributes that onCreateDrawableState merges in when the matching flag is
		 * set.
		 */
		private static final int[] STATE_CURRENT_MONTH = { R.attr.state_current_month };
		private static final int[] STATE_TODAY = { R.attr.state_today };
		private static final int[] STATE_MARK = { R.attr.state_mark };

		boolean currentMonth;
		boolean today;
		boolean marked;
		private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CalendarCellView(Context context) {
			super(context);
		}

		void setStates(boolean currentMonth, boolean today, boolean marked) {
			this.currentMonth = currentMonth;
			this.today = today;
			this.marked = marked;
			// refreshDrawableState makes onCreateDrawableState run again so the selectors see the
			// new flags, and invalidate redraws the dot.
			refreshDrawableState();
			invalidate();
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			// Reserves three extra slots, one for each custom state mergeDrawableStates may
			// append; without them the merged states would not fit in the array.
			int[] state = super.onCreateDrawableState(extraSpace + 3);
			if (currentMonth) {
				mergeDrawableStates(state, STATE_CURRENT_MONTH);
			}
			if (today) {
				mergeDrawableStates(state, STATE_TODAY);
			}
			if (marked) {
				mergeDrawableStates(state, STATE_MARK);
			}
			return state;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (marked) {
				// The dot has a radius of 2.5 dp and its centre sits three radii above the bottom
				// edge: at density 2 that is a 5 px radius, 15 px up.
				float radius = 2.5f * getResources().getDisplayMetrics().density;
				// The dot takes the current text color, so it follows the states of
				// calendar_text_selector.
				mDotPaint.setColor(getCurrentTextColor());
				canvas.drawCircle(getWidth() / 2f, getHeight() - radius * 3, radius, mDotPaint);
			}
		}
	}
}
