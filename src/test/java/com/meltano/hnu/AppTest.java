package com.meltano.hnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.service.LocalMsgHandleService;
import com.meltano.hnu.ui.activity.login.LoginActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.uitls.ormLite.DatabaseHelper;

import appserver.AppServer;

/**
 * Runs the app under Robolectric against a fresh replacement server, doing Android's part:
 * the main looper runs while the test waits, and services the app starts or binds get started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppServer server;
	protected MessageService push;

	@Before
	public void startServer() throws Exception {
		// A new server for every test, so no state carries over between tests.
		server = AppServer.start();
	}

	@After
	public void stop() {
		if (push != null) {
			// The helper is closed so the next test opens its database again.
			push.onDestroy();
		}
		DatabaseHelper.destroyDatabaseHelper();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app goes to the background: its own process is no longer in the foreground. */
	protected static void toTheBackground() {
		// The process list is replaced by a single entry for this app. Code that checks whether
		// the app is in the foreground then sees it cached.
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(self));
	}

	/** Lets the main looper and the started services run, as a phone would, until the condition holds (30 s at most). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock limit: the assert fails the test when the condition is still false after 30
		// s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			// The short sleep gives background threads time to progress between rounds.
			Thread.sleep(20);
		}
		// This runs whatever the round that satisfied the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes bindService(MessageService) connect to a real MessageService, as Android would. */
	protected void bindPush() {
		// The binding is registered before MainActivity is built, so a bind made while it starts
		// reaches push.
		push = Robolectric.buildService(MessageService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MessageService.class),
				push.onBind(new Intent()));
	}

	/** Hands each service intent the app started to its service. */
	protected void runServices() {
		Intent next;
		// getNextStartedService removes each intent. MessageService intents are dropped when push
		// is null.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			String name = next.getComponent().getClassName();
			if (name.equals(MessageService.class.getName()) && push != null) {
				push.onStartCommand(next, 0, 1);
			} else if (name.equals(LocalMsgHandleService.class.getName())) {
				// Each intent gets a new LocalMsgHandleService, started with startId 1.
				Robolectric.buildService(LocalMsgHandleService.class, next).create().startCommand(0, 1);
			}
		}
	}

	/** The activity the given one started last, created and shown. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// This takes the most recent started activity off the list. The test fails if it is of
		// another class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Logs in through the login screen, as a person would, and opens the main screen. */
	protected ActivityController<MainActivity> login(String name, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_login_account)).setText(name);
		EditText passwordText = (EditText) login.findViewById(R.id.edit_login_password);
		passwordText.setText(password);
		// The password field holds focus when the button is pressed, as after typing.
		shadowOf(login).setCurrentFocus(passwordText);
		login.findViewById(R.id.app_login).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The login screen finishes once it has started MainActivity.
				return login.isFinishing();
			}
		});
		bindPush();
		ActivityController<MainActivity> main = next(login, MainActivity.class);
		// Push connects on its own thread; it is let finish (subscribed), so that pushes reach the app
		// and no test ends in the middle of it.
		final String userId = DE.getUserId();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.subscribed(userId);
			}
		});
		return main;
	}

	protected static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys and values alternate. An odd count throws, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
