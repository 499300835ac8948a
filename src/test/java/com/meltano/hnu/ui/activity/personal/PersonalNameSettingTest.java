/*
 * Checks profile editing. A name typed in PersonalNameSetting must show on MineInfoActivity and be
 * saved both on the server and in the app's global variables. A head image picked from the gallery
 * must be uploaded and become the user's headImg. Both tests first wait for push to settle using
 * ContactDetailActivityTest.pushSettled. The name test drives the edit through
 * MineInfoActivityTest's edit, back and leave helpers, and checks the server only after leave.
 */
package com.meltano.hnu.ui.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest;
import com.meltano.hnu.ui.activity.contact.MineInfoActivity;
import com.meltano.hnu.ui.activity.contact.MineInfoActivityTest;

public class PersonalNameSettingTest extends AppTest {

	@Test
	public void myNameIsEditedShownBackAndSavedOnTheServer() throws Exception {
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<MineInfoActivity> mine = Robolectric.buildActivity(MineInfoActivity.class).setup();
		// The name screen is reached through the person_info_name_lin row of the info screen, the
		// same way a user reaches it.
		ActivityController<PersonalNameSetting> name = MineInfoActivityTest.edit(mine, R.id.person_info_name_lin,
				PersonalNameSetting.class);
		((EditText) name.get().findViewById(R.id.personal_name_setting)).setText("张三丰");
		MineInfoActivityTest.back(mine, name);
		assertEquals("张三丰", ContactDetailActivityTest.text(mine.get(), R.id.edit_personal_myname));
		MineInfoActivityTest.leave(mine);
		// The server's userName and the global userName are each awaited, since they are set after
		// the screen is left.
		waitFor(() -> "张三丰".equals(server.store.user("u1001").get("userName")));
		waitFor(() -> "张三丰".equals(DE.getGlobalVar("userName")));
	}

	@Test
	public void aPickedHeadImageIsUploadedToTheFileServerAndBecomesMine() throws Exception {
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		File png = File.createTempFile("face", ".png");
		// ImageIO writes a real 200 by 200 image file, so the picked file holds image data rather
		// than arbitrary bytes.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		PersonalNameSetting name = Robolectric.buildActivity(PersonalNameSetting.class).setup().get();
		name.findViewById(R.id.personal_headimg_setting).performClick();
		Intent pick = shadowOf(name).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		shadowOf(name).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		// The server's headImg becomes an absolute address whose path contains the HEAD_IMG folder
		// and the user's id. The global headImg holds that path without the server base.
		waitFor(() -> String.valueOf(server.store.user("u1001").get("headImg")).contains("/HEAD_IMG/pic_u1001"));
		String url = (String) server.store.user("u1001").get("headImg");
		assertEquals("http://app-server.example/fe" + DE.getGlobalVar("headImg"), url); // /upload/mobile_SC/HEAD_IMG/..
		// An IOException makes the condition return false rather than fail, until the uploaded
		// file can be read.
		waitFor(() -> { // the file server has it
			try (InputStream in = new URL(url).openStream()) {
				return in.read() != -1;
			} catch (IOException notYet) {
				return false;
			}
		});
	}
}
