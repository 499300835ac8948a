package com.meltano.hnu.uitls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meltano.hnu.R;

/**
 * 功能：日期时间选择对话框
 * 
 * Shows a date picker and a 24-hour time picker set to the given "yyyy年MM月dd日 HH:mm" value (now,
 * if it does not parse); the dialog title follows the choice, and 设置 writes it back into the
 * TextView/EditText in that same format. 取消 leaves the text as it was.
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	/**
	 * Both parsing the initial value and writing the choice use this one pattern, so a value the
	 * dialog writes back parses again when the dialog is reopened on it.
	 */
	private static final String FORMAT = "yyyy年MM月dd日 HH:mm";

	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	private String dateTime;

	/**
	 * @param activity
	 *            调用的Activity
	 * @param initDateTime
	 *            初始日期时间值，格式 yyyy年MM月dd日 HH:mm
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期时间选择框
	 * 
	 * @param inputDate
	 *            选定后写入日期时间的控件
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		LinearLayout dateTimeLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		// A null or unparseable initial value starts both pickers at the current date and time.
		Calendar calendar = getCalendarByInitDate(initDateTime);
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// The listener is added only after the hour and minute are set, so those calls cannot
		// reach onTimeChanged before ad exists.
		timePicker.setOnTimeChangedListener(this);

		// The title starts as the raw initial string; the call after show() replaces it with the
		// formatted picker value.
		ad = new AlertDialog.Builder(activity).setTitle(initDateTime)
				.setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

		// This runs after the dialog is built because onDateChanged sets ad's title. It also fills
		// dateTime, so pressing 设置 with no change writes the initial value in FORMAT.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}

	/**
	 * Reads both pickers (the arguments are not used) and shows the value as the title.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// DatePicker months are 0-based like Calendar's. Seconds and milliseconds stay those of
		// now, but FORMAT does not show them.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar
				.getTime());
		ad.setTitle(dateTime);
	}

	/**
	 * 按 yyyy年MM月dd日 HH:mm 解析初始值，解析不了时取当前时间
	 */
	private Calendar getCalendarByInitDate(String initDateTime) {
		Calendar calendar = Calendar.getInstance();
		// On a ParseException the calendar is left at the current time.
		if (initDateTime != null) {
			try {
				calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA)
						.parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return calendar;
	}
}
