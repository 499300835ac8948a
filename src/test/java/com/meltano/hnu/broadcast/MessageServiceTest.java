/*
 * Starts MessageService directly, without the login screen, and checks that a pushed p2p text from
 * u1002 to u1001 is stored as session p2p_u1002, acknowledged so the server's pending queue for
 * u1001 empties, and announced by the app's message broadcast. startPush seeds DE with the user
 * and an encrypted password, binds to get the AIDL interface, passes the user info map, registers
 * an empty callback, runs the start command and waits until MQTT is alive.
 */
package com.meltano.hnu.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.ITaskCallback;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.pwdjni.StoreJNI;

public class MessageServiceTest extends AppTest {

	/** Starts MessageService as Android would, with the user info MainActivity hands it. */
	private MessageService startPush(String userId, String password) throws Exception {
		DE.setUserId(userId);
		// DE keeps the password DES-encrypted under the StoreJNI key, and that encrypted form is
		// what goes into user_password below.
		DE.setUserPassword(DES.encryptDES(password, StoreJNI.stringFromJNI()));
		DE.setMqttSettingState(MessageService.SETTING_STATE_NEED);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageService.class).putExtra("WHAT", "START");
		MessageService service = Robolectric.buildService(MessageService.class, start).create().get();
		final IRemoteService binder = IRemoteService.Stub.asInterface(service.onBind(start));
		Map<String, String> info = new HashMap<String, String>();
		info.put("terminal_id", DE.getUUID());
		info.put("terminal_name", DE.getTerminalName());
		info.put("user_id", userId);
		info.put("userId", userId);
		info.put("user_password", DE.getUserPassword());
		info.put("uuid", DE.getUUID());
		info.put("AddressBookVersion", "0");
		info.put("appVersion", DE.getAppVersion());
		binder.setUserInfo(info);
		binder.registerCallback(new ITaskCallback.Stub() {
			@Override
			public void actionPerformed(Map val) {
			}
		});
		// Called by hand because Robolectric's create only runs onCreate and does not deliver the
		// start intent.
		service.onStartCommand(start, 0, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return binder.isMqttAlive();
			}
		});
		return service;
	}

	@Test
	public void aMessageFromAnotherUserArrivesByPushIsStoredAndReceipted() throws Exception {
		MessageService service = startPush("u1001", "pass1001");
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001",
				"text", "hello from li"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Both conditions are awaited together, since the session row alone could appear
				// before the receipt has cleared the server's queue.
				return MessageSessionDao.queryMsgSessionById("p2p_u1002") != null
						&& server.store.pending.get("u1001").isEmpty();
			}
		});
		assertEquals("hello from li", MessageSessionDao.queryMsgSessionById("p2p_u1002").text);
		boolean broadcast = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			broadcast |= DE.getMessageBroadcastName().equals(intent.getAction())
					&& "p2p_u1002".equals(intent.getStringExtra("sessionId"));
		}
		assertTrue(broadcast);
		// Stopping the service ends its push connection here, because this test never sets the
		// push field that AppTest's teardown destroys.
		service.onDestroy();
	}
}
