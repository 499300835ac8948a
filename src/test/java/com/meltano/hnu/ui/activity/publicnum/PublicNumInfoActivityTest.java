/*
 * Exercises the info screen for public accounts and apps, whose single see_public button changes
 * role with the account's state: add, remove, download, open, or disabled. Each test logs in,
 * opens the screen with a public_id extra, and checks the button's text and what a click starts.
 * It then checks the result on the server's per-user app states (state), on the server's app list
 * (app) and in the local PublicAccountDao.
 */
package com.meltano.hnu.ui.activity.publicnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageHistoryActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import appserver.AppCommands;
import appserver.MessageCommands;

public class PublicNumInfoActivityTest extends AppTest {

	private static PublicNumInfoActivity open(String appId) {
		// The intent carries only the public_id extra.
		return Robolectric.buildActivity(PublicNumInfoActivity.class, new Intent().putExtra("public_id", appId)).setup().get();
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Map<String, Object> app(String id) {
		// Throws NoSuchElementException if no app in the store has that id.
		return server.store.apps.stream().filter(a -> id.equals(a.get("appId"))).findFirst().get();
	}

	private Object state(String app, String key) {
		// Reads u1001's states, keyed by app id and then field name. The tests that call it log in
		// as T1001.
		return server.store.appStates.get("u1001").get(app).get(key);
	}

	@Test
	public void addingAWebAppFollowsItAndOpensItUnderItsName() throws Exception {
		login("T1001", "pass1001");
		PublicNumInfoActivity info = open("PUB_2");
		assertNotNull(((ImageView) info.findViewById(R.id.app_pic)).getDrawable()); // no picture: the placeholder
		assertEquals("添加", text(info, R.id.see_public));
		info.findViewById(R.id.see_public).performClick();
		// The web screen's start is awaited before next() reads it.
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		WebActivity web = next(info, WebActivity.class).get();
		assertEquals("成绩查询", text(web, R.id.common_title_view));
		assertTrue(info.isFinishing()); // its 添加 no longer stands for an account now followed
		// The follow is recorded both on the server, as subscribeStatus "1", and locally in
		// PublicAccountDao.
		assertEquals("1", state("PUB_2", "subscribeStatus"));
		assertTrue(PublicAccountDao.getPublicAccountById("PUB_2").isSubscribeStatus());
	}

	@Test
	public void removingAnAccountDropsItsChatAndTakesItOffHome() throws Exception {
		// The mass send creates the p2p_PUB_1 session, so removing the account has a chat to drop.
		server.commands.area(MessageCommands.class).massSend("PUB_1");
		login("T1001", "pass1001");
		waitFor(() -> MessageSessionDao.queryMsgSessionById("p2p_PUB_1") != null);
		PublicNumInfoActivity info = open("PUB_1");
		assertEquals("移除", text(info, R.id.see_public));
		info.findViewById(R.id.see_public).performClick();
		waitFor(() -> MessageSessionDao.queryMsgSessionById("p2p_PUB_1") == null);
		// Removal starts an activity carrying the app extra "refresh", marks the account
		// unfollowed locally, and sets the server's isHome to "0".
		assertEquals("refresh", shadowOf(info).getNextStartedActivity().getStringExtra("app"));
		assertFalse(PublicAccountDao.getPublicAccountById("PUB_1").isSubscribeStatus());
		assertEquals("0", state("PUB_1", "isHome"));
	}

	@Test
	public void theReceiveSwitchStopsTheAccountsMessagesAndHistoryShowsThePastOnes() throws Exception {
		login("T1001", "pass1001");
		PublicNumInfoActivity info = open("PUB_1");
		CheckBox receive = (CheckBox) info.findViewById(R.id.chkbox_message);
		assertTrue(receive.isChecked());
		info.findViewById(R.id.reciver_message).performClick();
		// The checkbox clears after the click takes effect; the server then stores isReceive "0"
		// and the local account stops receiving.
		waitFor(() -> !receive.isChecked());
		assertEquals("0", state("PUB_1", "isReceive"));
		assertFalse(PublicAccountDao.getPublicAccountById("PUB_1").isReceive());
		// Idling a second past the previous tap lets the history click count as a separate tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		info.findViewById(R.id.check_message_history).performClick();
		assertEquals("PUB_1", next(info, MessageHistoryActivity.class).get().getIntent().getStringExtra("publicId"));
	}

	@Test
	public void anAppNotInstalledDownloadsFromItsAddressAndTheDownloadIsCounted() throws Exception {
		login("T1001", "pass1001");
		PublicNumInfoActivity info = open("com.example.campuslib");
		assertEquals("下载", text(info, R.id.see_public));
		info.findViewById(R.id.see_public).performClick();
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download opens the apk's address with ACTION_VIEW, and the server's download count
		// for the app becomes "1".
		assertEquals("http://app-server.example/fe/apps/campuslib.apk", view.getDataString());
		waitFor(() -> "1".equals(app("com.example.campuslib").get("downloads")));
		assertTrue(info.isFinishing());
	}

	@Test
	public void anInstalledAppOpensWithTheUserSignedIn() throws Exception {
		login("T1001", "pass1001");
		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		// installed: the package has a launcher activity
		ComponentName launcher = new ComponentName("com.example.campuslib", "com.example.campuslib.Main");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN/LAUNCHER filter makes the package manager treat com.example.campuslib as
		// installed and launchable.
		packages.addIntentFilterForActivity(launcher, filter);
		PublicNumInfoActivity info = open("com.example.campuslib");
		assertEquals("打开应用", text(info, R.id.see_public));
		// The click waits until the screen's private field value is no longer empty.
		waitFor(() -> !"".equals(ReflectionHelpers.getField(info, "value")));
		info.findViewById(R.id.see_public).performClick();
		Intent start = shadowOf(info).getNextStartedActivity();
		assertEquals(launcher, start.getComponent());
		assertEquals("u1001", start.getStringExtra("userId"));
		assertEquals("张老师", start.getStringExtra("userName"));
		// The key passed to the launched app maps back to u1001 in the server's AppCommands keys.
		assertEquals("u1001", server.commands.area(AppCommands.class).keys.get(start.getStringExtra("key")));
	}

	@Test
	public void anAccountInDebugModeIsClosedToUsersItDoesNotList() throws Exception {
		login("T1001", "pass1001");
		PublicNumInfoActivity info = open("PUB_4");
		// For T1001, PUB_4 in debug mode leaves the button disabled and showing the debug text.
		assertFalse(info.findViewById(R.id.see_public).isEnabled());
		assertEquals("应用调试中，不能关注", text(info, R.id.see_public));
	}

	@Test
	public void aRefusedAddLeavesTheAccountUnfollowed() throws Exception {
		login("T1002", "pass1002");
		PublicNumInfoActivity info = open("PUB_4");
		// T1002 may press the button. Clearing debugUser on the server before the click makes the
		// follow fail, so the toast shows the failure text and the account stays unfollowed.
		assertTrue(info.findViewById(R.id.see_public).isEnabled());
		app("PUB_4").put("debugUser", "");
		info.findViewById(R.id.see_public).performClick();
		waitFor(() -> "关注失败".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString()));
		assertEquals("添加", text(info, R.id.see_public));
		assertFalse(PublicAccountDao.getPublicAccountById("PUB_4").isSubscribeStatus());
	}
}
