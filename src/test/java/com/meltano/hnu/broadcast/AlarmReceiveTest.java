/*
 * Checks notifications for chat messages while the app is in the background. Each test logs in as
 * T1001 (u1001), waits for the push connection, marks the process as cached and clears the
 * notification throttle, then has the server send a p2p text from u1002. One test expects a badge
 * of 1 on tab "1" and a notification whose intent opens that chat with the sender's name and one
 * message; the other opens the chat first and expects the message in its list and no notification.
 */
package com.meltano.hnu.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.IRemoteService;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.uitls.notice.NotificationUtils;

public class AlarmReceiveTest extends AppTest {

	/** Logged in with push connected, the app in the background (its process no longer in the foreground), no notification shown lately. */
	private MainActivity inTheBackground() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		IRemoteService binder = IRemoteService.Stub.asInterface(push.onBind(new Intent()));
		// Without a live push connection the server's message could not reach the app and every
		// wait below would time out.
		waitFor(binder::isMqttAlive);
		toTheBackground();
		java.lang.reflect.Field last = NotificationUtils.class.getDeclaredField("lastShowTime"); // one each 5 s at most
		last.setAccessible(true);
		// Nulling the static last-show time keeps a notification shown by an earlier test from
		// throttling this one.
		last.set(null, null);
		return main;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aPushedMessageRaisesTheBadgeAndNotifiesAndTheNotificationOpensTheChat() throws Exception {
		MainActivity main = inTheBackground();
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001", "text", "下午开会"));
		waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
		TextView badge = (TextView) shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("1"))
				.getIndicatorAsView().findViewById(R.id.tv_badge_number);
		assertEquals("1", badge.getText().toString());
		Notification notice = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("下午开会", shadowOf(notice).getContentText());

		// The notification's PendingIntent keeps the intent it wraps; building the activity from
		// it checks where a tap would lead.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		MessageDetailViewActivity chat = Robolectric.buildActivity(MessageDetailViewActivity.class, open).setup().get();
		assertEquals("李老师", ((TextView) chat.findViewById(R.id.common_title_view)).getText().toString());
		assertEquals(1, ((ListView) chat.findViewById(R.id.load_listView)).getCount());
	}

	@Test
	public void noNotificationWhileThatChatIsOpen() throws Exception {
		inTheBackground();
		MessageDetailViewActivity chat = Robolectric.buildActivity(MessageDetailViewActivity.class, new Intent(app(),
				MessageDetailViewActivity.class).putExtra("messtype", "2").putExtra("recordID", "u1002")).setup().get();
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001", "text", "在吗"));
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		waitFor(() -> list.getChildCount() == 1);
		assertTrue(list.getChildAt(0).findViewById(R.id.rlayout_left).getVisibility() == View.VISIBLE);
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}
}
