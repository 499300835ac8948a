/*
 * Walks from the contacts tab to a friend's profile and through its actions, and holds helpers the
 * contact search test reuses. Logged in as T1002, the test opens the first friend of the first
 * group, its chat, then the profile; it checks the shown details and the phone and email loaded
 * from the server, the SMS and dial intents, and that deleting the friend ends the friendship on
 * the server and locally and queues an endFriendship notice for u1001.
 */
package com.meltano.hnu.ui.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.R;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.fragment.ContactsFragmentTest;
import com.meltano.hnu.uitls.ormLite.ContactDao;

public class ContactDetailActivityTest extends AppTest {

	public static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether push has checked in and connected: tests wait for it after login, so no check-in runs on into the next test. */
	public static boolean pushSettled(MessageService push) throws Exception {
		return IRemoteService.Stub.asInterface(push.onBind(null)).isMqttAlive();
	}

	/** The text of the last toast (ToastManager's own view), or null. */
	public static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	/** Clicks as a person would: not within a second of the last click (OnClickAvoidForceListener). */
	public static void tap(View view) {
		// A second of simulated main-looper time passes before each click, so consecutive taps are
		// not refused as too quick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
	}

	@Test
	public void aFriendsProfileOpensFromTheContactsTabDialsTextsAndEndsTheFriendship() throws Exception {
		MainActivity main = login("T1002", "pass1002").get();
		waitFor(() -> pushSettled(push));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// The contacts list exists only once the tab's fragment has built it, hence the wait
		// before using it.
		waitFor(() -> ContactsFragmentTest.contacts(main) != null);
		ExpandableListView friends = ContactsFragmentTest.contacts(main);
		friends.expandGroup(0);
		// Positions count header views first, so with no headers position 0 is group 0's row and
		// position 1 its first child, the friend clicked here.
		friends.performItemClick(null, friends.getHeaderViewsCount() + 1, 0);
		MessageDetailViewActivity chat = next(main, MessageDetailViewActivity.class).get();
		chat.findViewById(R.id.lin_common_right_function).performClick();
		ContactDetailActivity profile = next(chat, ContactDetailActivity.class).get();
		assertEquals("张老师 信息学院 教职工 男", text(profile, R.id.contactsName_tx) + " " + text(profile, R.id.contact_detail_org)
				+ " " + text(profile, R.id.contacts_type) + " " + text(profile, R.id.contact_detail_sex));
		// The phone number arrives from a server query after the profile opens, so it is awaited
		// rather than read at once.
		waitFor(() -> text(profile, R.id.contact_detail_telphoneNum).equals("13800001001")); // queryUserInfo
		assertEquals("t1001@campus.test", text(profile, R.id.contact_Email));

		tap(profile.findViewById(R.id.send_notice));
		Intent sms = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800001001", sms.getAction() + " " + sms.getData());
		tap(profile.findViewById(R.id.call_phone));
		Intent dial = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800001001", dial.getAction() + " " + dial.getData());

		assertEquals("删除好友", text(profile, R.id.delete_friend_btn));
		tap(profile.findViewById(R.id.delete_friend_btn));
		// The delete button only opens a confirming dialog; the friendship ends after its OK is
		// clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> profile.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertFalse(server.store.areFriends("u1001", "u1002"));
		assertFalse(ContactDao.isMyFriend("u1001"));
		// u1001 is not logged in during this test, so the notice stays in its pending queue, first
		// in line.
		@SuppressWarnings("unchecked")
		Map<String, Object> told = (Map<String, Object>) server.store.pending.get("u1001").get(0).get("content");
		assertEquals("endFriendship u1002", told.get("businessId") + " " + told.get("detail"));
	}
}
