package com.meltano.hnu.ui.activity.task;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;

/** What the schedule tests share: T1001 logged in, his schedules on the server, the calendar's day cells. */
public abstract class ScheduleTest extends AppTest {
	/**
	 * The server's schedule list for u1001. It is null until loginT1001 runs.
	 */
	protected List<Map<String, Object>> mine;

	/** Logs T1001 in; his schedules on the server start empty. */
	protected void loginT1001() throws Exception {
		login("T1001", "pass1001");
		// The server is handed this same list, so what tests add and what the app sends are both
		// seen here.
		mine = new ArrayList<Map<String, Object>>();
		server.store.schedules.put("u1001", mine);
	}

	/**
	 * Eight digits, e.g. 20240310. Schedule times append HHmmss, as in 20240310093000.
	 */
	protected static String day(Calendar c) {
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	protected Map<String, Object> schedule(String id, String name, String start, String end, String remind, String wholeDay) {
		Map<String, Object> s = map("scheduleId", id, "scheduleName", name, "startTime", start, "endTime", end,
				"earlyRemind", remind, "isWholeDay", wholeDay);
		mine.add(s);
		return s;
	}

	protected TaskCalendarActivity calendar() {
		return Robolectric.buildActivity(TaskCalendarActivity.class).setup().get();
	}

	/** The cell of this day of the month the calendar shows. */
	protected static CalendarView.CalendarCellView cell(View view, int dayOfMonth) {
		if (view instanceof CalendarView.CalendarCellView) {
			CalendarView.CalendarCellView cell = (CalendarView.CalendarCellView) view;
			// Only cells of the shown month count, so a 1 or 2 from a neighbouring month is
			// skipped. The result is null when no cell matches.
			return cell.currentMonth && cell.getText().toString().equals("" + dayOfMonth) ? cell : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CalendarView.CalendarCellView cell = cell(((ViewGroup) view).getChildAt(i), dayOfMonth);
				if (cell != null) {
					return cell;
				}
			}
		}
		return null;
	}

	/** Taps today in the calendar and waits for its schedules' list. */
	protected ListView selectToday(TaskCalendarActivity calendar) throws Exception {
		final ListView list = (ListView) calendar.findViewById(R.id.calendar_list);
		// The old adapter is kept so the wait ends only once a new one has been set for today.
		final Object before = list.getAdapter();
		cell(calendar.findViewById(R.id.calendar), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).performClick();
		waitFor(() -> list.isShown() && list.getAdapter() != before);
		assertTrue(list.isShown());
		return list;
	}

	/** Opens the detail of today's first schedule, as a tap on its row does. */
	protected ActionDetailActivity detailOfToday() throws Exception {
		TaskCalendarActivity calendar = calendar();
		ListView list = selectToday(calendar);
		// Always row 0, so a test's own schedule must be today's first.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return next(calendar, ActionDetailActivity.class).get();
	}
}
