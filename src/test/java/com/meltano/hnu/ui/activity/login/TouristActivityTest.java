/*
 * Checks the guest screen. The @Before step sets the server version to 2.0.2, so no version offer
 * starts and disturbs the started-activity checks. started() removes the next started intent,
 * checks its class and returns its url extra. rows() counts list rows without headers. The tests
 * cover cached news shown before fresh news, loading more academic articles by pulling the list
 * up, switching tabs, and opening the login screen.
 */
package com.meltano.hnu.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.webview.WebActivity;

public class TouristActivityTest extends AppTest {

	@Before
	public void noNewerVersion() {
		server.store.version.put("VERSION_ESN", "2.0.2");
	}

	/** The activity the app started last: its class and its "url". */
	private static String started(Class<?> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount();
	}

	@Test
	public void guestNewsShowTheCachedCopyFirstAndTheBannerAndRowsOpenTheirPages() throws Exception {
		TouristActivity first = Robolectric.buildActivity(TouristActivity.class).setup().get();
		final TextView banner = (TextView) first.findViewById(R.id.tourist_multiple_titletext);
		// Waits for both the banner and a cached reply for queryGuestNews, so the second screen
		// has a cache to show.
		waitFor(() -> "新学期开学典礼".equals(banner.getText().toString())
				&& ServerEngine.readDataFromCache("queryGuestNews", new HashMap<String, Object>()) != null);
		// Only the server copy changes, so any later title difference must come from a fresh
		// reply.
		server.store.guestNews.get(0).put("Title", "开学典礼改在周五");

		TouristActivity again;
		final TextView title;
		// While this block holds the lock, the second screen's request gets no answer, so the
		// title read here comes from the cache.
		synchronized (server.commands) { // the server answers once the cached copy has been seen
			again = Robolectric.buildActivity(TouristActivity.class).setup().get();
			title = (TextView) again.findViewById(R.id.tourist_multiple_titletext);
			assertEquals("新学期开学典礼", title.getText().toString());
		}
		waitFor(() -> "开学典礼改在周五".equals(title.getText().toString()));
		again.findViewById(R.id.tourist_multiple_titleimage).performClick();
		assertEquals("http://app-server.example/fe/news/1.html", started(WebActivity.class));
		ListView list = (ListView) again.findViewById(R.id.tourist_multiple_listview);
		assertEquals(1, rows(list));
		// Item positions include the headers, so the first article row sits at the header count.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		assertEquals("http://app-server.example/fe/news/2.html", started(WebActivity.class));
	}

	@Test
	public void theAcademicTabsPageTheirArticlesAsTheListIsPulledUp() throws Exception {
		// Adding articles 4 to 15 brings the academic tab to 15 articles, which the test reads as
		// a first page of 10 and a second page of 5.
		for (int i = 4; i <= 15; i++) {
			server.store.news.add(map("Title", "学术报告" + i, "Description", "报告", "PicUrl", "/news/n.png", "Url",
					"http://app-server.example/fe/news/n" + i + ".html"));
		}
		TouristActivity tourist = Robolectric.buildActivity(TouristActivity.class).setup().get();
		final ListView list = (ListView) tourist.findViewById(R.id.tourist_multiple_listview);
		tourist.findViewById(R.id.academic_news).performClick();
		waitFor(() -> rows(list) == 10);
		// Scrolls to the last row and idles, so the list is at its bottom before the pull.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		View pull = tourist.findViewById(R.id.pv_my_collect);
		long now = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at y 300, moves to 250 and then 20, up at 20: a drag of 280 pixels up on the pull
		// view, which must load the next page.
		int[] ys = { 300, 250, 20, 20 };
		for (int i = 0; i < 4; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 100, ys[i], 0));
		}
		waitFor(() -> rows(list) == 15);

		// The reports tab has a single article, which opens r1.html.
		tourist.findViewById(R.id.academic_reports).performClick();
		waitFor(() -> rows(list) == 1);
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		assertEquals("http://app-server.example/fe/news/r1.html", started(WebActivity.class));
	}

	@Test
	public void theLoginIconOpensTheLoginScreen() throws Exception {
		TouristActivity tourist = Robolectric.buildActivity(TouristActivity.class).setup().get();
		tourist.findViewById(R.id.img_login).performClick();
		started(LoginActivity.class);
		// Tapping login also finishes the guest screen.
		assertTrue(tourist.isFinishing());
	}
}
