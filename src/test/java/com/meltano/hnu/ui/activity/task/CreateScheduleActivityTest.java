/*
 * Tests the schedule creation form using the ScheduleTest setup. A helper opens the date-time
 * dialog behind a row, sets hour and minute, and confirms. The tests cover a schedule added from
 * the calendar, then marked and listed for today. They also cover blank content refused before
 * sending, an end before the start that the server refuses with its reason shown, and whole-day
 * dates sent from midnight once whole day is unticked.
 */
package com.meltano.hnu.ui.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meltano.hnu.R;

public class CreateScheduleActivityTest extends ScheduleTest {

	/** Picks today at this time in the date-time dialog the row opens. */
	private void pick(CreateScheduleActivity create, int row, int hour, int minute) throws Exception {
		create.findViewById(row).performClick();
		// Only the time picker is set; the date stays as the dialog opened it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so the form holds the chosen time before the next step.
		waitFor(() -> !dialog.isShowing());
	}

	private static String toast() {
		// Unlike SettingActivityTest.toast, this reads only the app's custom toast view and throws
		// on a plain toast.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	@Test
	public void addsAScheduleWhoseDayTheCalendarThenMarks() throws Exception {
		loginT1001();
		TaskCalendarActivity calendar = calendar();
		calendar.findViewById(R.id.add_schedule).performClick();
		final CreateScheduleActivity create = next(calendar, CreateScheduleActivity.class).get();
		((EditText) create.findViewById(R.id.edit_content)).setText("组会");
		pick(create, R.id.set_starttime, 9, 30);
		pick(create, R.id.set_endttime, 10, 5);
		create.findViewById(R.id.more_choices).performClick();
		// The reminder row sits among the extra options, opened by the click before; its dialog's
		// ten-minute choice is sent as earlyRemind 10m.
		create.findViewById(R.id.remind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.before_begin_tenminuteaction).performClick();
		create.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(create::isFinishing);
		String today = day(Calendar.getInstance());
		// The server assigns the id sch1; times go out as yyyyMMddHHmmss, so 9:30 today becomes
		// the day plus 093000.
		assertEquals(map("scheduleId", "sch1", "scheduleName", "组会", "startTime", today + "093000", "endTime",
				today + "100500", "earlyRemind", "10m", "isWholeDay", "0"), mine.get(0));
		// Today's cell in the month grid; marked turns true once the calendar knows of a schedule
		// on that day.
		final CalendarView.CalendarCellView cell = cell(calendar.findViewById(R.id.calendar),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		waitFor(() -> cell.marked);
		// The detail line repeats the day as M月d日 plus the full weekday on both sides of the
		// range.
		String day = new SimpleDateFormat("M月d日EEEE", Locale.CHINA).format(new Date());
		assertEquals(day + " 09:30分-" + day + " 10:05分",
				((TextView) detailOfToday().findViewById(R.id.action_time)).getText().toString());
	}

	@Test
	public void blankContentIsRefusedBeforeAnythingIsSent() throws Exception {
		loginT1001();
		CreateScheduleActivity create = buildCreate();
		((EditText) create.findViewById(R.id.edit_content)).setText("  ");
		pick(create, R.id.set_starttime, 9, 30);
		pick(create, R.id.set_endttime, 10, 30);
		create.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(() -> true);
		assertEquals("请输入完整的信息", toast());
		assertFalse(create.isFinishing());
		// The form stays open and nothing reached the server.
		assertTrue(mine.isEmpty());
	}

	@Test
	public void aScheduleTheServerRefusesKeepsTheFormAndShowsWhy() throws Exception {
		loginT1001();
		final CreateScheduleActivity create = buildCreate();
		((EditText) create.findViewById(R.id.edit_content)).setText("组会");
		// The end at 9:30 comes before the start at 10:30; the form sends it, and the server's
		// refusal text becomes the toast.
		pick(create, R.id.set_starttime, 10, 30);
		pick(create, R.id.set_endttime, 9, 30);
		create.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(() -> "传入参数不正确！".equals(toast()));
		assertFalse(create.isFinishing());
		assertTrue(mine.isEmpty());
	}

	@Test
	public void daysPickedForAWholeDayAreSentFromMidnightWhenWholeDayIsUncheckedAgain() throws Exception {
		loginT1001();
		final CreateScheduleActivity create = buildCreate();
		((EditText) create.findViewById(R.id.edit_content)).setText("校庆");
		CheckBox wholeDay = (CheckBox) create.findViewById(R.id.is_whole_day);
		// With whole day ticked, each row's dialog is confirmed unchanged, so only today's date is
		// picked.
		wholeDay.setChecked(true);
		for (int row : new int[] { R.id.set_starttime, R.id.set_endttime }) {
			create.findViewById(row).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> !dialog.isShowing());
		}
		// Unticking keeps the picked days; the assertions show them sent as midnight times with
		// flag 0.
		wholeDay.setChecked(false);
		create.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(create::isFinishing);
		String today = day(Calendar.getInstance());
		assertEquals(today + "000000", mine.get(0).get("startTime"));
		assertEquals(today + "000000", mine.get(0).get("endTime"));
		assertEquals("0", mine.get(0).get("isWholeDay"));
	}

	private static CreateScheduleActivity buildCreate() {
		return org.robolectric.Robolectric.buildActivity(CreateScheduleActivity.class).setup().get();
	}
}
