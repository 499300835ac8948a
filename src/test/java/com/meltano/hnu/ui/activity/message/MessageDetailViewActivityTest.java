/*
 * Follows a message from the message tab into its chat. A text from u1002 is seeded, the user logs
 * in, and tab 1 of the main TabHost is selected. The session list is found inside the fragment
 * registered under that tab's tag and its first row is clicked. In the chat, the seeded message
 * must be the only row; a typed text is then sent, and the test checks the server's record for
 * u1002 and that the chat's list grew to two.
 */
package com.meltano.hnu.ui.activity.message;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;

public class MessageDetailViewActivityTest extends AppTest {

	@Test
	public void aSessionOpensFromTheMessageTabAndATextSentThereReachesTheServer() throws Exception {
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "text", "receiverId", "u1001",
				"text", "hello"));
		final MainActivity main = login("T1001", "pass1001").get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		final String tag = tabs.getCurrentTabTag();
		final ListView[] sessions = new ListView[1];
		// The fragment and its view can appear after the tab switch, so the lookup is repeated
		// inside the condition. The one-element array carries the list found out of the anonymous
		// class.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
				sessions[0] = page == null || page.getView() == null ? null
						: (ListView) page.getView().findViewById(R.id.load_listView_message);
				// The adapter must hold at least one row before getChildAt(0) is clicked below.
				return sessions[0] != null && sessions[0].getAdapter() != null && sessions[0].getAdapter().getCount() > 0;
			}
		});
		sessions[0].performItemClick(sessions[0].getChildAt(0), 0, 0);
		final MessageDetailViewActivity chat = next(main, MessageDetailViewActivity.class).get();
		final ListView messages = (ListView) chat.findViewById(R.id.load_listView);
		assertEquals(1, messages.getAdapter().getCount());

		((EditText) chat.findViewById(R.id.message_content)).setText("hi li");
		chat.findViewById(R.id.message_send).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Map<String, Object>> li = server.store.pending.get("u1002");
				// Waiting for the server record and the local echo together guarantees that the
				// content read below is the single queued record.
				return li != null && li.size() == 1 && messages.getAdapter().getCount() == 2;
			}
		});
		@SuppressWarnings("unchecked")
		Map<String, Object> content = (Map<String, Object>) server.store.pending.get("u1002").get(0).get("content");
		assertEquals("hi li", content.get("text"));
	}
}
