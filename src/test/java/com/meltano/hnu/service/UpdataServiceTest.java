/*
 * Follows an app update from the new-version screen: once the server's release notes show,
 * confirming starts UpdataService with the download URL the server named. The service fetches the
 * package once; since the signature check refuses it, notification 0 reports 下载失败 and no APK file
 * is left on disk.
 */
package com.meltano.hnu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.ui.activity.login.NewVersionActivity;

public class UpdataServiceTest extends AppTest {

	@Test
	public void confirmDownloadsTheFileTheServerNamesAndReportsTheSignatureCheck() throws Exception {
		NewVersionActivity offer = Robolectric.buildActivity(NewVersionActivity.class).setup().get();
		final TextView notes = (TextView) offer.findViewById(R.id.new_version_content);
		waitFor(() -> "1. 修复已知问题".equals(notes.getText().toString()));
		offer.findViewById(R.id.new_version_confirm).performClick();
		// The click only queues the start intent; the service is built and run by hand below, as
		// Robolectric does not start it.
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(UpdataService.class.getName(), start.getComponent().getClassName());
		assertEquals("http://updates.example/app/client-2.1.0.apk", start.getStringExtra("versionUrl"));

		Robolectric.buildService(UpdataService.class, start).create().startCommand(0, 1);
		final NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The package is not signed as this app is: the app's own check refuses it.
		waitFor(() -> "下载失败".equals(String.valueOf(shadowOf(notices).getNotification(0).tickerText)));
		// The server counts one download, so the failure came after the file was fetched, not from
		// the request.
		assertEquals(1, server.store.updateDownloads);
		assertFalse(new File(MSCApplication.DISK_PATH_VERSION, "mobilesouthchina.apk").exists());
	}
}
