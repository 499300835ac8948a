/*
 * Opens an account's message history from its info screen, checks the list of mass messages, and
 * signs one of them from its row. signButton builds a row through the adapter, optionally reusing
 * a given view, and returns that row's sign button. The last step passes the view of position 4 as
 * the reused view for position 3 and checks that the button gets no click listener.
 */
package com.meltano.hnu.ui.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;

import appserver.MessageCommands;

public class MessageHistoryActivityTest extends AppTest {

	/**
	 * Calls getView directly, so the button belongs to a newly built or recycled row rather than
	 * one on screen.
	 */
	private static Button signButton(ListView list, int position, View convertView) {
		return (Button) list.getAdapter().getView(position, convertView, list).findViewById(R.id.item_sign_btn);
	}

	@Test
	public void theHistoryShowsTheAccountsMassMessagesAndSignsOne() throws Exception {
		login("T1001", "pass1001");
		PublicNumInfoActivity info = Robolectric.buildActivity(PublicNumInfoActivity.class,
				new Intent(app(), PublicNumInfoActivity.class).putExtra("public_id", "PUB_1")).setup().get();
		info.findViewById(R.id.check_message_history).performClick();
		MessageHistoryActivity history = next(info, MessageHistoryActivity.class).get();
		assertEquals("校园新闻", ((TextView) history.findViewById(R.id.common_title_view)).getText().toString());
		// The history screen hides the bottom operation layout.
		assertEquals(View.GONE, history.findViewById(R.id.message_bottom_operate_layout).getVisibility());
		ListView list = (ListView) history.findViewById(R.id.load_listView);
		// Five entries are expected: position 1 is a multi-article message and position 3 is a
		// sign message.
		waitFor(() -> list.getCount() == 5);
		assertEquals("本周要闻", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.public_multiple_titletext)).getText().toString());

		signButton(list, 3, null).performClick();
		// The catch turns an index error raised during the refill into a false result instead of a
		// test failure.
		waitFor(() -> {
			try { // the reply's thread refills the list as it reads the reloaded history
				return "已签收".equals(signButton(list, 3, null).getText().toString());
			} catch (IndexOutOfBoundsException refilling) {
				return false;
			}
		});
		// The sign reply arrives in PUB_1's inbox in the server's message area with the text
		// SIGN_EXAM.
		Map<?, ?> reply = (Map<?, ?>) server.commands.area(MessageCommands.class).inbox.get("PUB_1").get(0);
		assertEquals("SIGN_EXAM", reply.get("text"));

		// a row that showed the unsigned message, reused for the signed one, signs nothing
		View row = list.getAdapter().getView(4, null, list);
		assertFalse(signButton(list, 3, row).hasOnClickListeners());
	}
}
