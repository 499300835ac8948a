/*
 * Tests the schedule detail screen reached from today's calendar list, using the ScheduleTest
 * setup. It covers editing through the create form, deleting behind a confirm dialog, a delete the
 * server refuses and the weekday names in the time line. The server's list mine is the record of
 * what the screens sent.
 */
package com.meltano.hnu.ui.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;

public class ActionDetailActivityTest extends ScheduleTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editsAWholeDayScheduleThroughTheForm() throws Exception {
		loginT1001();
		String today = day(Calendar.getInstance());
		// Start and end both at midnight, whole-day flag 1 and remind code 1d.
		schedule("s1", "答辩", today + "000000", today + "000000", "1d", "1");
		ActionDetailActivity detail = detailOfToday();
		assertEquals("答辩", text(detail, R.id.action_title));
		assertEquals("1天前", text(detail, R.id.action_remind));
		detail.findViewById(R.id.action_edit).performClick();
		// Edit hands over to the create form, prefilled from this schedule.
		final CreateScheduleActivity edit = next(detail, CreateScheduleActivity.class).get();
		assertTrue(((CheckBox) edit.findViewById(R.id.is_whole_day)).isChecked());
		// A whole-day start shows as date only: yyyyMMdd becomes yyyy年MM月dd日, leading zeros kept.
		assertEquals(today.substring(0, 4) + "年" + today.substring(4, 6) + "月" + today.substring(6) + "日",
				text(edit, R.id.starttime));
		((EditText) edit.findViewById(R.id.edit_content)).setText("论文答辩");
		edit.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(edit::isFinishing);
		// Saving replaces the stored schedule under the same id, with only the name changed.
		assertEquals(map("scheduleId", "s1", "scheduleName", "论文答辩", "startTime", today + "000000", "endTime",
				today + "000000", "earlyRemind", "1d", "isWholeDay", "1"), mine.get(0));
		// The screen the form starts next is the calendar.
		next(edit, TaskCalendarActivity.class);
	}

	@Test
	public void deletesOnlyAfterTheConfirmDialogsOk() throws Exception {
		loginT1001();
		String today = day(Calendar.getInstance());
		schedule("s1", "组会", today + "093000", today + "103000", "10m", "0");
		final ActionDetailActivity detail = detailOfToday();
		detail.findViewById(R.id.action_delete).performClick();
		// Cancel closes the dialog, and the count below shows nothing was deleted.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> true);
		assertEquals(1, mine.size());
		detail.findViewById(R.id.action_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(detail::isFinishing);
		assertTrue(mine.isEmpty());
	}

	@Test
	public void aDeleteTheServerRefusesKeepsTheScreen() throws Exception {
		loginT1001();
		String today = day(Calendar.getInstance());
		schedule("s1", "组会", today + "093000", today + "103000", "10m", "0");
		ActionDetailActivity detail = detailOfToday();
		// With s1 gone from the server's list, the delete is refused.
		mine.clear();
		detail.findViewById(R.id.action_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null && "删除日程失败".equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString()));
		// After the failure toast the screen stays open.
		assertFalse(detail.isFinishing());
	}

	@Test
	public void weekdaysAreNamedSundayIncluded() throws Exception {
		// Built from an intent without a login: the screen reads title, remind code, id, start,
		// end and whole-day flag from these extras.
		Intent intent = new Intent().putExtra("title", "组会").putExtra("remind", "0").putExtra("id", "s1")
				.putExtra("starttime", "20240310093000").putExtra("endtime", "20240311100000").putExtra("wholeday", "0");
		ActionDetailActivity detail = Robolectric.buildActivity(ActionDetailActivity.class, intent).setup().get();
		// Start falls on a Sunday and end on a Monday; each side prints M月d日, the weekday and
		// HH:mm followed by 分.
		assertEquals("3月10日星期日 09:30分-3月11日星期一 10:00分", text(detail, R.id.action_time));
	}
}
