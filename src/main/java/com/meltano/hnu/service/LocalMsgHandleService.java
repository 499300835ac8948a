/*
 * Started service that reads a "WHAT" string and a "data" HashMap from each intent and forwards
 * "PUSH" payloads to DE.getDataEngine().dealAfterReceiveMqtt. It cannot be bound, since onBind
 * returns null.
 */
package com.meltano.hnu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.meltano.hnu.dataengine.DE;

import java.util.HashMap;

public class LocalMsgHandleService extends Service {
	private static final String TAG = "LocalMsgHandleService";

	@Override
	public void onCreate() {
		Log.w(TAG, "FLAG---####------LocalMsgHandleService onCreate-----------");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which is skipped
		// here.
		if (intent != null) {
			String what = intent.getStringExtra("WHAT");
			// The extra must be a HashMap, because any other Serializable type makes this cast
			// throw. WHAT values other than "PUSH" are only logged.
			HashMap<String, Object> data = (HashMap<String, Object>) intent
					.getSerializableExtra("data");
			if (data != null) {
				if ("PUSH".equals(what)) {
					DE.getDataEngine().dealAfterReceiveMqtt(data);
				}
				Log.d(TAG, "FLAG --####---LocalMsgHandleService" + what);
			}
		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
