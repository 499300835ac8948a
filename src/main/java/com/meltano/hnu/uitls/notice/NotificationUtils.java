/*
 * Turns an incoming push intent into a status-bar notification, or only a beep and vibration when
 * the app is in front. sendNotification throttles calls and stores a builder and intent in static
 * fields. It then posts a new-version notice directly, sends group sessions to an async
 * queryGroupInfo call whose reply the handler uses to post the notice, or fills in session text
 * and hands off to the private sendNotification. Because the handler reads the static builder,
 * intent, con and manager later, it uses whatever the most recent call left in them.
 */
package com.meltano.hnu.uitls.notice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.login.NewVersionActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtils {

	/**
	 * Notification id and PendingIntent request code for message notices; it differs from the
	 * version code so one kind never replaces the other.
	 */
	private static int commonNotionCode = 1000;//消息编号
	private static int versionNotionCode = 10001;//版本编号，通知编号不能一样
	
	/**
	 * Vibration pattern: wait 500 ms, then vibrate for 1000 ms.
	 */
	private static long []virabtetime = new long[]{500,1000};
	
	/**
	 * Time of the last accepted call; it is null until the first call, so the first call always
	 * passes the throttle.
	 */
	private static Date lastShowTime;
	private static Intent intent;
	private static PendingIntent mqPendingIntent;
	private static NotificationCompat.Builder builder;
	private static NotificationManager mqNotificationManager;
	private static Context con;
	private static SoundPool soundPool;
	private static MessageSession session=null;
	
	private static final int QUERY_GROUP_INFO_OK = 1101;
	private static final int QUERY_GROUP_INFO_ERR = 1102;
	private static Contact currGroup;
	
	/**
	 * 显示通知
	 */
	public synchronized static void sendNotification(Context context,Intent intentDate) {
		// Calls are dropped until DateUtil.getDiffByDate reports a gap of at least 5 since the
		// last accepted call. The time is reset before any other check, so even a logout id uses
		// up the window.
		if (lastShowTime == null
				|| DateUtil.getDiffByDate(lastShowTime) >= 5) {
			lastShowTime = new Date();
			con = context;
			String str = intentDate.getStringExtra("sessionId");
			// Login-expiry and logout pushes show nothing.
			if ("login_destory".equals(str)||"login_out".equals(str)) {
				return;
			}
			if (str.equals("new_version") ||str.equals("login_destory")) {
				str = "new_version";
			} else {
				str = "new_message";
			}
			mqNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mqPendingIntent = null;
			builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setWhen(System.currentTimeMillis());
			// Sound and vibration are on unless the global variables hold exactly "OFF"; an unset
			// value counts as on.
			builder.setSound(!"OFF".equals(DE.getGlobalVar("ISSOUND")) ? Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + R.raw.beep) 
					:null);
			
			builder.setVibrate(!"OFF".equals(DE.getGlobalVar("ISVIBRATE")) ? virabtetime 
					: null);
			
			intent = new Intent();
			intent.putExtra("flag", "Notice");
			intent.putExtra("sessionId", intentDate.getStringExtra("sessionId"));
			
			if ("new_version".equals(str)) {
				intent.setClass(context, NewVersionActivity.class);
				mqPendingIntent = PendingIntent.getActivity(context, versionNotionCode,intent, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentTitle("新版本");
				builder.setContentText("发现新版本");
				builder.setContentIntent(mqPendingIntent);
				mqNotificationManager.notify(versionNotionCode, builder.build());
			}else{
				
				//支持推送至群，状态栏> 小赤> 点击后 弹开至群会话
				try {
					// Group sessions are those of type "p2g" or whose id contains "usergrp"; for
					// them the display waits on the server reply, and a missing contact row is
					// only logged.
					session = MessageSessionDao.queryMsgSessionById(intentDate.getStringExtra ("sessionId"));
					
					if(session!=null && ("p2g".equals(session.sessionType) || session.sess_id.contains("usergrp"))){
						currGroup = ContactDao.getContactById(session.oppositeId);
						
						if(currGroup!=null){
							queryGroupInfoAsync(currGroup);  //先判断是不是消息助手，是消息助手则不会显示
						}else{
							Log.e("", "NotificationUtils currGroup=null? "+(currGroup==null));
						}
					}else if(!(intentDate.getStringExtra ("sessionId")).equals("-1")){	//消息助手不需要通知栏提醒
						if(!StringUtil.isObjEmpty(session)){
							intent.setClass(con, MessageDetailViewActivity.class);
							intent.putExtra ("messtype", "4");
							intent.putExtra ("sessionId", session.sess_id);
							builder.setContentTitle(session.title);
							builder.setContentText(session.text);
							
						}else{
							intent.setClass(con, MainActivity.class);
							
							builder.setContentTitle("新消息");
							builder.setContentText("您收到一条消息");
						}
						// FLAG_UPDATE_CURRENT with a fixed request code makes the pending intent
						// carry this call's extras instead of those from an earlier call.
						mqPendingIntent = PendingIntent.getActivity(con, commonNotionCode,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			
						builder.setContentIntent(mqPendingIntent);
						
						sendNotification(context);
					}
				
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// 判断APP是否在后台
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
	            if (context.getPackageName().equals(info.processName)) {
	            	// Only the process named after the package counts; if none is found the app is
	            	// treated as being in the foreground.
	            	return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	            }
			}
		}
		return false;
	}
	
	static Handler handler = new Handler(){
		private String isNotify;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Only a successful reply is handled, and the notice is posted only when the group
			// map's isNotify is "1"; errors and other values show nothing.
			case QUERY_GROUP_INFO_OK:
				// isNotify为1时才显示通知
				isNotify=(String)((Map<String,Object>)((Map<String, Object>)msg.obj)
						.get("group")).get("isNotify");
				if(isNotify!=null && isNotify.equals("1")){
					intent.setClass(con, MainActivity.class);
					mqPendingIntent = PendingIntent.getActivity(con, commonNotionCode,intent,PendingIntent.FLAG_UPDATE_CURRENT);
					
					builder.setContentTitle("新消息");
					builder.setContentText("收到一条消息！");
					
					builder.setContentIntent(mqPendingIntent);
					mqNotificationManager.notify(commonNotionCode, builder.build());
				}
				break;
			}
		}
	};
	
	private static void sendNotification(Context context) {
		if (isBackground(context)) { // 如果在后台
			// In the background the notice reuses commonNotionCode, which replaces any earlier
			// message notice.
			mqNotificationManager.notify(commonNotionCode, builder.build());
		} else { // 在前台
			if(!"OFF".equals(DE.getGlobalVar("ISSOUND"))){
				soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
				// play waits for the load-complete callback because SoundPool loads the sample
				// asynchronously.
				final int sourceid = soundPool.load(con, R.raw.beep, 1);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
						soundPool.play(sourceid, 1, 1, 0, 0, 1);
					}
				});
			}
			if(!"OFF".equals(DE.getGlobalVar("ISVIBRATE"))){
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 100, 1000};
				// A repeat index of -1 runs the pattern once.
				vibrator.vibrate(pattern, -1);
			}		
		}
	}

	public static void cancelAllNotification(Context context) {
		NotificationManager mqNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mqNotificationManager.cancelAll();
	}
	
	/**
	 * 异步请求获取群组详情
	 * @param contact
	 */
	private static void queryGroupInfoAsync(Contact contact) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupId", contact.ID);
		ServerEngine.serverCall("queryGroupInfo", data, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				
				Message msg = Message.obtain();
				// The reply goes through the handler so the notification is built on the handler's
				// looper thread; the data map travels in msg.obj.
				msg.what=success?QUERY_GROUP_INFO_OK:QUERY_GROUP_INFO_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				
				return true;
			}
		});
	}
	
}
