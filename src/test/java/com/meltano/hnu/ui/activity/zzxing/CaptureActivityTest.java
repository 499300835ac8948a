/*
 * Tests the QR scanner by feeding synthetic camera preview frames. scan builds a white frame,
 * draws the QR code of the given text into its top-left square, and delivers it through the shadow
 * camera's preview callback. The first two tests check which screen each decoded text opens, or
 * what happens instead: the user's own id, a stranger looked up on the server, an unknown id,
 * plain text and no code. The last test checks that the code image shown from the me tab decodes
 * to the user's own id.
 */
package com.meltano.hnu.ui.activity.zzxing;

import static com.meltano.hnu.ui.activity.friend.PushTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivity;
import com.meltano.hnu.ui.activity.contact.GroupInfoActivity;
import com.meltano.hnu.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CaptureActivityTest extends AppTest {

	/** Opens the scanner and hands its camera one preview frame whose luminance shows the text's QR code (none for null). */
	private CaptureActivity scan(String text) throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The activity's private camera field is read by reflection so the test can drive its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A 4:2:0 frame holds a full-resolution luminance plane plus half as many bytes again of
		// chroma, e.g. 640x480 needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Only the luminance plane is set to white; the chroma bytes stay zero.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
		if (text != null) {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// The code is drawn as a square whose side is the preview height.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height, hints);
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					// Luminance is stored row by row, so pixel (x, y) sits at y*width+x; dark
					// modules become 0, light ones 0xff.
					frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 0xff;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	@Test
	public void aUsersCodeOpensThePersonAGroupsTheGroupAndAWebAddressTheWebPage() throws Exception {
		login("T1001", "pass1001");
		// Each case gives the scanned text, the activity it should open, the extra to read, and
		// that extra's expected value.
		Object[][] cases = { { "user:u2001", ContactDetailActivity.class, "id", "u2001" },
				{ "group:usergrp_1", GroupInfoActivity.class, "groupId", "usergrp_1" },
				{ "group:usergrp_2:计科1班讨论组", StrangeGroupInfoActiviy.class, "groupName", "计科1班讨论组" },
				{ "https://app-server.example/fe/news/1.html", WebActivity.class, "url", "https://app-server.example/fe/news/1.html" } };
		for (Object[] c : cases) {
			CaptureActivity capture = scan((String) c[0]);
			// Every recognized code finishes the scanner after opening its target.
			assertTrue(capture.isFinishing());
			Intent opened = shadowOf(capture).getNextStartedActivity();
			assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
			assertEquals(c[3], opened.getStringExtra((String) c[2]));
		}
	}

	@Test
	public void myOwnCodeOpensMyInfoAStrangerIsLookedUpAndOtherTextOrNoCodeKeepsScanning() throws Exception {
		login("T1001", "pass1001");
		// Scanning one's own id opens the main screen on its personal page instead of a contact
		// detail.
		Intent mine = shadowOf(scan("user:u1001")).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals("info", mine.getStringExtra("personal"));

		// Adds a user unknown to the phone to the server, so the scan has to look them up
		// remotely.
		server.store.users.add(new HashMap<String, Object>(map("userId", "u3001", "loginName", "S3001", "userName", "新同学",
				"type", "S", "dept", "外语学院", "friendRange", "S")));
		final CaptureActivity stranger = scan("user:u3001");
		// The lookup is asynchronous, so the test waits for the scanner to finish.
		waitFor(stranger::isFinishing);
		Intent opened = shadowOf(stranger).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("新同学", ((Map<?, ?>) opened.getBundleExtra("bundle").getSerializable("map")).get("userName"));

		final CaptureActivity nobody = scan("user:u9999");
		// An id the server does not know ends in a failed-lookup toast, and the scanner stays
		// open.
		waitFor(() -> "查询联系人失败".equals(toast()));
		assertFalse(nobody.isFinishing());

		// Text that is neither a user, a group nor an address is shown as a toast, and scanning
		// continues.
		CaptureActivity text = scan("hello");
		assertEquals("hello", toast());
		assertFalse(text.isFinishing());
		CaptureActivity blank = scan(null);
		assertFalse(blank.isFinishing());
		// A frame without a code keeps the camera open and starts nothing.
		assertNotNull(ReflectionHelpers.getField(blank, "camera"));
		assertNull(shadowOf(blank).getNextStartedActivity());
	}

	@Test
	public void myCodeShownFromTheMeTabCarriesMyUserId() throws Exception {
		final MainActivity main = login("T1001", "pass1001").get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 4 is the me tab.
		tabs.setCurrentTab(4);
		final String tag = tabs.getCurrentTabTag();
		final ImageView[] code = new ImageView[1];
		// Polls until the tab's fragment has a view whose QR image already has a click listener.
		waitFor(() -> {
			Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
			code[0] = page == null || page.getView() == null ? null : (ImageView) page.getView().findViewById(R.id.iv_qrcode);
			return code[0] != null && code[0].hasOnClickListeners();
		});
		code[0].performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final ImageView image = (ImageView) dialog.findViewById(R.id.iv_scan);
		// The code image loads asynchronously into the dialog.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The image shown is the one the app fetched from the address getUserQrCode gives.
		Object src = ((Map<?, ?>) server.commands.run("u1001", "getUserQrCode", map()).get("data")).get("qrCodeSrc");
		// Reads the PNG that the image loader cached for that address.
		BufferedImage png = ImageIO.read(ImageLoader.getInstance().getDiskCache().get(src.toString()));
		int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
		RGBLuminanceSource luminance = new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels);
		// Decodes the cached image with ZXing to confirm it encodes this user's id.
		assertEquals("user:u1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText());
	}
}
