/*
 * Covers the app searches and the ordering of home apps. The apps-tab search (type "0") splits its
 * results into followed and unfollowed lists, which refresh on each text change; the market search
 * adds a list of Android apps. Results are tapped through WorkFragmentTest's tap helper and read
 * through its names helper, and the test checks the account id in the started intent. The sort
 * tests either drag home icons or close one, then check the server's userSort or isHome and the
 * result codes the screens return.
 */
package com.meltano.hnu.ui.activity.publicnum;

import static com.meltano.hnu.ui.fragment.WorkFragmentTest.names;
import static com.meltano.hnu.ui.fragment.WorkFragmentTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.views.DraggableGridViewPager;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

public class SearchAppActivityTest extends AppTest {

	@Test
	public void theAppsTabSearchFindsMyAppsAndTheOthersByNameOrPurpose() throws Exception {
		login("T1001", "pass1001");
		SearchAppActivity search = Robolectric.buildActivity(SearchAppActivity.class, new Intent().putExtra("type", "0")).setup().get();
		ListView mine = (ListView) search.findViewById(R.id.app_sub_arrange);
		ListView others = (ListView) search.findViewById(R.id.app_unsub_arrange);
		((EditText) search.findViewById(R.id.app_search)).setText("缴费");
		// The purpose term matches only a followed app, so the unfollowed list is hidden. The
		// next, one-character term matches only unfollowed apps, which hides the followed list.
		assertEquals(asList("校园缴费"), names(mine));
		assertEquals(View.GONE, others.getVisibility());
		((EditText) search.findViewById(R.id.app_search)).setText("课");
		assertEquals(View.GONE, mine.getVisibility());
		assertEquals(asList("成绩查询", "选课测试"), names(others));
		// The second unfollowed result, at position 1, is PUB_4.
		assertEquals("PUB_4", tap(others, 1, search).getStringExtra("public_id"));
		search.findViewById(R.id.common_top_left_layout).performClick();
		assertTrue(search.isFinishing());
		// Leaving sends a broadcast whose type extra is "0", like the intent that opened the
		// screen.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("0", sent.get(sent.size() - 1).getStringExtra("type"));
	}

	@Test
	public void aSearchByPurposeKeepsToFollowedOrUnfollowedApps() throws Exception {
		login("T1001", "pass1001");
		// With false as the second argument, the same term that finds a followed app above returns
		// nothing.
		assertTrue(PublicAccountDao.searcherNodePublicAccount("缴费", false).isEmpty());
	}

	@Test
	public void theMarketSearchAlsoFindsAndroidAppsAndGoesBack() throws Exception {
		login("T1001", "pass1001");
		SearchHnuAppActivity search = Robolectric.buildActivity(SearchHnuAppActivity.class).setup().get();
		((EditText) search.findViewById(R.id.app_search)).setText("图书");
		ListView outside = (ListView) search.findViewById(R.id.app_sub_outarrange);
		assertEquals(asList("掌上图书馆"), names(outside));
		assertEquals("com.example.campuslib", tap(outside, 0, search).getStringExtra("public_id"));
		((EditText) search.findViewById(R.id.app_search)).setText("缴费");
		ListView mine = (ListView) search.findViewById(R.id.app_sub_arrange);
		// A followed app's result carries publicId, not public_id.
		assertEquals("PUB_3", tap(mine, 0, search).getStringExtra("publicId"));
		search.findViewById(R.id.common_top_left_layout).performClick();
		assertTrue(search.isFinishing());
		// Going back from the market search returns result code 999.
		assertEquals(999, shadowOf(search).getResultCode());
	}

	private static void touch(View view, int action, float x, float y) {
		// downTime and metaState are 0. x and y are in the pager's own coordinates, because the
		// event goes straight to its dispatchTouchEvent.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void homeAppsDraggedIntoANewOrderAreSavedSo() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		waitFor(() -> main.findViewById(R.id.gv_apps) != null);
		GridView home = (GridView) main.findViewById(R.id.gv_apps);
		// Long-pressing a home app opens HomeAppSortActivity.
		home.getOnItemLongClickListener().onItemLongClick(home, home.getChildAt(0), 0, 0);
		HomeAppSortActivity sort = next(main, HomeAppSortActivity.class).get();
		DraggableGridViewPager apps = (DraggableGridViewPager) sort.findViewById(R.id.vp_apps);
		View second = apps.getChildAt(1);
		// The drag presses the centre of the second icon and holds for a second of main-looper
		// time. It then moves to x equal to half an icon width, the centre of the first column,
		// and releases there.
		float y = second.getTop() + second.getHeight() / 2f;
		touch(apps, MotionEvent.ACTION_DOWN, second.getLeft() + second.getWidth() / 2f, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(apps, MotionEvent.ACTION_MOVE, second.getWidth() / 2f, y);
		touch(apps, MotionEvent.ACTION_UP, second.getWidth() / 2f, y);
		// Done finishes with result code 1009. The server's userSort values 1000 for PUB_3 and
		// 1001 for PUB_1 put PUB_3 first, and the home grid then shows that order.
		sort.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(sort::isFinishing);
		assertEquals(1009, shadowOf(sort).getResultCode());
		assertEquals("1000", server.store.appStates.get("u1001").get("PUB_3").get("userSort"));
		assertEquals("1001", server.store.appStates.get("u1001").get("PUB_1").get("userSort"));
		waitFor(() -> names((GridView) main.findViewById(R.id.gv_apps)).equals(asList("校园缴费", "校园新闻")));
	}

	@Test
	public void leavingTheHomeSortWithoutDoneKeepsTheHomeApps() throws Exception {
		login("T1001", "pass1001");
		HomeAppSortActivity sort = Robolectric.buildActivity(HomeAppSortActivity.class).setup().get();
		DraggableGridViewPager apps = (DraggableGridViewPager) sort.findViewById(R.id.vp_apps);
		// Closing the first app removes it from the sort grid, leaving one icon.
		apps.getChildAt(0).findViewById(R.id.iv_close).performClick();
		assertEquals(1, apps.getChildCount());
		// Back asks for confirmation, and btn_ok leaves without saving: the server gets no isHome
		// value for PUB_1, and the local account stays on home.
		sort.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(sort.isFinishing());
		assertEquals(null, server.store.appStates.get("u1001").get("PUB_1").get("isHome"));
		assertTrue(PublicAccountDao.getPublicAccountById("PUB_1").isHome());
	}
}
