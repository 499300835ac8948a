/*
 * Exercises the task calendar screen against two schedules seeded through the inherited helpers:
 * one today from 09:30 to 10:30, and one on day 1 of next month. The first test waits for the grid
 * to mark today's cell and checks that another cell stays unmarked. It then reads today's single
 * row and its formatted time, pages forward, and checks the new month's marks. The second test
 * queues AsyncTask work on a paused executor and points the server engine at port "1". It then
 * runs that work and expects no marks and no crash.
 */
package com.meltano.hnu.ui.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerEngine;

public class TaskCalendarActivityTest extends ScheduleTest {

	@Test
	public void marksTodayAndScheduledDaysListsADayAndChangesMonth() throws Exception {
		loginT1001();
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		// Setting day 1 before adding a month keeps the second schedule on day 1 of the following
		// month, whatever today's day is.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		schedule("s1", "组会", day(now) + "093000", day(now) + "103000", "10m", "0");
		// Start and end are the same midnight, so this schedule takes no time within its day.
		schedule("s2", "答辩", day(next) + "000000", day(next) + "000000", "1d", "1");
		final TaskCalendarActivity calendar = calendar();
		final View grid = calendar.findViewById(R.id.calendar);
		final CalendarView.CalendarCellView today = cell(grid, now.get(Calendar.DAY_OF_MONTH));
		// Marks arrive asynchronously, so the cell is polled rather than checked once.
		waitFor(() -> today.marked);
		assertTrue(today.today);
		// Picks a day in this month with no schedule: day 2 when today is the 1st, otherwise day
		// 1.
		assertFalse(cell(grid, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1).marked);

		ListView list = selectToday(calendar);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("组会", ((TextView) row.findViewById(R.id.calendar_title)).getText().toString());
		// The stored 093000 and 103000 come back as hours and minutes, each followed by 分.
		assertEquals("09:30分-10:30分", ((TextView) row.findViewById(R.id.calendar_time)).getText().toString());

		String title = ((TextView) grid.findViewById(R.id.title)).getText().toString();
		grid.findViewById(R.id.btn_next_month).performClick();
		// Only a change of the header title is asserted, not its exact text.
		assertFalse(title.equals(((TextView) grid.findViewById(R.id.title)).getText().toString()));
		// In the new month only day 1 carries a schedule, so day 1 becomes marked while day 2
		// stays clear.
		waitFor(() -> cell(grid, 1).marked);
		assertFalse(cell(grid, 2).marked);
	}

	@Test
	public void aMonthQueryCutOffByTheNetworkLeavesTheMonthUnmarkedWithoutACrash() throws Exception {
		loginT1001();
		Calendar now = Calendar.getInstance();
		schedule("s1", "组会", day(now) + "093000", day(now) + "103000", "10m", "0");
		// Background tasks started from here on wait in this executor until runAll, so the failing
		// query runs at a point the test controls.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// With the engine aimed at port "1", the month query cannot reach the test server.
		ServerEngine.setServerPort("1");
		TaskCalendarActivity calendar = calendar();
		// Runs the queued background work, including the failing month query.
		background.runAll();
		waitFor(() -> true);
		assertFalse(cell(calendar.findViewById(R.id.calendar), now.get(Calendar.DAY_OF_MONTH)).marked);
	}
}
