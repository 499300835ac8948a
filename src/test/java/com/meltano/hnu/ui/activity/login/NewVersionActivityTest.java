/*
 * Checks the version offer. The guest screen starts NewVersionActivity when the server holds a
 * newer version, and declining it stores that version in look_version so a resume does not offer
 * it again. The server store's version map sets the cases: IS_MUST_INSTALL "Y" hides the cancel
 * button, and VERSION_ESN "2.0.2" makes the screen say the current version is the newest.
 */
package com.meltano.hnu.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;

public class NewVersionActivityTest extends AppTest {

	@Test
	public void aNewerVersionIsOfferedOnTheGuestScreenAndOnceDeclinedIsNotAskedAgain() throws Exception {
		ActivityController<TouristActivity> tourist = Robolectric.buildActivity(TouristActivity.class).setup();
		// The version check runs after the guest screen has started, so the test waits on the
		// application's record of started activities.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		NewVersionActivity offer = next(tourist.get(), NewVersionActivity.class).get();
		final TextView notes = (TextView) offer.findViewById(R.id.new_version_content);
		waitFor(() -> "1. 修复已知问题".equals(notes.getText().toString()));
		offer.findViewById(R.id.new_version_cancel).performClick();
		assertTrue(offer.isFinishing());
		// Declining stores the offered version, 2.1.0 here, which the guest screen then skips.
		assertEquals("2.1.0", DE.getGlobalVar("look_version"));

		tourist.pause().resume();
		// After the resume the test waits 1.5 s of real time and then expects no started activity.
		// The check is asynchronous, so only waiting shows that no offer came.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aMandatoryVersionCannotBeCancelledAndTheLatestVersionSaysSo() throws Exception {
		server.store.version.put("IS_MUST_INSTALL", "Y");
		NewVersionActivity offer = Robolectric.buildActivity(NewVersionActivity.class).setup().get();
		final TextView notes = (TextView) offer.findViewById(R.id.new_version_content);
		waitFor(() -> "1. 修复已知问题".equals(notes.getText().toString()));
		// A mandatory update has no cancel button.
		assertEquals(View.GONE, offer.findViewById(R.id.new_version_cancel).getVisibility());

		server.store.version.put("VERSION_ESN", "2.0.2");
		NewVersionActivity latest = Robolectric.buildActivity(NewVersionActivity.class).setup().get();
		final TextView none = (TextView) latest.findViewById(R.id.new_version_content);
		waitFor(() -> "当前版本为最新版本！".equals(none.getText().toString()));
		// When there is no newer version, the cancel button is the way out.
		assertEquals(View.VISIBLE, latest.findViewById(R.id.new_version_cancel).getVisibility());
	}
}
