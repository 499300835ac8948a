/*
 * Tests the message reminder settings. Toggling the check boxes persists their states, and
 * incoming messages then produce alerts that honour them. A background message becomes a system
 * notification with a sound but no vibrate pattern once vibration is off. A foreground message
 * vibrates and leaves the beep player unset once sound is off. The @Before step resets
 * NotificationUtils' static fields before every test.
 */
package com.meltano.hnu.ui.activity.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.notice.NotificationUtils;

public class MessageRemindActivityTest extends AppTest {

	/** NotificationUtils keeps the last notice time and the beep player in statics; a new app process starts without them. */
	@Before
	public void freshProcess() throws Exception {
		for (String name : new String[] { "lastShowTime", "soundPool" }) {
			Field field = NotificationUtils.class.getDeclaredField(name);
			field.setAccessible(true);
			// Both fields are static, so a null receiver is passed to set.
			field.set(null, null);
		}
	}

	private void messageFromLi() throws Exception {
		// u1002 sends a text p2p message to u1001, the account behind the T1001 login, through the
		// stub server's command channel.
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001", "text", "hi"));
	}

	@Test
	public void remindersAreKeptAndABackgroundNoticeObeysThem() throws Exception {
		login("T1001", "pass1001");
		MessageRemindActivity remind = Robolectric.buildActivity(MessageRemindActivity.class).setup().get();
		CheckBox vibrate = (CheckBox) remind.findViewById(R.id.chkbox_vibrate);
		CheckBox wifi = (CheckBox) remind.findViewById(R.id.chkbox_wifi_load);
		// Defaults on a first visit: vibration on, Wi-Fi-only loading off.
		assertTrue(vibrate.isChecked());
		assertFalse(wifi.isChecked());
		vibrate.performClick();
		wifi.performClick();
		remind.findViewById(R.id.chkbox_start).performClick();
		// A second instance reads the stored settings back, so these asserts prove persistence and
		// not just the check box state of the first screen.
		remind = Robolectric.buildActivity(MessageRemindActivity.class).setup().get();
		assertTrue(((CheckBox) remind.findViewById(R.id.chkbox_sound)).isChecked());
		assertFalse(((CheckBox) remind.findViewById(R.id.chkbox_vibrate)).isChecked());
		assertFalse(((CheckBox) remind.findViewById(R.id.chkbox_start)).isChecked());
		assertTrue(((CheckBox) remind.findViewById(R.id.chkbox_wifi_load)).isChecked());
		// Unticking auto-start stores OFF under the global key ISAUTOSTART.
		assertEquals("OFF", DE.getGlobalVar("ISAUTOSTART"));

		// With the app in the background the message is expected in the NotificationManager,
		// checked through its shadow.
		toTheBackground();
		final NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		messageFromLi();
		waitFor(() -> shadowOf(notices).size() == 1);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertNotNull(notice.sound);
		// Sound stayed on, so the notice has a sound; vibration was turned off, so it has no
		// vibrate pattern.
		assertNull(notice.vibrate);
	}

	@Test
	public void aForegroundNoticeBeepsOrVibratesOnlyAsSet() throws Exception {
		login("T1001", "pass1001");
		MessageRemindActivity remind = Robolectric.buildActivity(MessageRemindActivity.class).setup().get();
		remind.findViewById(R.id.chkbox_sound).performClick();
		// Unticking sound stores OFF under ISSOUND, the sound counterpart of ISAUTOSTART.
		assertEquals("OFF", DE.getGlobalVar("ISSOUND"));
		final Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		messageFromLi();
		waitFor(() -> shadowOf(vibrator).isVibrating());
		// A vibrate pattern starts with a delay: 100 ms wait, then 1000 ms of vibration.
		assertArrayEquals(new long[] { 100, 1000 }, shadowOf(vibrator).getPattern());
		Field beep = NotificationUtils.class.getDeclaredField("soundPool");
		beep.setAccessible(true);
		// With sound off the beep player is never created, so the field keeps the null the @Before
		// step set.
		assertNull(beep.get(null));
	}
}
