package com.meltano.hnu.ui.activity.friend;

import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;

/** For tests of pushes sent after login: waits until the logged-in user's pushes reach the app. */
public abstract class PushTest extends AppTest {

	/**
	 * Returns an empty string rather than null when no toast has been shown, so callers can
	 * compare it with equals.
	 */
	public static String toast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	/** Pushes reach the app once it has subscribed to its topic. */
	protected void pushesArrive() throws Exception {
		waitFor(() -> server.subscribed(DE.getUserId()));
	}
}
