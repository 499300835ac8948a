/*
 * Tests the 信息 tab's session list. Messages are sent to T1001 through the test server before
 * login: one direct message, then two group messages. sessions opens tab 1 and polls until the
 * list both counts and lays out the given number of rows. tabBadge reads the unread badge on the
 * tab indicator. The tests check ordering, preview text, unread counts, swipe-to-delete and
 * opening a friend-request session.
 */
package com.meltano.hnu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

public class MessageFragmentTest extends AppTest {

	/** The 信息 tab's session list once it shows the given number of rows. */
	private ListView sessions(MainActivity main, int rows) throws Exception {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView[] list = new ListView[1];
		waitFor(() -> {
			Fragment page = main.getSupportFragmentManager().findFragmentByTag("1");
			list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.load_listView_message);
			// The item count and the laid-out child count must both equal rows, so getChildAt is
			// safe for every row the caller reads.
			return list[0] != null && list[0].getAdapter() != null && list[0].getCount() == rows && list[0].getChildCount() == rows;
		});
		return list[0];
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	private static String tabBadge(MainActivity main) {
		// Reads the badge from the indicator view of the tab tagged "1"; a hidden badge counts as
		// "".
		View indicator = shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("1")).getIndicatorAsView();
		TextView badge = (TextView) indicator.findViewById(R.id.tv_badge_number);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private MainActivity twoSessions() throws Exception {
		// Sent before login, so the sessions are built when the phone syncs after logging in.
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001", "text", "在吗",
				"sendTime", "2026-01-05 10:00:00"));
		for (String text : new String[] {"开会了", "${微笑}三楼会议室"}) {
			server.commands.sendMessage("u1002", map("messageType", "p2g", "mediaType", "text", "receiverId", "usergrp_1",
					"groupId", "usergrp_1", "text", text, "sendTime", "2026-01-05 11:00:00"));
		}
		return login("T1001", "pass1001").get();
	}

	@Test
	public void theTabListsTheSessionsNewestFirstWithTheirUnreadCounts() throws Exception {
		MainActivity main = twoSessions();
		ListView list = sessions(main, 2);
		// The group session comes first because its messages were sent later than the direct one.
		View group = list.getChildAt(0), li = list.getChildAt(1);
		assertEquals("信息学院教师群", text(group, R.id.msgtab_title_view));
		// The ${微笑} token becomes an embedded object, which shows as the U+FFFC replacement
		// character before the text.
		assertEquals("\uFFFC三楼会议室", text(group, R.id.msgtab_content_view));
		// The two group messages are both unread.
		assertEquals("2", text(group, R.id.tabmsg_badgenumber_imageview));
		assertEquals("李老师", text(li, R.id.msgtab_title_view));
		assertEquals("在吗", text(li, R.id.msgtab_content_view));
		assertEquals("1月5日", text(li, R.id.msgtab_data_view));
		// The tab badge totals all unread messages: 2 in the group plus 1 direct.
		assertEquals("3", tabBadge(main));
	}

	@Test
	public void swipingASessionAwayDeletesItAndItsUnreadCount() throws Exception {
		MainActivity main = twoSessions();
		ListView list = sessions(main, 2);
		View row = list.getChildAt(0);
		// Vertical centre of the first row, so the swipe stays on it.
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A horizontal drag from x=10 to near the right edge of the list, within 100 ms, makes the
		// swipe.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
		// Advances the clock 500 ms so the swipe animation and deletion complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("李老师", text(sessions(main, 1).getChildAt(0), R.id.msgtab_title_view));
		// The group session, id p2g_usergrp_1, is removed from the local store too, not just from
		// the list.
		assertNull(MessageSessionDao.queryMsgSessionById("p2g_usergrp_1"));
		// Its two unread messages leave the tab badge, leaving the direct message's 1.
		assertEquals("1", tabBadge(main));
	}

	@Test
	public void aFriendRequestSessionOpensTheVerifyList() throws Exception {
		server.commands.run("u2001", "sendFriendReq", map("receiverId", "u1001", "validateMsg", "张老师您好"));
		MainActivity main = login("T1001", "pass1001").get();
		ListView list = sessions(main, 1);
		// A friend request shows as a single verification session titled with the sender's name.
		assertEquals("好友验证：王同学", text(list.getChildAt(0), R.id.msgtab_title_view));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The session id passed on is cmd_friendValidate.
		assertEquals("cmd_friendValidate", next(main, FriendVerifyListActivity.class).getIntent().getStringExtra("sessionId"));
	}
}
