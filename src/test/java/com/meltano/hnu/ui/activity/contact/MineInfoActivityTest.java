package com.meltano.hnu.ui.activity.contact;

import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.personal.PersonPhoneSetting;
import com.meltano.hnu.ui.activity.personal.PersonalEmailSettig;

public class MineInfoActivityTest extends AppTest {

	/** Opens an editor from my info, as a person would: my info stops while the editor is on top. */
	public static <T extends Activity> ActivityController<T> edit(ActivityController<MineInfoActivity> mine, int row, Class<T> editor) {
		mine.get().findViewById(row).performClick();
		ActivityController<T> opened = next(mine.get(), editor);
		mine.pause().stop();
		return opened;
	}

	/** The editor's back button closes it, and it hands the value back once to my info (singleTask), which comes to the front. */
	public static void back(ActivityController<MineInfoActivity> mine, ActivityController<? extends Activity> editor) {
		editor.get().findViewById(R.id.common_top_left_layout).performClick();
		assertTrue(editor.get().isFinishing());
		editor.pause();
		mine.newIntent(shadowOf(editor.get()).getNextStartedActivity()).restart().resume();
		editor.stop().destroy();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Another app comes on top of the editor and goes again: nothing is saved or opened. */
	public static void interrupt(ActivityController<? extends Activity> editor) {
		editor.pause();
		assertNull(shadowOf(editor.get()).getNextStartedActivity());
		editor.resume();
	}

	/** Leaving my info saves it (onStop). */
	public static void leave(ActivityController<MineInfoActivity> mine) {
		ContactDetailActivityTest.tap(mine.get().findViewById(R.id.common_top_left_layout));
		mine.pause().stop();
	}

	@Test
	public void myPhoneAndItsVisibilityAreEditedShownBackAndSavedOnTheServer() throws Exception {
		login("T1002", "pass1002");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<MineInfoActivity> mine = Robolectric.buildActivity(MineInfoActivity.class).setup();
		assertEquals("李老师 13800001002 t1002@campus.test 信息学院 教职工 女", text(mine.get(), R.id.edit_personal_myname) + " "
				+ text(mine.get(), R.id.edit_personal_mynumber) + " " + text(mine.get(), R.id.edit_personal_myemail) + " "
				+ text(mine.get(), R.id.edit_personal_mydepartment) + " " + text(mine.get(), R.id.edit_personal_mytype) + " "
				+ text(mine.get(), R.id.edit_personal_sex));

		ActivityController<PersonPhoneSetting> phone = edit(mine, R.id.edit_personal_mynumber, PersonPhoneSetting.class);
		CheckBox friends = (CheckBox) phone.get().findViewById(R.id.personal_checkbox_phfriend);
		CheckBox groups = (CheckBox) phone.get().findViewById(R.id.personal_checkbox_phgroup);
		assertTrue(friends.isChecked() && !groups.isChecked()); // linkInfoState 1
		((EditText) phone.get().findViewById(R.id.personal_et_number)).setText("13811112222");
		groups.setChecked(true);
		interrupt(phone);
		back(mine, phone);
		assertEquals("13811112222", text(mine.get(), R.id.edit_personal_mynumber));
		waitFor(() -> "3".equals(DE.getGlobalVar("u1002linkInfoState")));
		assertEquals("3", server.store.user("u1002").get("linkInfoState"));

		leave(mine);
		waitFor(() -> shadowOf(mine.get()).peekNextStartedActivity() != null);
		Intent main = shadowOf(mine.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName() + " ok", main.getComponent().getClassName() + " " + main.getStringExtra("refresh"));
		assertEquals("13811112222", server.store.user("u1002").get("phone"));
		assertEquals("李老师 女", server.store.user("u1002").get("userName") + " " + server.store.user("u1002").get("sex"));
	}

	@Test
	public void leavingAfterBackingOutOfTheTagPickerStillSaves() throws Exception {
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<MineInfoActivity> mine = Robolectric.buildActivity(MineInfoActivity.class).setup();
		edit(mine, R.id.tv_personalinformation_label, MultiSelectActivity.class);
		mine.restart().resume(); // the picker is closed with back: nothing chosen
		leave(mine);
		waitFor(() -> shadowOf(mine.get()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(mine.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMalformedEmailIsRefusedAndNotSent() throws Exception {
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ActivityController<MineInfoActivity> mine = Robolectric.buildActivity(MineInfoActivity.class).setup();
		ActivityController<PersonalEmailSettig> email = edit(mine, R.id.edit_personal_myemail, PersonalEmailSettig.class);
		((EditText) email.get().findViewById(R.id.personal_et_mail)).setText("zhang@campus");
		interrupt(email);
		back(mine, email);
		assertEquals("t1001@campus.test", DE.getGlobalVar("email"));
		int toasts = ShadowToast.shownToastCount();
		leave(mine); // refused again there, and nothing sent
		assertEquals(toasts + 1 + " 修改失败，请输入正确的邮箱地址！", ShadowToast.shownToastCount() + " " + ContactDetailActivityTest.toast());
		assertEquals("t1001@campus.test", server.store.user("u1001").get("email"));
	}
}
