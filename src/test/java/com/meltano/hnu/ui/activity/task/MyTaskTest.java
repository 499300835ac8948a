/*
 * Checks the task centre: its title, and that the TaskList fragment on outer tab 0 holds an inner
 * TabHost. Each of its four tabs shows its own fragment class, tagged zero to third, with the
 * tab's index as its type argument.
 */
package com.meltano.hnu.ui.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.fragment.TaskList;
import com.meltano.hnu.ui.fragment.Task_done;
import com.meltano.hnu.ui.fragment.Task_join;
import com.meltano.hnu.ui.fragment.Task_my_suggest;
import com.meltano.hnu.ui.fragment.Task_processing;

public class MyTaskTest extends AppTest {

	@Test
	public void theTaskCentreListsFourTabsEachGivenItsOwnType() throws Exception {
		MyTask centre = Robolectric.buildActivity(MyTask.class).setup().get();
		assertEquals("任务中心", ((TextView) centre.findViewById(R.id.common_title_view)).getText().toString());
		((TabHost) centre.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		TaskList list = (TaskList) centre.getSupportFragmentManager().findFragmentByTag("zero");
		// The inner tabs live in the fragment's own view, and their pages in its child fragment
		// manager.
		TabHost tabs = (TabHost) list.getView().findViewById(android.R.id.tabhost);
		String[] tags = { "zero", "first", "second", "third" };
		Class<?>[] pages = { Task_join.class, Task_my_suggest.class, Task_processing.class, Task_done.class };
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			waitFor(() -> true);
			Fragment page = list.getChildFragmentManager().findFragmentByTag(tags[i]);
			assertEquals(pages[i], page.getClass());
			assertTrue(page.isVisible());
			// Tab i is given type String.valueOf(i): 0 for Task_join through 3 for Task_done.
			assertEquals(String.valueOf(i), page.getArguments().getString("type"));
		}
	}
}
