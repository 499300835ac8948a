/*
 * Checks that the about screen, opened after a login, shows the app name followed by the installed
 * version in parentheses.
 */
package com.meltano.hnu.ui.activity.setting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;

public class AboutActivityTest extends AppTest {

	@Test
	public void aboutShowsTheNameAndInstalledVersion() throws Exception {
		login("T1001", "pass1001");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version is read from the running package's info, so the expectation follows whatever
		// the build declares; for a name A and version 1.2 the text is A(v1.2).
		String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		assertEquals(app().getString(R.string.app_name) + "(v" + version + ")",
				((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
	}
}
