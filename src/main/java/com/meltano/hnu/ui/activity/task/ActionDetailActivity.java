/*
 * Shows one schedule entry built from the extras of the launching Intent and offers edit and
 * delete. initview renders the title, the reminder label from returnEarlyRemind and a start-end
 * range from formatTime, with or without clock times depending on the wholeday extra. Edit hands
 * the extras to CreateScheduleActivity in edit mode. Delete asks for confirmation, calls the
 * deleteSchedule service and reports the result through the handler. Every pause sends a refresh
 * broadcast for the calendar.
 */
package com.meltano.hnu.ui.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ActionDetailActivity extends BaseMSCActivity implements
		View.OnClickListener {

	private TextView time;
	private TextView title;
	private TextView remind;
	private View editview;
	private View deleteView;
	private Intent intent;
	private static final int DELETE_OK = 100;
	private static final int DELETE_FAIL = 101;
	
	/**
	 * The Handler is created with the activity on the main thread, so server results posted here
	 * show their toast and call finish there. Only a successful delete closes the screen.
	 */
	Handler handle = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_OK:
				ToastManager.getInstance(ActionDetailActivity.this).showToast("删除日程成功");
				finish();
				break;
			case DELETE_FAIL:
				ToastManager.getInstance(ActionDetailActivity.this).showToast("删除日程失败");
				break;
			default:
				break;
			}
		}
	};

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_detail);
		initview();
	}
	
	
	private void initview() {
		intent = getIntent();
		title = (TextView) findViewById(R.id.action_title);
		time = (TextView) findViewById(R.id.action_time);
		remind = (TextView) findViewById(R.id.action_remind);
		editview = findViewById(R.id.action_edit);
		deleteView = findViewById(R.id.action_delete);
		deleteView.setOnClickListener(this);
		editview.setOnClickListener(this);
		TextView commontitle = (TextView) findViewById(R.id.common_title_view);
		commontitle.setText("活动详情");
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// Each extra read with toString here must be present, or the call throws
		// NullPointerException.
		title.setText(getIntent().getStringExtra("title").toString());
		remind.setText(returnEarlyRemind(getIntent().getStringExtra("remind").toString()));
		//判断是否是全天事件
		if(getIntent().getStringExtra("wholeday").equals("1")){
			// Only the exact text 1 counts as whole day, which shows month, day and weekday at
			// both ends. Any other value also adds the hour and minute.
			time.setText(formatTime(getIntent().getStringExtra("starttime").toString(),true)+"-"+formatTime(getIntent().getStringExtra("endtime").toString(),true));
		}else{
			time.setText(formatTime(getIntent().getStringExtra("starttime").toString(),false)+"-"+formatTime(getIntent().getStringExtra("endtime").toString(),false));
			
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_top_left_layout:
			finish();
			break;
		case R.id.action_edit:
			// The reminder goes over as its on-screen label, not its code. CreateScheduleActivity
			// turns labels back into codes when it saves.
			Intent intent = new Intent(ActionDetailActivity.this,CreateScheduleActivity.class);
			intent.putExtra("edit", "ok");
			intent.putExtra("title", getIntent().getStringExtra("title").toString());
			intent.putExtra("starttime", getIntent().getStringExtra("starttime").toString());
			intent.putExtra("endtime", getIntent().getStringExtra("endtime").toString());
			intent.putExtra("remind", remind.getText().toString());
			intent.putExtra("id", getIntent().getStringExtra("id").toString());
			intent.putExtra("wholeday",getIntent().getStringExtra("wholeday").toString());
			startActivity(intent);
			break;
		case R.id.action_delete:
			
			new ConfirmDialog(ActionDetailActivity.this, getResources().getString(R.string.hint), "您确定要删除此活动吗?",
					new OnClickOKListener() {
						@Override
						public void doOK(){
							Map<String,Object> map = new HashMap<String, Object>();
							// The request carries only the id extra. Success needs both a non-null
							// data map and a true status.
							map.put("scheduleId",getIntent().getStringExtra("id").toString());
							ServerEngine.serverCall("deleteSchedule", map, new ServerCallback() {
								
								@Override
								public boolean serverCallback(String id, Map<String, Object> data,
										boolean status, int stateCode, String desc,
										Map<String, Object> request_params) {
									if(data!=null&&status){
										handle.sendEmptyMessage(DELETE_OK);
									}else{
										handle.sendEmptyMessage(DELETE_FAIL);
									}
									return false;
								}
							});
						}

						@Override
						public void doCancel() {

						}
					}).show();
			break;

		default:
			break;
		}
	}
	
	
	//格式化时间
		public String formatTime(String str,boolean iswholeday){
			
			Calendar cal = Calendar.getInstance();
			try {
				// If parsing fails, the stack trace is printed and cal keeps the current time, so
				// today's date is shown.
				cal.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(str));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String time;
			if(iswholeday){
				// MONTH is zero-based, so +1; DAY_OF_WEEK - 1 indexes 日 (Sunday) to 六 (Saturday).
				time = cal.get(Calendar.MONTH) + 1 + "月" + cal.get(Calendar.DATE)
						+ "日" + "星期" + "日一二三四五六".charAt(cal.get(Calendar.DAY_OF_WEEK) - 1);
			}else{
				// Hour and minute are cut from the raw string at offsets 8-10 and 10-12, so digits
				// 1430 there show as 14:30分 even if parsing failed.
				time = cal.get(Calendar.MONTH) + 1 + "月" + cal.get(Calendar.DATE)
						+ "日" + "星期" + "日一二三四五六".charAt(cal.get(Calendar.DAY_OF_WEEK) - 1)+" "+str.substring(8, 10)+":"+str.substring(10, 12)+"分";
			}
			
			return time;
		}
	
	//页面暂停时通知日历刷新
		@Override
		protected void onPause() {
			super.onPause();
			// This is sent on every pause, including when the edit screen opens on top.
			Intent intent = new Intent("CHNAGE_CALENAAR_STATUS_BROADCASE");
			sendBroadcast(intent);
		}
		
	
	/**
	 * Reverses CreateScheduleActivity.returnEarlyRemind. -1 means no reminder and 0 means at the
	 * start. The suffixes m, h and d mean minutes, hours and days, and 7d is shown as one week.
	 * Any unknown code shows 5分钟前.
	 */
	private String returnEarlyRemind(String str) {
		return str.equals("-1") ? "不提醒" : (str.equals("0") ? "活动开始前"
				: (str.equals("5m") ? "5分钟前"
						: (str.equals("10m") ? "10分钟前"
								: (str.equals("15m") ? "15分钟前" : (str
										.equals("30m") ? "30分钟前" : (str
										.equals("1h") ? "1个小时前" : (str
										.equals("1d") ? "1天前" : (str
										.equals("2d") ? "2天前" : (str.equals("7d") ? "1周前"
										: "5分钟前")))))))));
	}

}
