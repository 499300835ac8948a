/*
 * Tests the settings screen against the stub server and local stores: syncing the address book, a
 * sync the server refuses, clearing messages by age, clearing the image disk cache, and opening
 * the friend-setting and reminder screens. Two static helpers, also used by the other setting
 * tests, read the latest toast's text and click only after a one-second looper advance.
 */
package com.meltano.hnu.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.friend.FriendSettingActivity;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingActivityTest extends AppTest {

	/** The text of the last toast, the app's own (ToastManager) or a plain one. */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's own toasts carry a custom view with a toast_txt TextView; a plain toast has no
		// such view, so the text falls back to Robolectric's record of it.
		TextView text = toast == null || toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toast_txt);
		return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Clicks after the anti-double-click second has passed. */
	static void click(android.view.View view) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		view.performClick();
	}

	@Test
	public void syncingContactsRefillsTheAddressBookFromTheServer() throws Exception {
		login("T1001", "pass1001");
		// Binds to the push service directly so its MQTT state can be polled.
		final IRemoteService binder = IRemoteService.Stub.asInterface(push.onBind(new Intent()));
		waitFor(() -> binder.isMqttAlive()); // the check-in's address book is in
		assertTrue(ContactDao.isMyFriend("u1002"));
		// u1001 loses u1002 and gains u2001 on the server, so only a real refill flips both friend
		// checks below.
		server.store.friends.remove(Arrays.asList("u1001", "u1002"));
		server.store.friends.add(Arrays.asList("u1001", "u2001"));
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Drops earlier broadcasts so the final check sees only those sent by this sync.
		shadowOf(app()).clearBroadcastIntents();
		click(setting.findViewById(R.id.setting_sync_contacts));
		waitFor(() -> "更新通讯录成功！".equals(toast()));
		assertTrue(ContactDao.isMyFriend("u2001"));
		assertFalse(ContactDao.isMyFriend("u1002"));
		// A successful sync stores a version under the user's real id followed by
		// AddressBookVersion.
		assertNotNull(DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion"));
		// Other screens are told of the new address book through a ContactChangeMessage broadcast.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(sent -> "ContactChangeMessage".equals(sent.getAction())));
	}

	@Test
	public void aSyncTheServerRefusesIsReported() throws Exception {
		login("T1001", "pass1001");
		// With u1001 gone from the server, the sync request fails.
		server.store.users.remove(server.store.user("u1001"));
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting.findViewById(R.id.setting_sync_contacts));
		waitFor(() -> "获取数据失败！".equals(toast()));
		// The failed sync leaves the local address book as it was.
		assertTrue(ContactDao.isMyFriend("u1002"));
	}

	@Test
	public void clearingDropsMessagesOlderThanAMonthThenAWeek() throws Exception {
		String[] ids = { "old", "tenDays", "today" };
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// One message far in the past, one ten days old (10 × 86400000 ms before now) and one
		// stamped now; each id is also its text.
		String[] times = { "2020-01-01 10:00:00", format.format(new Date(System.currentTimeMillis() - 10 * 86400000L)),
				format.format(new Date()) };
		List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ids.length; i++) {
			pending.add(map("id", ids[i], "update_time", times[i], "content", map("messageType", "p2p", "mediaType", "text",
					"senderId", "u1002", "receiverId", "u1001", "text", ids[i])));
		}
		// Queued as pending for u1001 so the login delivers them.
		server.store.pending.put("u1001", pending);
		login("T1001", "pass1001");
		// The newest message arriving is taken as the sign that the batch is stored.
		waitFor(() -> MessageDao.queryMsgByID("today") != null);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		click(setting.findViewById(R.id.setting_clean));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_clean_month));
		assertEquals("清空一个月前消息成功！", toast());
		// The month clear drops only the oldest; a ten-day-old message is inside a month and
		// stays.
		assertNull(MessageDao.queryMsgByID("old"));
		assertNotNull(MessageDao.queryMsgByID("tenDays"));

		click(setting.findViewById(R.id.setting_clean));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_clean_week));
		// The week clear then drops the ten-day-old one, while today's stays.
		assertNull(MessageDao.queryMsgByID("tenDays"));
		assertNotNull(MessageDao.queryMsgByID("today"));
	}

	@Test
	public void clearingImagesEmptiesTheImageCache() throws Exception {
		login("T1001", "pass1001");
		final String head = "http://app-server.example/fe/head/u1002.png";
		// The stub server serves the app's default head image at that path, so the loader fetches
		// real bytes.
		server.putFile("/head/u1002.png", Files.readAllBytes(Paths.get("src/main/res/drawable/default_user_headimage.png")));
		// A synchronous load with disk caching on puts the file in the cache before the screen is
		// opened.
		ImageLoader.getInstance().loadImageSync(head, new DisplayImageOptions.Builder().cacheOnDisk(true).build());
		assertNotNull(ImageLoader.getInstance().getDiskCache().get(head));
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting.findViewById(R.id.setting_clean));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_clean_image));
		assertEquals("本地图片缓存已经成功清除！", toast());
		File cached = ImageLoader.getInstance().getDiskCache().get(head);
		// Either the cache forgets the entry or the file it names is gone; both count as cleared.
		assertTrue(cached == null || !cached.exists());
	}

	@Test
	public void friendSettingsAndRemindersOpenTheirScreens() throws Exception {
		login("T1001", "pass1001");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting.findViewById(R.id.setting_friend));
		// Each click's intent is read in order from the shadow's queue of started activities.
		assertEquals(FriendSettingActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		click(setting.findViewById(R.id.setting_sound));
		assertEquals(MessageRemindActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
