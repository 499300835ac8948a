/*
 * Checks a public account's chat. A mass send to PUB_1 seeds five messages, the chat is opened
 * with messtype "3", and the test reads each kind of row through the adapter and then exercises
 * the account's tab menu. TabsInWidget, enabled for this test through @Config, moves each tab
 * indicator into the TabWidget so menu tabs can be clicked by index. The menu helper reads an
 * indicator's label by its tag. Clicking a news row or a menu item must start WebActivity with a
 * page on the server.
 */
package com.meltano.hnu.ui.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.webview.WebActivity;

import appserver.MessageCommands;

public class PublicAccountChatTest extends AppTest {

	/** Android's TabHost puts each tab's indicator in its TabWidget, where the app looks for it; Robolectric's does not. */
	@Implements(TabHost.class)
	public static class TabsInWidget extends ShadowTabHost {
		@RealObject
		private TabHost tabs;

		@Implementation
		@Override
		protected void addTab(TabHost.TabSpec spec) {
			// The indicator is detached from the host and added to the TabWidget, where
			// menu.getTabWidget().getChildAt(i) later finds it.
			super.addTab(spec);
			View indicator = shadowOf(spec).getIndicatorAsView();
			tabs.removeView(indicator);
			tabs.getTabWidget().addView(indicator);
		}
	}

	/** A public account's chat, opened as the app list opens it. */
	private MessageDetailViewActivity chatWith(String publicId) {
		// messtype "3", with the account id in both record_DB_ID and recordID, opens the account
		// chat. The person input bar is then hidden, as the test asserts.
		return Robolectric.buildActivity(MessageDetailViewActivity.class, new Intent(app(), MessageDetailViewActivity.class)
				.putExtra("sessionType", "p2p").putExtra("messtype", "3").putExtra("record_DB_ID", publicId)
				.putExtra("recordID", publicId)).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String menu(TabHost menu, String tag) {
		// Reads the label of the indicator registered for a tag, for example "0" for the first
		// menu tab.
		return text(shadowOf(shadowOf(menu).getSpecByTag(tag)).getIndicatorAsView(), R.id.detail_tab_tv);
	}

	@Test
	@Config(shadows = TabsInWidget.class)
	public void anAccountsChatShowsItsNewsLinksAndSignMessagesAndItsMenu() throws Exception {
		server.commands.area(MessageCommands.class).massSend("PUB_1");
		login("T1001", "pass1001");
		MessageDetailViewActivity chat = chatWith("PUB_1");
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		TabHost menu = (TabHost) chat.findViewById(R.id.message_operate_for_public);
		// The list and the menu fill in after setup, so the test waits until both the count and
		// the menu's visibility are right.
		waitFor(() -> list.getCount() == 5 && menu.getVisibility() == View.VISIBLE);
		assertEquals("校园新闻", text(chat.findViewById(R.id.windowtitle), R.id.common_title_view));
		assertEquals("最新新闻", menu(menu, "0"));
		assertEquals("服务", menu(menu, "1"));
		assertEquals(View.GONE, chat.findViewById(R.id.message_operate_for_person).getVisibility());

		View single = list.getAdapter().getView(0, null, list);
		assertEquals("新学期3月1日开学", text(single, R.id.public_single_content));
		// Clicking a single-article row starts WebActivity with the article's page and the account
		// id.
		single.performClick();
		Intent web = shadowOf(chat).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://app-server.example/fe/news/open.html", web.getStringExtra("url"));
		assertEquals("PUB_1", web.getStringExtra("publicId"));
		View multiple = list.getAdapter().getView(1, null, list);
		assertEquals("本周要闻", text(multiple, R.id.public_multiple_titletext));
		// The multi-article row holds its own nested list, which is expected to contain one
		// article besides the title.
		assertEquals(1, ((ListView) multiple.findViewById(R.id.public_multiple_listview)).getAdapter().getCount());
		assertEquals("网络中心", text(list.getAdapter().getView(2, null, list), R.id.public_url_author));
		View sign = list.getAdapter().getView(3, null, list);
		assertEquals("请签收：期末考试安排 ", text(sign, R.id.item_sign_text_content));
		assertEquals("点击签收", ((Button) sign.findViewById(R.id.item_sign_btn)).getText().toString());

		// Tab 1 shows its sub-items in a popup window. Dismissing it and clicking again checks
		// that the popup reopens after being closed.
		menu.getTabWidget().getChildAt(1).performClick();
		shadowOf(app()).getLatestPopupWindow().dismiss(); // as a touch outside it does
		menu.getTabWidget().getChildAt(1).performClick();
		assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
		ListView items = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// Tab 1 is expected to hold two sub-items.
		assertEquals(2, items.getCount());
		assertEquals("联系我们", text(items.getAdapter().getView(1, null, items), R.id.tv));
		// Selecting the first sub-item starts WebActivity with that item's page.
		items.performItemClick(null, 0, 0);
		web = shadowOf(chat).getNextStartedActivity();
		assertEquals("http://app-server.example/fe/apps/calendar.html", web.getStringExtra("url"));
	}
}
