package com.meltano.hnu.ui.activity.friend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.service.LocalMsgHandleService;

/** For tests of pushes sent after login: waits until the logged-in user's pushes reach the app. */
public abstract class PushTest extends AppTest {

	public static String toast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	/** The app subscribes right after it connects: empty pushes are sent until one is handed on to LocalMsgHandleService. */
	protected void pushesArrive() throws Exception {
		final IRemoteService service = IRemoteService.Stub.asInterface(push.onBind(new Intent()));
		waitFor(service::isMqttAlive);
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			server.push("csu_" + DE.getUserId(), new ArrayList<Object>());
			Thread.sleep(100);
			Intent started;
			while ((started = shadowOf(app()).getNextStartedService()) != null) {
				if (LocalMsgHandleService.class.getName().equals(started.getComponent().getClassName())) {
					return;
				}
			}
			assertTrue("no push arrives", System.currentTimeMillis() < end);
		}
	}
}
