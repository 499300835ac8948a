/*
 * Tests the personal work state screen, a list of states in which a visible check image marks the
 * current one. Picking a row updates the shown state at once. Leaving through the back button
 * saves it to the server and to the global vars workstate (the text) and workinfo (the row index).
 * A state set elsewhere is known only by its text, and the screen then checks neither row, also on
 * a later visit.
 */
package com.meltano.hnu.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest;
import com.meltano.hnu.dataengine.DE;

public class PersonalWorkStateTest extends AppTest {

	/** Each row as shown: its state, with "*" when it is the checked one. */
	private static List<String> rows(PersonalWorkState screen) {
		ListView list = (ListView) screen.findViewById(R.id.personal_workstate);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the text and check image
			// reflect its current data.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.personal_tv_workstate)).getText()
					+ (row.findViewById(R.id.personal_img_workstate).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		return rows;
	}

	private static void back(ActivityController<PersonalWorkState> screen) {
		// Advances the main looper one second first, the same wait SettingActivityTest.click uses
		// before a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.get().findViewById(R.id.common_top_left_layout).performClick();
		// Runs the remaining lifecycle so whatever the screen does on pause, stop or destroy takes
		// place.
		screen.pause().stop().destroy();
	}

	@Test
	public void myWorkStateIsPickedFromTheDictionaryAndSaved() throws Exception {
		login("T1001", "pass1001");
		// Waits until ContactDetailActivityTest.pushSettled reports the push service settled
		// before the screen is opened.
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<PersonalWorkState> screen = Robolectric.buildActivity(PersonalWorkState.class).setup();
		// Two states, with the first checked when the user has none stored.
		assertEquals("[空闲*, 忙碌]", rows(screen.get()).toString());
		ListView list = (ListView) screen.get().findViewById(R.id.personal_workstate);
		// Row 1 holds 忙碌; position and id are both passed as 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("忙碌", ContactDetailActivityTest.text(screen.get(), R.id.workstate_personal_info));
		back(screen);
		waitFor(() -> "忙碌".equals(server.store.user("u1001").get("workStatus")));
		// workinfo keeps the row index 1 while workstate keeps its text.
		assertEquals("忙碌 1", DE.getGlobalVar("workstate") + " " + DE.getGlobalVar("workinfo")); // text and row
	}

	@Test
	public void aStateKnownOnlyByItsTextIsNotShownAsTheFirstRowLater() throws Exception {
		server.store.user("u1001").put("workStatus", "忙碌"); // set on another phone: no row index here
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<PersonalWorkState> screen = Robolectric.buildActivity(PersonalWorkState.class).setup();
		// Knowing only the text, the screen checks neither row instead of defaulting to row 0.
		assertEquals("[空闲, 忙碌]", rows(screen.get()).toString());
		back(screen);
		// A fresh screen after leaving still checks neither row, so the way out did not save the
		// text as row 0.
		assertEquals("[空闲, 忙碌]", rows(Robolectric.buildActivity(PersonalWorkState.class).setup().get()).toString());
	}
}
