/*
 * Checks the photo picker against the pictures DevicePictures serves. Two pictures are added and
 * the grid must show both. Tapping the second opens a dialog, and its btn_cancel button returns
 * that picture's Uri to the caller with RESULT_OK and no needResize extra.
 */
package com.meltano.hnu.ui.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.net.Uri;
import android.widget.GridView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;

public class DevicePhotoActivityTest extends AppTest {

	@Test
	public void theGridShowsThePhonesPicturesAndThePickedOneGoesBackToTheCaller() throws Exception {
		DevicePictures.install();
		DevicePictures.add(1, File.createTempFile("first", ".png"), new byte[] {1});
		Uri second = DevicePictures.add(2, File.createTempFile("second", ".png"), new byte[] {2});
		DevicePhotoActivity picker = Robolectric.buildActivity(DevicePhotoActivity.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		// The test waits for both the adapter count and the laid-out children, because the click
		// below reads getChildAt(1).
		waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2);

		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		// The latest dialog is the one opened by the grid tap.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(second, shadowOf(picker).getResultIntent().getData());
		assertNull(shadowOf(picker).getResultIntent().getStringExtra("needResize"));
	}
}
