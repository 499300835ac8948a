/*
 * Checks the share screen. The title bar's share button shows a toast that the client is not
 * installed, and the Android icon opens WebActivity on the app's download page, passed as the url
 * extra.
 */
package com.meltano.hnu.ui.activity.setting;

import static com.meltano.hnu.ui.activity.setting.SettingActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.webview.WebActivity;

public class ShareActivityTest extends AppTest {

	@Test
	public void shareReportsNoWeChatAndTheIconsOpenTheDownloadPage() throws Exception {
		login("T1001", "pass1001");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("未安装微信客户端", toast());
		share.findViewById(R.id.android_share).performClick();
		// getNextStartedActivity takes the intent the icon click started.
		Intent page = shadowOf(share).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://campus-portal.example/mobile-app/download/appdownload.html", page.getStringExtra("url"));
	}
}
