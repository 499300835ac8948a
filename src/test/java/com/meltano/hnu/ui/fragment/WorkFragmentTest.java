/*
 * Tests the 应用 tab, the home grid and the apps market pages for T1001, against app states kept by
 * the test server. appsTab opens tab 3, selects its first inner tab and returns the lists of
 * subscribed and other apps. show adds a market fragment to the main screen with a "type" argument
 * and returns one of its views. names, tap, opened and state read the list contents, the screen a
 * tap opened, and the server's per-app state. The tests cover opening apps, subscribing, adding
 * and removing home apps, a home change the server refuses, and the recommended, category and
 * my-apps pages.
 */
package com.meltano.hnu.ui.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.publicnum.MyPublicNumActivity;
import com.meltano.hnu.ui.activity.publicnum.SortAppActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

public class WorkFragmentTest extends AppTest {

	/**
	 * Selecting a tab of the main TabHost is how each page is reached.
	 */
	private static void tab(MainActivity main, int tab) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
	}

	/** Opens the 应用 tab: its list of my apps (subscribed) and of the others. */
	private ListView[] appsTab(MainActivity main) throws Exception {
		// Tab 3 is the 应用 tab, whose fragment is tagged "3".
		tab(main, 3);
		Fragment work = main.getSupportFragmentManager().findFragmentByTag("3");
		// The work fragment's inner TabHost appears only after its view is built, so the test
		// polls for it.
		waitFor(() -> work.getView().findViewById(android.R.id.tabhost) != null);
		// Android's TabHost.addTab selects the first tab; Robolectric's does not.
		((TabHost) work.getView().findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Waits until the subscribed list has laid out rows, so getChildAt works in the tests.
		waitFor(() -> main.findViewById(R.id.app_sub_arrange) != null
				&& ((ListView) main.findViewById(R.id.app_sub_arrange)).getChildCount() > 0);
		// Index 0 is the subscribed list, index 1 the other apps.
		return new ListView[] { (ListView) main.findViewById(R.id.app_sub_arrange), (ListView) main.findViewById(R.id.app_unsub_arrange) };
	}

	/** Shows a page of the apps market in the main screen, as a host would; the first view of the id on it. */
	private <T extends android.view.View> T show(MainActivity main, Fragment page, String type, int id) throws Exception {
		// The "type" argument says which page the fragment shows; a null type is stored as given.
		Bundle args = new Bundle();
		args.putString("type", type);
		page.setArguments(args);
		// Added to the main screen's tab content container, where a hosting tab would place it.
		main.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, page).commit();
		// Waits until the fragment's view has children, i.e. its layout has been filled in.
		waitFor(() -> page.getView() instanceof ViewGroup && ((ViewGroup) page.getView()).getChildCount() > 0);
		return (T) page.getView().findViewById(id);
	}

	/**
	 * Lists each item's app name, with null for any item that is not a PublicAccount.
	 */
	public static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof PublicAccount ? ((PublicAccount) item).appName : null);
		}
		return names;
	}

	/** Taps the row: the intent of the screen it opened. */
	public static Intent tap(AdapterView<?> list, int position, Activity from) {
		// Passes the position as the id too; the started intent is read back from the given
		// activity.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(from).getNextStartedActivity();
	}

	private static String opened(Intent intent) {
		// Drops the package prefix: ".ui.activity.webview.WebActivity" becomes "WebActivity".
		return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	private Map<String, Object> state(String app) {
		// The server's state of one app for u1001, keyed by app id.
		return server.store.appStates.get("u1001").get(app);
	}

	private void home(MainActivity main, String... apps) throws Exception {
		tab(main, 0);
		// Polls the home tab until the grid lists exactly these apps, in this order.
		waitFor(() -> main.findViewById(R.id.gv_apps) != null && names((GridView) main.findViewById(R.id.gv_apps)).equals(asList(apps)));
	}

	@Test
	public void theAppsTabListsMyAppsAndTheOthersAndOpensEach() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		ListView[] lists = appsTab(main);
		assertEquals(asList("校园新闻", "校园缴费"), names(lists[0]));
		assertEquals(asList("成绩查询", "选课测试", "掌上图书馆"), names(lists[1]));
		Intent chat = tap(lists[0], 0, main);
		// The first subscribed app opens a message screen for its record, while the second opens a
		// web page.
		assertEquals("MessageDetailViewActivity PUB_1", opened(chat) + " " + chat.getStringExtra("recordID"));
		assertEquals("WebActivity", opened(tap(lists[0], 1, main)));
		// An app the user has not subscribed to opens by public id.
		assertEquals("PUB_2", tap(lists[1], 0, main).getStringExtra("public_id"));
	}

	@Test
	public void followingAnAppFromTheOthersMovesItToMyApps() throws Exception {
		ListView[] lists = appsTab(login("T1001", "pass1001").get());
		// Taps the add button on the first of the other apps, which is 成绩查询.
		lists[1].getChildAt(0).findViewById(R.id.lin_addition_app).performClick();
		// The subscribed list grows from two apps to three once the server has confirmed.
		waitFor(() -> lists[0].getAdapter().getCount() == 3);
		// The server records the subscription as "1".
		assertEquals("1", state("PUB_2").get("subscribeStatus"));
		assertEquals(asList("选课测试", "掌上图书馆"), names(lists[1]));
	}

	@Test
	public void theHomeButtonTakesAnAppOffTheHomeTabAndPutsItBackLast() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		home(main, "校园新闻", "校园缴费");
		ListView mine = appsTab(main)[0];
		Button button = (Button) mine.getChildAt(0).findViewById(R.id.ishome_app);
		assertEquals("取消首页", button.getText().toString());
		mine.getChildAt(0).findViewById(R.id.lin_ishome_app).performClick();
		// The button's label flips once the change has gone through.
		waitFor(() -> "加入首页".equals(button.getText().toString()));
		// The server marks the app as off the home tab.
		assertEquals("0", state("PUB_1").get("isHome"));
		home(main, "校园缴费");
		// Returns to the apps tab before the second click, since home() left the home tab showing.
		tab(main, 3);
		mine.getChildAt(0).findViewById(R.id.lin_ishome_app).performClick();
		waitFor(() -> "取消首页".equals(button.getText().toString()));
		// Putting the app back gives it sort order 2, so it follows 校园缴费 on the home tab.
		assertEquals("2", state("PUB_1").get("userSort"));
		home(main, "校园缴费", "校园新闻");
	}

	@Test
	public void anAppTheServerNoLongerHasForTheUserDoesNotGoHome() throws Exception {
		// Takes PUB_1 off the home tab on the server before login, so its button offers to add it
		// back.
		server.commands.run("u1001", "updateSingleAppHomeStatus", map("appId", "PUB_1", "isHome", "0"));
		MainActivity main = login("T1001", "pass1001").get();
		ListView mine = appsTab(main)[0];
		state("PUB_1").put("subscribeStatus", "0"); // dropped on another phone, not yet told
		// Tries to put the app back on the home tab, which the server now refuses.
		mine.getChildAt(0).findViewById(R.id.lin_ishome_app).performClick();
		waitFor(() -> "加入首页失败".equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString()));
		// After the failure the local record still has isHome "0".
		assertEquals("0", PublicAccountDao.getPublicAccountById("PUB_1").isHome);
		home(main, "校园缴费");
	}

	@Test
	public void theRecommendedAppsOpenAsTheirStateSays() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		// Shows the recommended apps page, whose type is "0".
		ListView list = show(main, new InWorkFragment(), "0", R.id.app_list);
		// Four recommended apps are expected; 校园缴费 is the last of them.
		waitFor(() -> list.getChildCount() == 4);
		assertEquals("校园缴费", names(list).get(3));
		assertEquals("WebActivity", opened(tap(list, 3, main)));
		// The row for 成绩查询 is found by name rather than position, and it opens by public id.
		assertEquals("PUB_2", tap(list, names(list).indexOf("成绩查询"), main).getStringExtra("public_id"));
	}

	@Test
	public void theCategoriesListTheirApps() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		ListView types = show(main, new AppSortFragment(), null, R.id.app_type_list);
		waitFor(() -> types.getChildCount() == 2);
		// Builds the category screen from the intent that tapping the second category produced.
		SortAppActivity sort = Robolectric.buildActivity(SortAppActivity.class, tap(types, 1, main)).setup().get();
		assertEquals("教务", ((TextView) sort.findViewById(R.id.common_title_view)).getText().toString());
		ListView apps = (ListView) sort.findViewById(R.id.app_arrange);
		assertEquals(asList("成绩查询", "校园缴费", "选课测试"), names(apps));
		assertEquals("WebActivity", opened(tap(apps, 1, sort)));
	}

	@Test
	public void theMarketShowsRecommendedAppsAndCategoriesAndMineOpensMyApps() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		HorizontalListView recommended = show(main, new MarketplaceFragment(), null, R.id.recommend_public_account);
		assertEquals(4, recommended.getAdapter().getCount());
		ListView types = (ListView) main.findViewById(R.id.sort_app_listview);
		// Header rows are subtracted so only the two categories are counted.
		assertEquals(2, types.getAdapter().getCount() - types.getHeaderViewsCount());
		// The right-hand button of the market page opens the user's own apps.
		main.findViewById(R.id.fragment_market).findViewById(R.id.lin_common_right_function).performClick();
		MyPublicNumActivity mine = next(main, MyPublicNumActivity.class).get();
		ListView apps = (ListView) mine.findViewById(R.id.app_list);
		assertEquals(asList("校园新闻", "校园缴费"), names(apps));
		// Opening the second of my apps loads a web page titled with the app's name.
		apps.performItemClick(apps.getChildAt(1), 1, 1);
		WebActivity web = next(mine, WebActivity.class).get();
		assertEquals("校园缴费", ((TextView) web.findViewById(R.id.common_title_view)).getText().toString());
	}
}
