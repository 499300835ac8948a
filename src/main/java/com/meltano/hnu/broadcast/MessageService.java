/*
 * Keeps a push subscription alive for the logged-in user and passes what arrives to the rest of
 * the app. onCreate schedules a repeating 5-minute RTC_WAKEUP broadcast to AlarmReceive, and
 * onStartCommand then acts on the "WHAT" extra (NET, HEART, START or BOOT) to take or drop a
 * partial wake lock and to reconnect when needed. connectMqttNow works on a new thread: it posts
 * an encrypted "checkIn" command through serverCallSync and encodeCmd, sends any updates to bound
 * clients through callback, and then opens an MQTTConnection to the mqttUrl the server returned.
 * Each MQTT message is decoded and started on LocalMsgHandleService with WHAT=PUSH. The static
 * mqttConnection is read and replaced from the main thread, from binder threads and from the
 * checkIn thread.
 */
package com.meltano.hnu.broadcast;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.ITaskCallback;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.service.LocalMsgHandleService;
import com.meltano.hnu.uitls.NetworkUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.UUID.UUID;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MessageService extends Service {
	public final static String TAG = "RemoteMessageService";
	
	/**
	 * Static, so a connection made by one instance of the service is still seen by the next
	 * onCreate, which reconnects only if it is missing or down.
	 */
	private static MQTTConnection mqttConnection= null;//MQ链接实体
	
	/**
	 * Kept so that cancelTickAlarm cancels the same broadcast that setAlarmBroadcast scheduled; it
	 * is null until onCreate runs.
	 */
	protected PendingIntent tickPendIntent;

	private boolean needReleaseLock=false;
	/**
	 * 60*1000 = 60000 ms. A lock counts as stale once more than this has passed since the time
	 * stored with MqttServiceHelp.setLastLockTime.
	 */
	private long lockTime=60*1000;

	/**
	 * Created once in onCreate and acquired without a timeout, so it stays held until
	 * releaseWakeLock runs.
	 */
	private PowerManager.WakeLock wakelock=null;
	
	/**
	 * Filled from the "mqttUrl" field of a successful checkIn reply and read by getMQTTConnection
	 * when it creates the client, so it stays empty until a checkIn succeeds.
	 */
	private String mqttUrl="";
	@Override
	public void onCreate() {
		Log.i(TAG, "FLAG---MQ(Service)服务  onCreate.........");
		super.onCreate();
        //启动闹钟服务Alarm
        setAlarmBroadcast();
		PowerManager pm = (PowerManager) MessageService.this.getSystemService(Context.POWER_SERVICE); 
		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MessageService.class.getName()); 

		//获取MQ链接
		if(mqttConnection == null||!mqttConnection.isMqttConctect()){
			Log.w(TAG, "FLAG---MQ(Service)  ---onCreate.....reconnect....");
			connectMqttNow();//若果mq没链接则重新
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "FLAG---MQ(Service)服务  onStartCommand..《1》......."+ MqttServiceHelp.getServiceUserId(this)+"   intent="+intent+"  startId="+startId);
		// A null intent is what a restarted sticky service receives. Either case returns without
		// touching the lock or the connection.
		if(intent==null||!NetworkUtil.hasNetwork(this)){
			Log.e(TAG, "FLAG---MQ(Service)服务  onStartCommand.....not net or abandon....");
			return START_STICKY;
		} 
		// Any WHAT value other than NET, HEART, START or BOOT, or a missing one, falls through and
		// does nothing.
		String what=intent.getStringExtra("WHAT");
		if("NET".equals(what)){
			
			 long lockStartTime=MqttServiceHelp.getLastLockTime(this);
			 // Math.abs also covers a clock set backwards. Example: last lock at 0 and now at
			 // 90000 gives 90000 > 60000, so the lock is released.
			 needReleaseLock=Math.abs(System.currentTimeMillis()-lockStartTime) > lockTime;
			 if(needReleaseLock)this.releaseWakeLock();
			 
			if(mqttConnection==null||!mqttConnection.isMqttConctect()){
				Log.w(TAG, "FLAG---MQ(Service)  ---onStartCommand..NET...reconnect....");
				connectMqttNow();
			}else {
				Log.w(TAG, "FLAG-- -MQ(Service)  ---onStartCommand..NET...mqtt alive....");
			}
		} else if ("HEART".equals(what)) {
			long onStartTime=System.currentTimeMillis();
			long lockStartTime=MqttServiceHelp.getLastLockTime(this);
			 needReleaseLock=Math.abs(System.currentTimeMillis()-lockStartTime) > lockTime;
			// The lock is taken only when it is free and the last lock time is under a minute old;
			// the timestamp is then reset to now. In every other case it is released. Example:
			// free and 30000 ms old leads to acquire; the next alarm 300000 ms later finds it held
			// and releases it.
			if(wakelock != null && !wakelock.isHeld() && !needReleaseLock) {
				Log.e(TAG, "FLAG---MQ(Service)  onStartCommand.....wake lock!....");
				MqttServiceHelp.setLastLockTime(onStartTime,this);
				wakelock.acquire(); 
			}else{
				this.releaseWakeLock();
			}
			if(mqttConnection==null||!mqttConnection.isMqttConctect()){
				Log.w(TAG, "FLAG---MQ(Service)  ---onStartCommand..HEART...reconnect....");
				connectMqttNow();
			}else{
				Log.w(TAG, "FLAG---MQ(Service)  ---onStartCommand..HEART...mqtt alive....");
			}
		} else if ("START".equals(what)||"BOOT".equals(what)) {
			// Resets the lock timestamp before acquiring. connectMqttNow is called even when a
			// connection exists, and the worker thread returns early when that connection is live.
			MqttServiceHelp.setLastLockTime(System.currentTimeMillis(),this);
			if(wakelock != null && !wakelock.isHeld()){
				Log.e(TAG, "FLAG---MQ(Service)  onStartCommand..START...wake lock!....");
				wakelock.acquire(); 
			}
			connectMqttNow();
		}
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "FLAG----------MQ(Service) onDestroy-----------");
		super.onDestroy();
		//卸载的时候也要释放锁
		this.releaseWakeLock();
		//--退出锁状态
	    this.cancelTickAlarm();
	    
	    //清空用户信息
	    MqttServiceHelp.clearLoingInfo(this);

		if(mqttConnection!=null){
			mqttConnection.disConnectMqtt();
			mqttConnection=null;
		}

	}
	
    //启动闹钟
    private void setAlarmBroadcast(){
		Log.d(TAG, "开启闹钟服务！");
            AlarmManager alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		    //通过给AlarmManager传递一个 PendingIntent，告诉 AlarmManager 要广播的操作。
            Intent intent = new Intent(this, AlarmReceive.class);
            intent.setAction("CSU_HEART_PACKAGE");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. setRepeating on
			// the same PendingIntent replaces the earlier alarm, so each onCreate leaves one
			// alarm: it fires at once and then every 300000 ms.
			tickPendIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			//每5分钟运行一次
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5*60*1000, tickPendIntent);
    }
    
	protected void cancelTickAlarm() {
		Log.d(TAG, "闹钟服务已结束！");
        AlarmManager alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(tickPendIntent);
	}
	
	protected void releaseWakeLock(){
		// The isHeld check keeps a second release of an already released lock from happening.
		if(wakelock != null && wakelock.isHeld()) {
			Log.e(TAG, "FLAG---MQ(Service)  onStartCommand.....set realease....");
			wakelock.release(); 
		}
	}
	
 	/**
 	 * Synchronized on the service, so only one checkIn runs at a time. It posts the encrypted
 	 * command in the form field "string", decodes the reply with ServerEngine.decodeCmd and
 	 * returns its "data" map. Any exception, such as a network error, a failed cast, or decodeCmd
 	 * returning null so that map.get throws, is printed and null is returned; connectMqttNow
 	 * treats null as a network failure.
 	 */
 	public  	  synchronized 	  Map<String, Object> serverCallSync(String name)
     {  
		Map<String, Object> data = null;
        HttpClient httpclient = new DefaultHttpClient();  
        HttpPost httppost = new HttpPost(ServerEngine.serverCallUrl());  
        try {
            String cmdString = encodeCmd(name);

            //将httpPost对象设定参数 ，参数是键值对的形式，所以我们选择使用list集合。
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("string", cmdString));//键/值
            //我们使用UrlEncodedFormEntity来专门转换URL编码的字符使他满足httpPost的要求
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost); 
            String response_string = EntityUtils.toString(response.getEntity());
            Map<String,Object> map = ServerEngine.decodeCmd(response_string);
            data = (Map<String, Object>)map.get("data") ;
            return data;
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<String, Object>();
            e.printStackTrace();
        }
		return data;
    }
 	
 	/**
 	 * Builds {"head": ..., "data": ...}. The head names the terminal, app and user from the stored
 	 * login info and the device Build fields; the data carries the client id, the user id, the
 	 * stored password decrypted with one native key, and version fields. The whole JSON is then
 	 * encrypted with a second native key.
 	 */
 	private String encodeCmd(String name){
        
        Map<String, Object> request = new HashMap<String, Object>();
        Map<String, Object> request_head = new HashMap<String, Object>();
        Map<String, Object> request_data = new HashMap<String, Object>();
        request_head.put("command_id", name);
        request_head.put("request_tick", "");
        request_head.put("terminal_id", MqttServiceHelp.getLoingInfo("terminal_id",this));
        request_head.put("terminal_name", MqttServiceHelp.getLoingInfo("terminal_name",this));
        request_head.put("app_id", "zhongnanim");
        request_head.put("app_version", MqttServiceHelp.getLoingInfo("appVersion",this));
        request_head.put("user_id", MqttServiceHelp.getLoingInfo("user_id",this));
        request_head.put("user_password", MqttServiceHelp.getLoingInfo("user_password",this));
        request_head.put("uuid", MqttServiceHelp.getLoingInfo("uuid",this));
        request_head.put("osName", Build.MODEL);
        request_head.put("osVersion", Build.VERSION.RELEASE);
        
        request_data.put("msgClientId", UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id",this)));
        request_data.put("userId", MqttServiceHelp.getLoingInfo("user_id",this));
        request_data.put("USER_PASSWORD",""+DES.decryptDES(MqttServiceHelp.getLoingInfo("user_password",this), StoreJNI.stringFromJNI()));
        request_data.put("AddressBookVersion", MqttServiceHelp.getLoingInfo("AddressBookVersion", this));
        request_data.put("appVersion", MqttServiceHelp.getLoingInfo("appVersion",this));
        
        request.put("head", request_head);
        request.put("data", request_data);
        Gson gson = new Gson();
        return DES.encryptDES(gson.toJson(request), StoreJNI.stringFromJNI2());
    }
	
	public void connectMqttNow() {
		
		// Without a stored user id nothing is started. Otherwise the work runs on a new thread, so
		// callers return before the checkIn or the connection finishes.
		if(MqttServiceHelp.getServiceUserId(this)==null){
			Log.e(TAG, "FLAG---MQ(Service)  connectMqttNow....loingUserInfo=null....");
			return;
		}
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
       			// A live connection stops the thread here. A dead one is torn down and dropped
       			// before a new one replaces it.
       			if(mqttConnection!=null&&mqttConnection.isMqttConctect()){
    				Log.d(TAG, "MQTT存在且网络正常，不进行checkIn");
    				return;
    			}else if(mqttConnection!=null){
    				Log.d(TAG, "MQTT存在但网络不正常，断掉重连！");
    				mqttConnection.disConnectMqtt();
    				mqttConnection=null;
    			}

    			final MQTTConnection conn = new MQTTConnection();
    			// Stored in the static before checkIn, so isMqttAlive sees a non-null object that
    			// is not yet connected while the request is running.
    			mqttConnection = conn;

        		Log.i(TAG, "FLAG---MQ 正在尝试连接到进行checkin>>>>>>>>>>>>>");
         		Map<String, Object> data = serverCallSync("checkIn");
         		String success ;
         		// The result is turned into text, so both the Boolean true and the string "true"
         		// pass the check below. A missing result counts as "false".
         		if(data != null && data.get("result")!= null){
         			success="" + data.get("result");
         		}else{
         			success="false";
         		}

         		if(data != null && "true".equals(success)){
					try {
						mqttUrl= StringUtil.Object2String(data.get("mqttUrl"));
						Log.e("mqttUrl", mqttUrl);
						List<Map<String,Object>> records=(List<Map<String, Object>>) data.get("msg");
						Map<String, Object> txl=(Map<String, Object>) data.get("txl");
						List<Map<String,Object>> updates=txl==null?null:(List<Map<String, Object>>) txl.get("updates");
						if (txl!=null&&txl.get("version") != null) {
							Log.d("", "FLAG  dealAndJudgeCheckinData  txl=" + txl.get("version"));
							MqttServiceHelp.setAdbookVersion((String) txl.get("version"),MessageService.this);
						}
						// Clients are called back only when the reply has address book updates or
						// message records, and only then is the lock timestamp refreshed.
						if(!StringUtil.isObjEmpty(updates)||!StringUtil.isObjEmpty(records)){
							HashMap<String, Object> hashdata=new HashMap<String, Object>(data);
							callback(hashdata);
							
							if (!StringUtil.isObjEmpty(txl) ) {
								String version = StringUtil.Object2String(txl.get("version"));
								if (!StringUtil.isEmpty(version))MqttServiceHelp.setAdbookVersion(version, MessageService.this);
							}

							//有新数据时记录上次锁的时间
							MqttServiceHelp.setLastLockTime(System.currentTimeMillis(),MessageService.this);
						}
						Log.i(TAG, "FLAG---MQ checkin 检测通过，进行MQ链接....");
						// If the try block connects here, the finally block finds the connection
						// up and skips it.
						if (conn.isMqttConctect()) {
		 					Log.e(TAG, "FLAG---MQ 上次连接未断开，无需连接....");
						} else {
							conn.getMQTTConnection();
							Log.i(TAG, "FLAG---MQ 链接成功-----<<<<<<<<<<<<<<");
						}
					} catch (Exception  e) {
	 					e.printStackTrace();
	 					Log.e("", "FLAG checkin 失败date err，不去进行MQ的链接<<<<<<< data="+data+"  err="+e.getMessage());
	 				} finally{
	 					// The finally block also runs after an exception in the try block, such as
	 					// a bad cast of the reply or a failed connect. Such a failure therefore
	 					// leads to one more connect attempt, and a second MqttException from that
	 					// attempt is only printed.
	 					if (conn.isMqttConctect()) {
	 						Log.e(TAG, "FLAG---MQ 上次连接未断开，无需连接....");
	 					} else {
	 						try {
	 							conn.getMQTTConnection();
	 						} catch (MqttException e) {
	 							e.printStackTrace();
	 						}
	 						Log.i(TAG, "FLAG---MQ 链接成功-----<<<<<<<<<<<<<<");
	 					}
	 				}

         		 }else if(data != null){
         			// A reply with a result other than "true" is forwarded whole to the clients,
         			// and no MQTT connection is attempted.
         			callback(new HashMap<String, Object>(data));
         		 }else{
          			Log.e("", "FLAG checkin 失败net err，不去进行MQ的链接<<<<<<<");
         		 }
				
			}
		});

		th.start();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Return the interface
		Log.i(TAG, "FLAG---MQ(Service)服务  onBind............");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "FLAG---MQ(Service)服务  onRebind............");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "FLAG---MQ(Service)服务  onUnbind............");
		return super.onUnbind(intent);
	}
	
	/**
	 * Runs on binder threads. setUserInfo stores the login info that encodeCmd, connectMqttNow and
	 * getMQTTConnection read later.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		@Override
		public void setUserInfo(Map vals) throws RemoteException {
			MqttServiceHelp.setLoingInfo(vals, MessageService.this);
		}


		@Override
		public void registerCallback(ITaskCallback cb) {
			if (cb != null)
				mCallbacks.register(cb);
		}
		@Override
		public void unregisterCallback(ITaskCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}
		
	    @Override
        public boolean isMqttAlive() throws RemoteException {
            if(mqttConnection==null)return false;
            else{
            	return mqttConnection.isMqttConctect();
            }
        }
	    
	    @Override
        public void connectMqttRightNow() throws RemoteException {
            // Starts a connect only when none is live, so repeated calls while connected do
            // nothing.
            if(mqttConnection==null||!mqttConnection.isMqttConctect()){
            	connectMqttNow();
            }
        }

	};//end IRemoteService.Stub service

	/**
	 * RemoteCallbackList drops the callbacks of client processes that have died.
	 */
	final RemoteCallbackList<ITaskCallback> mCallbacks = new RemoteCallbackList<ITaskCallback>();

	/**
	 * beginBroadcast and finishBroadcast must not overlap, so this method is synchronized. A
	 * RemoteException from one client is printed, and the loop goes on to the next client.
	 */
	private synchronized void callback(Map<String, Object> val) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).actionPerformed(val);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * MQTT Connection class
	 * 
	 */
	class MQTTConnection implements MqttSimpleCallback {
		/**
		 * Keep-alive interval in seconds, passed to connect.
		 */
		private short MQTT_KEEP_ALIVE = 30;/* KeepAlive Interval */
		private IMqttClient mqttClient = null;

		/**
		 * constructor
		 */
		public MQTTConnection() {
			Log.i(TAG, "FLAG---MQTTConnection 构造函数初始化ing.........");

		}

		public boolean isMqttConctect() {
            if(mqttClient==null)return false;
			else return    mqttClient.isConnected();
		}
		public void disConnectMqtt() {
			try {
				if(mqttClient!=null) {
				mqttClient.disconnect();
				mqttClient.terminate();
				mqttClient=null;}
			} catch (MqttPersistenceException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Creates the client for mqttUrl the first time and reuses it afterwards. It connects with
		 * a clean session, registers this object for connectionLost and publishArrived, and
		 * subscribes at QoS 2 to one topic whose name is the client id. It returns the value from
		 * subscribe.
		 */
		public int getMQTTConnection() throws MqttException {
			if (mqttClient == null) {
				mqttClient = MqttClient.createMqttClient(mqttUrl, null);
			}
			/* open Internet socket */

			String clientID =UUID.MsgClientId( MqttServiceHelp.getLoingInfo("user_id",MessageService.this));
			mqttClient.connect(clientID, true, MQTT_KEEP_ALIVE);
			mqttClient.registerSimpleHandler(this);
			String[] subs = { clientID };
			int[] subs_level = { 2 };
			int ret = mqttClient.subscribe(subs, subs_level);
			Log.e("subs",clientID+"");
			Log.e("subs_level",subs_level+"");

			return ret;

		}

		@Override
		public void connectionLost() throws Exception {
			// Only tears the client down. isMqttConctect then returns false, and the next NET,
			// HEART, START or BOOT command reconnects.
			mqttClient.disconnect();
			mqttClient.terminate();
			mqttClient=null;
			
			if(MqttServiceHelp.getServiceUserId(MessageService.this)==null){
				Log.i(TAG, "FLAG---MQ 与MQTT服务器连接丢失connectionLost，用户退出或者注销 不再去连接........");
			}else{
				Log.e(TAG, "FLAG---MQ 与MQTT服务器连接丢失connectionLost，等待广播触发去重新连接....");
			}


		}

		@Override
		public void publishArrived(String topicName, byte[] payload, int qos,
				boolean retained) throws RemoteException {
			Log.e(TAG,
					"FLAGLIFE------!!!--MQTTClient publishArrived----->>>>>>>>>>>---");

			String receiveMessage = null;
			try {
				// If decoding fails the message is dropped. On success the lock timestamp is
				// refreshed first, which stops the next HEART from treating the lock as stale.
				receiveMessage = new String(payload, "UTF-8");
				MqttServiceHelp.setLastLockTime(System.currentTimeMillis(),MessageService.this);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}

			Map<String, Object> resultMap = ServerEngine
					.decodeCmd(receiveMessage);
			if (resultMap != null ) {
				// 将接收到的广播消息发给localService处理
				Intent bootIntent = new Intent(MessageService.this,
						LocalMsgHandleService.class);
				bootIntent.putExtra("WHAT","PUSH");
				// Copied into a HashMap because an Intent extra needs a Serializable value, and
				// Map as a type is not.
				bootIntent.putExtra("data", new HashMap<String, Object>(resultMap));
				MessageService.this.startService(bootIntent);
				Log.e(TAG,
						"FLAGLIFE------!!!--MQTTClient--sendToLocalService-----<<<<<<<<<<<<<<<");
			}
		}
	}// end callback

	/**
	 * Compares the class name of each running service with serviceClass and stops at the first
	 * match.
	 */
	private boolean isServiceRunning(
			@SuppressWarnings("rawtypes") Class serviceClass) {

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static final String SETTING_STATE_NEED = "NEEED";
	public static final String SETTING_STATE_ABANDON = "ABANDON";
}
