/*
 * Shows a month calendar that marks the days the server reports for the month, and lists the
 * schedules of any tapped day. Each month change, and each run of initEvent, starts a
 * GetCalendarsOfMonthTask for that month. Its background step sets the shared cal field, and
 * getCalendarsOfMonth reads the year from that field while making a synchronous
 * "queryMonthFeedDays" call. Tapping a date calls "queryDaySchedules". The callback builds an
 * adapter and posts QUERY_OK, and the handler then shows the list. A
 * "CHNAGE_CALENAAR_STATUS_BROADCASE" broadcast reruns initEvent, which resets the listeners and
 * reloads the current month's marks.
 */
package com.meltano.hnu.ui.activity.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.adapter.CalendarListAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日程安排界面
 */
public class TaskCalendarActivity extends BaseMSCActivity implements
		View.OnClickListener {
	private View add_schedule;
	private View view;
	private ListView showList;
	private View right_info_btn;

	private CalendarView calendar;

	private ArrayList<String> markDay = new ArrayList<String>();
	private Calendar calList;
	private Map<String, Object> params;
	private Map<String, Object> response;
	private List<Map<String, Object>> list;
	private CalendarListAdapter cla;
	private Calendar cal;
	// 异步查询月历显示小圆点
	private List<List<Calendar>> calsList;
	private List<List<Calendar>> data;
	private static final int QUERY_FAILED = 1000;
	private static final int QUERY_OK = 1001;

	/**
	 * Created in a field initializer on the main thread, so messages are handled there no matter
	 * which thread sends them, and the list view may be touched here.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_FAILED:
				ToastManager.getInstance(TaskCalendarActivity.this).showToast(
						"查询日程失败");
				break;
			case QUERY_OK:
				showList.setVisibility(View.VISIBLE);
				showList.setAdapter(cla);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_task_calendar);
		initView();
		
		initEvent();
	}

	private void initView() {
		// The receiver is registered here rather than in initEvent, so it is registered once per
		// onCreate.
		IntentFilter ifr = new IntentFilter("CHNAGE_CALENAAR_STATUS_BROADCASE");
		 this.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction()!=null&&intent.getAction().equals("CHNAGE_CALENAAR_STATUS_BROADCASE")){
						// Rerunning initEvent sets fresh listeners and starts a new query for the
						// month containing today.
						initEvent();
					}
				}
			}, ifr);
		TextView t = (TextView) findViewById(R.id.common_title_view);
		t.setText("日程安排");
		
		right_info_btn = WindowTitleUtil.getRightLayout(this, 0);
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		
		calendar = (CalendarView) findViewById(R.id.calendar);
		add_schedule = findViewById(R.id.add_schedule);
		add_schedule.setOnClickListener(this);
		calList = Calendar.getInstance();
		showList = (ListView) findViewById(R.id.calendar_list);
		showList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items must be maps holding all six keys below, because a missing
				// key makes toString throw a NullPointerException.
				Map<String, Object> map = (Map<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(TaskCalendarActivity.this,
						ActionDetailActivity.class);
				intent.putExtra("title", map.get("scheduleName").toString());
				intent.putExtra("starttime", map.get("startTime").toString());
				intent.putExtra("endtime", map.get("endTime").toString());
				intent.putExtra("remind", map.get("earlyRemind").toString());
				intent.putExtra("id", map.get("scheduleId").toString());
				intent.putExtra("wholeday", map.get("isWholeDay").toString());
				startActivity(intent);
			}

		});

	}

	private void initEvent() {

		// 选择日期
		calendar.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {

			public void onDateUnselected(Date date) {

			}

			// Builds a yyyyMMdd key. For example, day 5 of Calendar month index 2 gives day "05"
			// and month "03", so the key is the year followed by "0305".
			public void onDateSelected(Date date) {
				params = new HashMap<String, Object>();
				calList.setTime(date);
				String day = calList.get(Calendar.DAY_OF_MONTH) + "";
				// Calendar.MONTH is zero-based, hence the +1.
				String month = (calList.get(Calendar.MONTH) + 1) + "";
				if (Integer.valueOf(day) < 10) {
					day = "0" + day;
				}
				if (Integer.valueOf(month) < 10) {
					month = "0" + month;
				}
				params.put("day", calList.get(Calendar.YEAR) + month + day);
				ServerEngine.serverCall("queryDaySchedules", params,
						new ServerCallback() {

							@SuppressWarnings("unchecked")
							public boolean serverCallback(String service_name,
									Map<String, Object> backMap,
									boolean result_state, int serviceCallCode,
									String errorMsg,
									Map<String, Object> request_params) {
								// On failure or a null map nothing is shown, and the list keeps
								// whatever it showed before.
								if (result_state) {
									if (backMap != null) {
										list = (List<Map<String, Object>>) backMap
												.get("schedules");
										cla = new CalendarListAdapter(list,
												TaskCalendarActivity.this);
										// The adapter is built here, but it is attached only in
										// the handler's QUERY_OK branch.
										handle.sendEmptyMessage(QUERY_OK);
									}

								}
								return false;
							}
						});

			}
		});

		// 切换月份时重新标记日期
		calendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {
			public void onChangedToPreMonth(Date dateOfMonth) {
				// dateOfMonth is a date inside the newly shown month, which the task uses to pick
				// the month to query.
				new GetCalendarsOfMonthTask(dateOfMonth).execute();

			}

			public void onChangedToNextMonth(Date dateOfMonth) {
				new GetCalendarsOfMonthTask(dateOfMonth).execute();

			}
		});
		// Loads the marks for the current month when the screen opens.
		new GetCalendarsOfMonthTask(Calendar.getInstance().getTime()).execute();
	}

	/**
	 * Expects a year string and a 1-based month string, and reads the year again from the cal
	 * field, which doInBackground must set first. The call is synchronous, so it must run off the
	 * main thread. For example, month "7" becomes "07" and the request month is the year followed
	 * by "07".
	 */
	@SuppressWarnings("unchecked")
	private List<List<Calendar>> getCalendarsOfMonth(String date, String month) {
		if (Integer.valueOf(month) < 10) {
			month = "0" + month;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("month", cal.get(Calendar.YEAR) + "" + month);
		response = ServerEngine
				.serverCallSync("queryMonthFeedDays", params);
		Map<String, Object> head = response == null ? null : (Map<String, Object>) response.get("head");
		// If the call failed (no response), or head is missing or not successful, the method returns
		// data from the last successful call, which may be from another month, or null.
		if (head != null && head.get("success").equals("true")) {
			Map<String, Object> result = (Map<String, Object>) response
					.get("data");
			// Each entry is a day-of-month number as a string.
			markDay = (ArrayList<String>) result.get("days");
			data = new ArrayList<List<Calendar>>();
			int y = Integer.parseInt(date);
			// Converted back to zero-based for Calendar.set.
			int m = Integer.parseInt(month) - 1;
			List<Calendar> feeds = new ArrayList<Calendar>();
			for (int i = 0; i < markDay.size(); i++) {
				int d = Integer.valueOf(markDay.get(i));
				Calendar cal = Calendar.getInstance();
				// set leaves milliseconds at the value from getInstance, so the time is midnight
				// plus the current millisecond.
				cal.set(y, m, d, 0, 0, 0);
				feeds.add(cal);
			}
			data.add(feeds);

			List<Calendar> calendars = new ArrayList<Calendar>();
			for (int i = 0; i < markDay.size(); i++) {
				int d = Integer.valueOf(markDay.get(i));
				Calendar cal = Calendar.getInstance();
				cal.set(y, m, d, 0, 0, 0);
				calendars.add(cal);
			}
			// data always holds two equal lists after a successful call, which satisfies the size
			// > 1 check in onPostExecute.
			data.add(calendars);
		}

		return data;
	}

	/**
	 * doInBackground writes the shared cal and calsList fields, and onPostExecute reads calsList
	 * on the main thread to mark the calendar.
	 */
	class GetCalendarsOfMonthTask extends AsyncTask<Object, Object, String> {
		Date dateOfMonth;

		public GetCalendarsOfMonthTask(Date dateOfMonth) {
			this.dateOfMonth = dateOfMonth;
		}

		@Override
		protected String doInBackground(Object... params) {
			cal = Calendar.getInstance();
			cal.setTime(dateOfMonth);
			calsList = getCalendarsOfMonth(cal.get(Calendar.YEAR) + "",
					(cal.get(Calendar.MONTH) + 1) + "");
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the first list is used, and the month is passed zero-based as Calendar returns
			// it.
			if (calsList != null && calsList.size() > 1) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateOfMonth);
				calendar.markDatesOfMonth(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), true, true, calsList.get(0));
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.add_schedule:
			Intent intent = new Intent(TaskCalendarActivity.this,
					CreateScheduleActivity.class);
			startActivity(intent);
			break;
		// The back control from WindowTitleUtil is matched by this id.
		case R.id.common_top_left_layout:
			finish();
			break;

		default:
			break;
		}

	}

}
