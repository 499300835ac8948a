/*
 * Tests the 我 tab. meTab logs in, opens tab 4 and polls until its fragment view holds the name
 * field. It stores the main activity in a field that open then uses to read the next started
 * screen. One test checks the shown name, ID number, head image and the refresh after a broadcast,
 * then opens each row and each right-menu item. The other logs out and checks that the user,
 * password, MQTT state and message service are cleared and the guest screen opens.
 */
package com.meltano.hnu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.contact.MineInfoActivity;
import com.meltano.hnu.ui.activity.friend.SearcherFriendActivity;
import com.meltano.hnu.ui.activity.login.TouristActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.setting.AboutActivity;
import com.meltano.hnu.ui.activity.setting.FeedBackActivity;
import com.meltano.hnu.ui.activity.setting.PersonalWorkState;
import com.meltano.hnu.ui.activity.setting.SettingActivity;
import com.meltano.hnu.ui.activity.setting.ShareActivity;
import com.meltano.hnu.ui.activity.zzxing.CaptureActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingFragmentTest extends AppTest {
	/**
	 * Set by meTab and read by open and the tests, so meTab must run first.
	 */
	private MainActivity main;

	/** Logs in and opens the 我 tab; returns its page. */
	private View meTab(String name, String password) throws Exception {
		main = login(name, password).get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(4);
		final String tag = tabs.getCurrentTabTag();
		final View[] page = new View[1];
		waitFor(() -> {
			Fragment me = main.getSupportFragmentManager().findFragmentByTag(tag);
			page[0] = me == null ? null : me.getView();
			return page[0] != null && page[0].findViewById(R.id.personal_name) != null;
		});
		return page[0];
	}

	/** Clicks a view after the anti-double-click second has passed; returns the screen that opened. */
	private String open(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		view.performClick();
		// Reads the intent of the screen the click started from the main activity.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theMeTabShowsMeAndOpensEachEntryAndMenuItem() throws Exception {
		// The server serves a head image for u1001, so the loader has something to cache.
		server.putFile("/head/u1001.png", Files.readAllBytes(Paths.get("src/main/res/drawable/default_user_headimage.png")));
		View page = meTab("T1001", "pass1001");
		// A staff user's name is shown with the 教职工 suffix.
		assertEquals(server.store.user("u1001").get("userName") + "(教职工)",
				((TextView) page.findViewById(R.id.personal_name)).getText().toString());
		assertEquals(DE.getUserRealId(), ((TextView) page.findViewById(R.id.personal_idnum)).getText().toString());
		waitFor(() -> {
			// The head image is fetched in the background, so the test polls the disk cache for
			// its file.
			File head = ImageLoader.getInstance().getDiskCache().get("http://app-server.example/fe/head/u1001.png");
			return head != null && head.exists();
		});
		DE.setGlobalVar("userName", "新名字");
		app().sendBroadcast(new Intent("android.refreshtoheadimg.home")); // my info changed elsewhere
		// Idles the main looper so the broadcast is delivered and the name redrawn.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新名字(教职工)", ((TextView) page.findViewById(R.id.personal_name)).getText().toString());

		// screens and rows line up by index: row i must open screen i.
		Class<?>[] screens = { MineInfoActivity.class, PersonalWorkState.class, SettingActivity.class,
				AboutActivity.class, ShareActivity.class };
		int[] rows = { R.id.rel_person_information, R.id.rel_my_workstate, R.id.rel_personal_setting,
				R.id.rel_personal_about, R.id.rel_my_public_manager };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(screens[i].getName(), open(page.findViewById(rows[i])));
		}
		Class<?>[] menu = { SearcherFriendActivity.class, CaptureActivity.class, FeedBackActivity.class };
		for (int i = 0; i < menu.length; i++) {
			// Waits a second before each menu open, as open does, so the anti-double-click guard
			// lets the press through.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			page.findViewById(R.id.lin_common_right_function).performClick();
			// The menu is the latest popup window; its list items are clicked by position.
			ListView items = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
			items.performItemClick(null, i, i);
			assertEquals(menu[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void logOutClearsTheUserAndOpensTheGuestScreen() throws Exception {
		View page = meTab("S2001", "pass2001");
		// A student account is shown with the 学生 suffix.
		assertTrue(((TextView) page.findViewById(R.id.personal_name)).getText().toString().endsWith("(学生)"));
		page.findViewById(R.id.lin_btn_loginout).performClick();
		// Logout asks for confirmation in a dialog; confirming it starts the logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> main.isFinishing());
		assertEquals(TouristActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Stored user id and password are emptied.
		assertEquals("", DE.getUserId());
		assertEquals("", DE.getUserPassword());
		assertEquals("ABANDON", DE.getMqttSettingState());
		// Logout also stops the background message service.
		assertEquals(MessageService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
