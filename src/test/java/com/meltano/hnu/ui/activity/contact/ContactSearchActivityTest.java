/*
 * Drives the contact search screen: local matches open a chat, 找人 and 找群 query the server, and a
 * found person's profile shows a phone only as that user's linkInfoState allows. find types a
 * word, taps a server search button and waits until row 0 is a server result rather than a local
 * Contact; profileFound opens the first found row's profile. The second test also checks the
 * toasts for empty results and that the user cannot add itself.
 */
package com.meltano.hnu.ui.activity.contact;

import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.pushSettled;
import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.tap;
import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.text;
import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.friend.VertifyFriendActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.uitls.ormLite.Contact;

public class ContactSearchActivityTest extends AppTest {
	/**
	 * The screen under test, set by open and read by every helper below.
	 */
	private ContactSearchActivity search;

	private ListView results() {
		return (ListView) search.findViewById(R.id.contact_result_seacher);
	}

	/** Logs in and opens the search screen. */
	private void open(String name, String password) throws Exception {
		login(name, password);
		waitFor(() -> pushSettled(push));
		search = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
	}

	/** Types the word, taps 找人 or 找群 (shown when nothing local matches) and waits for the server's rows. */
	private void find(String word, int findView) throws Exception {
		((EditText) search.findViewById(R.id.contact_search_edit)).setText(word);
		search.findViewById(findView).performClick();
		// A Contact in row 0 means the list still holds the local matches for the typed word, so
		// the wait goes on until server rows replace them.
		waitFor(() -> results().getCount() > 0 && !(results().getItemAtPosition(0) instanceof Contact));
	}

	/** Finds a person on the server and opens the profile of the first row. */
	private ContactDetailActivity profileFound(String word) throws Exception {
		find(word, R.id.find_people);
		results().performItemClick(null, 0, 0);
		// peek leaves the intent in place for next() to consume and check.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		return next(search, ContactDetailActivity.class).get();
	}

	@Test
	public void localHitsOpenTheChatAndPeopleAndGroupsAreFoundOnTheServer() throws Exception {
		open("S2001", "pass2001");
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("赵");
		assertEquals(2, results().getCount()); // 用户, 赵同学
		// Row 1, the local hit after the 用户 row, is u2002, whose chat opens straight away.
		results().performItemClick(null, 1, 0);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(MessageDetailViewActivity.class.getName() + " u2002",
				chat.getComponent().getClassName() + " " + chat.getStringExtra("recordID"));

		ContactDetailActivity profile = profileFound("T1002");
		assertEquals("找人：T1002", text(search, R.id.findPersonShow));
		assertEquals("李老师 保密 去加好友", text(profile, R.id.contactsName_tx) + " "
				+ text(profile, R.id.contact_detail_telphoneNum) + " " + text(profile, R.id.delete_friend_btn));
		// For a stranger the same button reads 去加好友 and leads to the friend request screen with
		// the found user's id.
		tap(profile.findViewById(R.id.delete_friend_btn));
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
		Intent ask = shadowOf(profile).getNextStartedActivity();
		assertEquals(VertifyFriendActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("u1002", ((Map<?, ?>) ask.getBundleExtra("bundle").get("map")).get("userId"));

		find("教师群", R.id.find_group);
		results().performItemClick(null, 0, 0);
		Intent group = shadowOf(search).getNextStartedActivity();
		assertEquals(StrangeGroupInfoActiviy.class.getName() + " usergrp_1",
				group.getComponent().getClassName() + " " + group.getStringExtra("groupId"));
	}

	@Test
	public void aFoundProfileShowsThePhoneOnlyAsLinkInfoStateAllowsAndNothingFoundIsSaid() throws Exception {
		// Set on the replacement server before login, so the searches below get these values back.
		server.store.user("u1001").put("linkInfoState", "1"); // to friends: u1002 is one
		server.store.user("u2002").put("linkInfoState", "1"); // u1002 is not
		open("T1002", "pass1002");
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("nobody");
		search.findViewById(R.id.find_people).performClick();
		waitFor(() -> "未找到相关联系人!".equals(toast()));
		search.findViewById(R.id.find_group).performClick();
		waitFor(() -> "暂无数据".equals(toast()));

		assertEquals("13800001001", text(profileFound("T1001"), R.id.contact_detail_telphoneNum));
		// "2": to the members of the user's groups; u2001 and u1002 are both in usergrp_2
		assertEquals("13900002001", text(profileFound("S2001"), R.id.contact_detail_telphoneNum));
		ContactDetailActivity stranger = profileFound("S2002");
		// With the number hidden, the call button starts no activity at all.
		assertEquals("保密", text(stranger, R.id.contact_detail_telphoneNum));
		tap(stranger.findViewById(R.id.call_phone));
		assertNull(shadowOf(stranger).getNextStartedActivity());

		// Searching one's own id still finds and opens a profile; the add button then only shows a
		// toast.
		ContactDetailActivity me = profileFound("T1002");
		tap(me.findViewById(R.id.delete_friend_btn));
		assertEquals("不能添加自己为好友", toast());
	}
}
