/*
 * Routes system and app broadcasts to MessageService or to a notification. Nothing happens while
 * no user id is stored or the push state is ABANDON. Heartbeat and unlock broadcasts start the
 * service with WHAT=HEART, boot with BOOT, and a connectivity change with NET only when a network
 * is present. The app's own message broadcast raises a notification, and a forced-logout message
 * clears credentials and sets ABANDON, which the early checks then use to ignore later broadcasts.
 */
package com.meltano.hnu.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.NetworkUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.notice.NotificationUtils;

public class AlarmReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("", "FLAG----AlarmReceive-ring...ring..."+intent.getAction()+"   userid="+DE.getUserId());
		
		String acttion = intent.getAction();
		
		// These two early returns gate every branch below, so setting ABANDON further down stops
		// all later handling.
		if (  StringUtil.isBlank(DE.getUserId())) {
			return;
		} 
		//判断登录用户是否放弃推送服务
		if(DE.getMqttSettingState().equals("ABANDON")){
			return;
		}
		
		
		if ("CSU_HEART_PACKAGE".equals(acttion)||"android.intent.action.USER_PRESENT".equals(acttion)) {
			if ("CSU_HEART_PACKAGE".equals(acttion)) {
				Log.d("RemoteMessageService", "心跳广播启动MessageService!");
			} else {
				Log.d("RemoteMessageService", "手机解锁启动MessageService!");//android.intent.action.USER_PRESENT
			}
			
			
			Intent heartIntet = new Intent(context, MessageService.class);
			heartIntet.putExtra("WHAT", "HEART");
			context.startService(heartIntet);
			
			
		}else if ("android.intent.action.BOOT_COMPLETED".equals(acttion)) {
			//开机启动
			Log.d("RemoteMessageService", "系统启动完成后启动MessageService!");

			Intent bootIntent = new Intent(context, MessageService.class);
			bootIntent.putExtra("WHAT", "BOOT");
			context.startService(bootIntent);
		}else if("android.net.conn.CONNECTIVITY_CHANGE".equals(acttion)){

			//网络切换
			if(!NetworkUtil.hasNetwork(context)){
				Log.e("", "FLAG----AlarmReceive-ring...ring...not net"+"  do mothing！！");
				return;
			}
			Log.d("RemoteMessageService", "网络变化启动MessageService!");
			
			Intent bootIntent = new Intent(context, MessageService.class);
			bootIntent.putExtra("WHAT", "NET");
			context.startService(bootIntent);
			
		}else if (DE.getMessageBroadcastName().equals(acttion)) {
			// 推送服务展示信息
			String sessionId = intent.getStringExtra("sessionId");
			// The notification is skipped only when the message detail screen is open on the same
			// session the message belongs to.
			if(!"MessageDetailViewActivity".equals(MSCApplication.getInstance().currentAcivity)
					|| !sessionId.equals(MSCApplication.getInstance().currentSessionId)){
				NotificationUtils.sendNotification(DE.getApplicationContext(), intent);
			}
			
			//收到被踢下线或者账号在另一设备登陆的消息
			if("login_destory".equals(sessionId) || "login_out".equals(sessionId)){
				//清空用户
				DE.setUserId("");
				// Emptying the stored user id together with the ABANDON state makes the checks at
				// the top of onReceive return on every later broadcast until a login sets them
				// again.
				DE.setUserPassword("");
				//定制推送状态为放弃
				DE.setMqttSettingState("ABANDON");
				
//				(%userId%=%login_destory%) 账号在另一设备登陆 
//				(%userId%=%login_out%) 非正常退出
			}
		}

	}

}
