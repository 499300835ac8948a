/*
 * Checks where the splash screen leads. With nothing stored, three guide pages appear and the last
 * one opens the guest screen. With new_version202 set but no look_introduce, the guide shows again
 * and a kept user goes to the main screen. With both set, the splash waits about 1.5 s and then
 * opens the guest or main screen. A start with the restartapp extra logs the kept user in again,
 * or falls back to the guest screen. Two tests cover a forced logout: a login elsewhere, and a
 * password changed elsewhere that is found at the next heartbeat.
 */
package com.meltano.hnu.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.ui.activity.friend.PushTest;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.views.viewpage.MyViewPager;
import com.meltano.msc.pwdjni.StoreJNI;

public class SplashActivityTest extends AppTest {

	@Test
	public void aFirstStartShowsThreeGuidePagesAndTheLastOpensTheGuestScreen() throws Exception {
		SplashActivity splash = tapLastGuidePage();
		TouristActivity tourist = next(splash, TouristActivity.class).get();
		final ListView news = (ListView) tourist.findViewById(R.id.tourist_multiple_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// News have loaded once the list holds more than its header views.
				return news.getAdapter().getCount() > news.getHeaderViewsCount();
			}
		});
	}

	/** T1001 logged in, on the main screen, its push connected (so no connecting thread is cut off when the test ends). */
	private MainActivity loggedIn() throws Exception {
		return login("T1001", "pass1001").get();
	}

	/** Starts the app, shows the three guide pages and taps the last. */
	private SplashActivity tapLastGuidePage() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MyViewPager pager = (MyViewPager) splash.findViewById(R.id.vPage_introduce);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumping to the last page and idling the main looper lets the pager build that page
		// before the clicks. Only children that have click listeners are clicked.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.hasOnClickListeners()) {
				page.performClick();
			}
		}
		return splash;
	}

	@Test
	public void guidePagesAfterAnUpdateKeepTheUserAndOpenTheMainScreen() throws Exception {
		loggedIn().finish();
		// new_version202 without look_introduce shows the guide again. The user id kept by the
		// earlier login must survive the guide.
		DE.setGlobalVar("new_version202", "true");
		next(tapLastGuidePage(), MainActivity.class);
		assertEquals("u1001", DE.getUserId());
	}

	@Test
	public void aLaterStartWithoutAUserShowsTheGuestScreenAfterTheDelay() throws Exception {
		DE.setGlobalVar("new_version202", "true");
		DE.setGlobalVar("look_introduce", "2.0.2");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 1400 ms nothing has started yet; after 100 ms more the guest screen starts, so the
		// delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		next(splash, TouristActivity.class);
	}

	/** Starts the app again as CrashHandler does, after a first start long ago, and lets the splash delay pass. */
	private SplashActivity restart() throws Exception {
		DE.setGlobalVar("new_version202", "true");
		DE.setGlobalVar("look_introduce", "2.0.2");
		Intent intent = new Intent(app(), SplashActivity.class).putExtra("restartapp", true);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// A restart either finishes the splash or shows a dialog; the extra 1500 ms then covers
		// the splash delay.
		waitFor(() -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		return splash;
	}

	private static void startsOnly(SplashActivity splash, Class<?> type) {
		assertEquals(type.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes the intent it returns, so a null second read proves
		// exactly one start.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aRestartLogsTheKeptUserInAgainAndOpensTheMainScreenOnce() throws Exception {
		loggedIn().finish();
		// Blanking the name shows that the new login, and not the old data, restores it.
		DE.setGlobalVar("userName", "");
		startsOnly(restart(), MainActivity.class);
		assertEquals("张老师", DE.getGlobalVar("userName"));
		// The kept password is stored DES-encrypted with the key from StoreJNI, so decrypting it
		// must give the original password.
		assertEquals("pass1001", DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()));
	}

	@Test
	public void aRestartThatCannotLogInAgainFallsBackToTheGuestScreen() throws Exception {
		loggedIn().finish();
		// With the server password changed, the new login fails, the kept user is cleared and the
		// guest screen opens.
		server.store.user("T1001").put("password", "changed elsewhere");
		startsOnly(restart(), TouristActivity.class);
		assertEquals("", DE.getUserId());
		// A kept user whose password is gone: no call, the guest screen at once.
		DE.setUserId("u1001");
		// The user id is kept but the password is gone, so the restart gives up without calling
		// the server and sets the MQTT state to ABANDON.
		DE.setMqttSettingState(MessageService.SETTING_STATE_NEED);
		startsOnly(restart(), TouristActivity.class);
		assertEquals("ABANDON", DE.getMqttSettingState());
	}

	@Test
	public void aLoginElsewhereLogsOutAndTheDialogLeadsToTheGuestScreen() throws Exception {
		MainActivity main = loggedIn();
		// A loginCheck for the same account with an empty acting user counts as a login elsewhere.
		// The app logs out, opens the splash screen with a dialog, and the dialog's positive
		// button leads to the guest screen.
		server.commands.run("", "loginCheck", map("USER_NAME", "T1001", "USER_PASSWORD", "pass1001"));
		waitFor(main::isFinishing);
		assertEquals("", DE.getUserId());
		assertEquals("ABANDON", DE.getMqttSettingState());
		SplashActivity splash = next(main, SplashActivity.class).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号在其他地方登录，您已经被强制注销！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(splash, TouristActivity.class);
	}

	@Test
	public void aPasswordChangedElsewhereEndsTheSessionAtTheNextCheckIn() throws Exception {
		MainActivity main = loggedIn();
		server.store.user("T1001").put("password", "changed elsewhere");
		// The push connection is lost; the next heartbeat checks in again.
		Field connection = MessageService.class.getDeclaredField("mqttConnection");
		connection.setAccessible(true);
		Method lost = connection.getType().getDeclaredMethod("disConnectMqtt");
		lost.setAccessible(true);
		lost.invoke(connection.get(null));
		app().sendBroadcast(new Intent("CSU_HEART_PACKAGE"));
		waitFor(main::isFinishing);
		assertEquals("登录状态已经失效，请重新登录！", PushTest.toast());
		next(main, TouristActivity.class);
		assertEquals("", DE.getUserId());
		assertEquals("ABANDON", DE.getMqttSettingState());
	}

	@Test
	public void aLaterStartOfALoggedInUserLandsOnTheMainScreen() throws Exception {
		loggedIn().finish();
		DE.setGlobalVar("new_version202", "true");
		DE.setGlobalVar("look_introduce", "2.0.2");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With both flags set and a kept user, the delay ends on the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		next(splash, MainActivity.class);
	}
}
