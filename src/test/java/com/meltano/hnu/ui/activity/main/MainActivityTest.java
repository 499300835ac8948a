/*
 * Logs in as T1001 and checks the five tabs of the main screen. The first tab shows the app grid
 * at once. Each of the other four is selected in turn, and the test waits until its fragment,
 * found by the tab's tag, is visible and has child views.
 */
package com.meltano.hnu.ui.activity.main;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.meltano.hnu.AppTest;

public class MainActivityTest extends AppTest {

	@Test
	public void eachOfTheFiveTabsOpensItsPage() throws Exception {
		final MainActivity main = login("T1001", "pass1001").get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertTrue(main.findViewById(com.meltano.hnu.R.id.grid_vp_app).isShown());
		// Tabs 1 to 4 are switched in order; tab 0 was checked before the loop through its grid
		// view.
		for (int i = 1; i < 5; i++) {
			tabs.setCurrentTab(i);
			final String tag = tabs.getCurrentTabTag();
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
					return page != null && page.isVisible() && ((ViewGroup) page.getView()).getChildCount() > 0;
				}
			});
		}
	}
}
