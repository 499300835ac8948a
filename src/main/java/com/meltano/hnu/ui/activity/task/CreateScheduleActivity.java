/*
 * Form for creating a schedule entry or, when opened with edit=ok, updating an existing one. The
 * start and end fields hold display text in the yyyy年MM月dd日 layout, with HH:mm added unless whole
 * day is checked. The pickers write that text, and the finish button cuts it back into
 * yyyyMMddHHmmss strings for the server. The reminder label chosen in a bottom dialog becomes a
 * code through returnEarlyRemind. The server's answer comes back through handler, which shows a
 * toast and closes the screen on success.
 */
package com.meltano.hnu.ui.activity.task;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.dialog.CustomDialog;
import com.meltano.hnu.uitls.DateTimePickDialogUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreateScheduleActivity extends BaseMSCActivity implements
		View.OnClickListener {

	private View lin_btn;
	/**
	 * This is set to the current time once in initview. Every timed picker receives it, formatted,
	 * instead of the text already in its field.
	 */
	private Date date;
	private View set_starttime;
	private View set_endttime;
	private EditText startDateTime;
	private EditText endtime;
	private View more_choices;
	private Date date2; 
	private Date date1;
	private EditText edit_content;
	private CheckBox is_whole_day;
	private TextView tv_remind;
	private CustomDialog remindMsgDialog;
	private View remind;
	/**
	 * These are re-bound each time the reminder dialog is inflated. onClick reads the label text
	 * of whichever button was tapped.
	 */
	private Button noRemind, beforeBegin, beforeFiveMinutes, beforeTenMinutes,
			beforeFifMinutes, beforeThirtyMinutes, oneHour, oneDay, twoDay,
			oneWeek, cancel;
	/**
	 * Both whole-day pickers share this. They open at its date and write the picked date back into
	 * it, so after a start pick the end picker opens on that same day.
	 */
	private Calendar ca;
	/**
	 * This is set in initdata. On finish it is read again to choose between update and add and to
	 * get the id.
	 */
	private Intent intent;
	// 提示语
	private static final int SUBMITOK = 100;
	private static final int SUBMITFFAIL = 101;

	/**
	 * This is posted after whetherOrNotComplete has already toasted the specific blank field, so
	 * the user sees two messages.
	 */
	private static final int WHETHERORNOT = 102;
	private static final int UPDATEOK = 103;
	private static final int UPDATEFAIL = 104;

	/**
	 * ServerEngine callbacks post here, so results are handled on the main thread this Handler was
	 * created on. Failures carry the server's desc as msg.obj for the toast. A successful update
	 * reopens TaskCalendarActivity, while a successful create broadcasts the calendar refresh
	 * action instead.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case UPDATEOK:
				
				ToastManager.getInstance(CreateScheduleActivity.this).showToast("日程更改成功");
				finish();
				Intent intent = new Intent(CreateScheduleActivity.this,TaskCalendarActivity.class);
				startActivity(intent);
				break;
				
			case UPDATEFAIL:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast((String) msg.obj);
				break;
			case SUBMITOK:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast("日程创建成功");
				Intent onefreshIntent = new Intent("CHNAGE_CALENAAR_STATUS_BROADCASE");
				sendBroadcast(onefreshIntent);
				finish();
				break;
			case SUBMITFFAIL:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast((String) msg.obj);
				break;
			case WHETHERORNOT:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast("请输入完整的信息");
				break;
			}
		}
	};


	/**
	 * Timed output is 17 characters and whole-day output is 11, the lengths the finish handler
	 * checks and slices.
	 */
	private String formatDate(Date date,boolean iswholeday) {
		SimpleDateFormat sf ;
		if(!iswholeday){
			sf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		}else{
			sf = new SimpleDateFormat("yyyy年MM月dd日");
		}
		return sf.format(date);
	}

	// 页面初始化
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_schedule);
		initview();
		initdata();
	}

	/**
	 * This runs after initview because it writes into the views initview looks up. In edit mode
	 * the wholeday extra must be present. starttime and endtime arrive as yyyyMMddHHmmss, and
	 * gettime turns them into the same text the pickers write, so saving without touching them
	 * sends the same values back. The remind extra is already a label.
	 */
	private void initdata() {
		intent = getIntent();
		if(intent.getStringExtra("edit")!=null&&intent.getStringExtra("edit").equals("ok")){
			edit_content.setText(intent.getStringExtra("title"));
			if(intent.getStringExtra("wholeday").equals("1")){
				startDateTime.setText(gettime(intent.getStringExtra("starttime"),true));
				endtime.setText(gettime(intent.getStringExtra("endtime"),true));
				is_whole_day.setChecked(true);
			}else{
				startDateTime.setText(gettime(intent.getStringExtra("starttime"),false));
				endtime.setText(gettime(intent.getStringExtra("endtime"),false));
				is_whole_day.setChecked(false);
			}
			
			tv_remind.setText(intent.getStringExtra("remind"));
		}	
	}

	private void initview() {
		ca = Calendar.getInstance();
		set_starttime = findViewById(R.id.set_starttime);
		set_endttime = findViewById(R.id.set_endttime);
		set_starttime.setOnClickListener(this);
		set_endttime.setOnClickListener(this);
		tv_remind = (TextView) findViewById(R.id.tv_remind);
		date = new Date();
		edit_content = (EditText) findViewById(R.id.edit_content);
		is_whole_day = (CheckBox) findViewById(R.id.is_whole_day);
		// The back and finish areas of the shared title bar are handled in onClick under the
		// common_top_left_layout and lin_common_right_function cases.
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		lin_btn = WindowTitleUtil.getRightLayout(this, "完成");
		TextView commontitle = (TextView) findViewById(R.id.common_title_view);
		commontitle.setText("创建日程");
		startDateTime = (EditText) findViewById(R.id.starttime);
		endtime = (EditText) findViewById(R.id.endtime);
		more_choices = findViewById(R.id.more_choices);
		remind = findViewById(R.id.remind);
		backBtn.setVisibility(View.VISIBLE);
		more_choices.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		lin_btn.setOnClickListener(this);
		remind.setOnClickListener(this);
	}

	/**
	 * One listener serves the form, the title bar and the buttons inside the reminder dialog, and
	 * view ids tell them apart.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_starttime:
			// 是否是全天
			if (is_whole_day.isChecked()) {
				// Whole-day mode uses the plain date picker, opened at ca's current date.
				DatePickerDialog dpd = new DatePickerDialog(
						CreateScheduleActivity.this,
						0,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// ca.set leaves ca's time-of-day fields as they were, but
								// formatDate with true drops them from the text.
								ca.set(year, monthOfYear, dayOfMonth);
								date2 = ca.getTime();
								String time1 = formatDate(date2,true);
								startDateTime.setText(time1);
							}
						}, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
						ca.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			} else {
				// Timed mode passes the target EditText to DateTimePickDialogUtil, which fills it
				// with the chosen value.
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						CreateScheduleActivity.this, formatDate(date,false));
				dateTimePicKDialog.dateTimePicKDialog(startDateTime);
			}
			break;
		case R.id.set_endttime:
			// 是否是全天
			if (is_whole_day.isChecked()) {
				DatePickerDialog dpd = new DatePickerDialog(
						CreateScheduleActivity.this,
						0,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								ca.set(year, monthOfYear, dayOfMonth);
								date1 = ca.getTime();
								String time2 = formatDate(date1,true);
								endtime.setText(time2);
							}
						}, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
						ca.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			} else {
				DateTimePickDialogUtil endTimePicKDialog = new DateTimePickDialogUtil(
						CreateScheduleActivity.this, formatDate(date,false));
				endTimePicKDialog.dateTimePicKDialog(endtime);
			}
			break;
		case R.id.more_choices:
			// This reveals the extra options section, and the more-choices button hides itself so
			// it can be used only once.
			more_choices.setVisibility(View.GONE);
			findViewById(R.id.add_more_choices).setVisibility(View.VISIBLE);
			break;
		case R.id.remind:
			// The dialog layout is inflated fresh on every tap, so the button fields always point
			// at the dialog that is showing.
			View remindView = LayoutInflater.from(CreateScheduleActivity.this)
					.inflate(R.layout.dialog_remind, null);
			noRemind = (Button) remindView.findViewById(R.id.no_remind);
			beforeBegin = (Button) remindView
					.findViewById(R.id.before_begin_action);
			beforeFiveMinutes = (Button) remindView
					.findViewById(R.id.before_begin_fiveminuteaction);
			beforeTenMinutes = (Button) remindView
					.findViewById(R.id.before_begin_tenminuteaction);
			beforeFifMinutes = (Button) remindView
					.findViewById(R.id.before_begin_fifminuteaction);
			beforeThirtyMinutes = (Button) remindView
					.findViewById(R.id.before_begin_thirtyminuteaction);
			oneHour = (Button) remindView
					.findViewById(R.id.before_begin_onehouraction);
			oneDay = (Button) remindView
					.findViewById(R.id.before_begin_onedayaction);
			twoDay = (Button) remindView
					.findViewById(R.id.before_begin_twodayaction);
			oneWeek = (Button) remindView
					.findViewById(R.id.before_begin_oneweekaction);
			cancel = (Button) remindView.findViewById(R.id.cancel);
			noRemind.setOnClickListener(this);
			beforeBegin.setOnClickListener(this);
			beforeFiveMinutes.setOnClickListener(this);
			beforeTenMinutes.setOnClickListener(this);
			beforeFifMinutes.setOnClickListener(this);
			beforeThirtyMinutes.setOnClickListener(this);
			oneHour.setOnClickListener(this);
			oneDay.setOnClickListener(this);
			twoDay.setOnClickListener(this);
			oneWeek.setOnClickListener(this);
			cancel.setOnClickListener(this);
			remindMsgDialog = new CustomDialog(CreateScheduleActivity.this);
			float heihgt = getWindowManager().getDefaultDisplay().getHeight();
			remindMsgDialog.setDialogView(remindView);
			remindMsgDialog
					.setDialogGravity(android.view.Gravity.BOTTOM);
			remindMsgDialog
					.setDialogLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams wl = remindMsgDialog.getWindow()
					.getAttributes();
			// The height is written after setDialogLayout, so the last value set is 0.7 of the
			// display height, for example 1344 px on a 1920 px screen.
			wl.height = (int) (heihgt * 0.7); // 高度设置为屏幕的0.7
			remindMsgDialog.getWindow().setAttributes(wl);
			remindMsgDialog.show();
			break;
		case R.id.no_remind:
			// Each choice copies its button's label into tv_remind. That label, not a code, is
			// what returnEarlyRemind converts on save.
			tv_remind.setText(noRemind.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_action:
			tv_remind.setText(beforeBegin.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_fiveminuteaction:
			tv_remind.setText(beforeFiveMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_tenminuteaction:
			tv_remind.setText(beforeTenMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_fifminuteaction:
			tv_remind.setText(beforeFifMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_thirtyminuteaction:
			tv_remind.setText(beforeThirtyMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_onehouraction:
			tv_remind.setText(oneHour.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_onedayaction:	
			tv_remind.setText(oneDay.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_twodayaction:
			tv_remind.setText(twoDay.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_oneweekaction:
			tv_remind.setText(oneWeek.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.cancel:
			// Cancel closes the dialog and keeps the earlier choice.
			remindMsgDialog.dismiss();
			break;
			
		case R.id.common_top_left_layout://返回
			 finish();
			 break;
			 
		case R.id.lin_common_right_function://完成按钮处理事件
			// Nothing is sent unless the title, start and end all have non-blank text.
			if(whetherOrNotComplete()){
				Map<String, Object> map = new HashMap<String, Object>();
				String count = endtime.getText().toString();
				String count1 = startDateTime.getText().toString();
				if(!is_whole_day.isChecked()){
					// Offsets 0-4, 5-7 and 8-10 are year, month and day, and 12-14 and 15-17 are
					// hour and minute, which skips the "日 " pair. A whole-day date left in place
					// after unchecking gets a 00:00 time first.
					if(count1.length() < 17){
						count1 = count1 + " 00:00";
					}
					if(count.length() < 17){
						count = count + " 00:00";
					}
					map.put("startTime",count1.substring(0, 4)+count1.substring(5, 7)+count1.substring(8, 10)+count1.substring(12, 14)+count1.substring(15, 17)+"00");
					map.put("endTime",count.substring(0, 4)+count.substring(5, 7)+count.substring(8, 10)+count.substring(12, 14)+count.substring(15, 17)+"00");
				}else{
					// Whole-day mode keeps only the digits of the date prefix and sets the time to
					// 000000. A timed text left in the field after the box is checked has the same
					// prefix, so it slices correctly too.
					map.put("startTime",count1.substring(0, 4)+count1.substring(5, 7)+count1.substring(8, 10)+"000000");
					map.put("endTime",count.substring(0, 4)+count.substring(5, 7)+count.substring(8, 10)+"000000");
				}
				// The keys sent are startTime, endTime, earlyRemind, scheduleName and isWholeDay,
				// plus scheduleId on update.
				map.put("earlyRemind", returnEarlyRemind(tv_remind.getText().toString()));
				map.put("scheduleName", edit_content.getText().toString());
				map.put("isWholeDay", is_whole_day.isChecked()?"1":"0");
				//判断是否是编辑并且做更新或者提交操作
				if(intent.getStringExtra("edit")!=null&&intent.getStringExtra("edit").equals("ok")){
					// Update is chosen by the same edit=ok test that initdata uses, and the id
					// extra identifies the entry.
					map.put("scheduleId", intent.getStringExtra("id"));
					ServerEngine.serverCall("updateSchedule", map, new ServerCallback() {
						
						@Override
						public boolean serverCallback(String id, Map<String, Object> data,
								boolean status, int stateCode, String desc,
								Map<String, Object> request_params) {
							// Success needs a non-null data map and a true status. Otherwise the
							// server's desc is shown.
							if(data!=null&&status){
								handler.sendEmptyMessage(UPDATEOK);
							}else{
								Message failmessage = Message.obtain();
								failmessage.what = UPDATEFAIL;
								failmessage.obj = desc;
								handler.sendMessage(failmessage);
							}
							return false;
						}
					});
				}else{
					ServerEngine.serverCall("addSchedule", map, new ServerCallback() {
						
						@Override
						public boolean serverCallback(String id, Map<String, Object> data,
								boolean status, int stateCode, String desc,
								Map<String, Object> request_params) {
							if(data!=null&&status){
								handler.sendEmptyMessage(SUBMITOK);
							}else{
								Message failmessage = Message.obtain();
								failmessage.what = SUBMITFFAIL;
								failmessage.obj = desc;
								handler.sendMessage(failmessage);
							}
							return false;
						}
					});
				}
			}else{
				handler.sendEmptyMessage(WHETHERORNOT);
			}
			break;
			 
		}
	}

	
	/**
	 * Inverse of ActionDetailActivity.returnEarlyRemind: each dialog label maps to a code, from -1
	 * and 0 through 5m up to 7d. Any other text, empty included, is sent as 5m.
	 */
	private String returnEarlyRemind(String str) {
		return str.equals("不提醒") ? "-1" : (str.equals("活动开始前")?"0" : (str
				.equals("5分钟前") ? "5m" : (str.equals("10分钟前") ? "10m" : (str
				.equals("15分钟前") ? "15m" : (str.equals("30分钟前") ? "30m" : (str
				.equals("1个小时前") ? "1h" : (str.equals("1天前") ? "1d" : (str
				.equals("2天前") ? "2d" : (str.equals("1周前") ? "7d" : "5m")))))))));
	}

	
	 //完成按钮处理事件(信息是否完整)
		public boolean whetherOrNotComplete() {
			boolean isyes = false;
			// The checks run in the order title, start, end. Only the first blank field is
			// reported, and blank means empty after trim.
			if (edit_content.getText().toString().trim().length() == 0) {
				ToastManager.getInstance(this).showToast("请输入内容");
			} else if (startDateTime.getText().toString().trim().length() == 0) {
				ToastManager.getInstance(this).showToast("请输入开始时间");
			} else if (endtime.getText().toString().trim().length() == 0) {
				ToastManager.getInstance(this).showToast("请输入结束时间");
			} else {
				isyes = true;
			}
			return isyes;
		}
		
		/**
		 * Expects yyyyMMddHHmmss digits and rebuilds picker-style text. For example, digits 0930
		 * at offsets 8-12 become 09:30 after 日 and a space. Seconds are dropped, and str needs at
		 * least 12 characters in timed mode or 8 when whole day.
		 */
		public String gettime(String str,boolean iswholeday){
			String time;
			if(iswholeday){
				time = str.substring(0, 4)+"年"+str.substring(4, 6)+"月"+str.substring(6, 8)+"日";
			}else{
				 time = str.substring(0, 4)+"年"+str.substring(4, 6)+"月"+str.substring(6, 8)+"日 "+str.substring(8, 10)+":"+str.substring(10, 12);
			}
			return time;
		}
	
}
