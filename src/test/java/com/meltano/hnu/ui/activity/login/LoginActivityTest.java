/*
 * Checks the login screen. open() builds a fresh LoginActivity, fills in the account and password
 * fields and focuses the password field. The first test checks that the login button needs both
 * fields, then that a good login opens MainActivity and loads user data, contacts, public accounts
 * and dictionary data. The second test checks that a wrong password keeps the screen open with the
 * server's message and that Back leads to the guest screen.
 */
package com.meltano.hnu.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

public class LoginActivityTest extends AppTest {
	private LoginActivity login;
	private Button button;

	private void open(String name, String password) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		button = (Button) login.findViewById(R.id.app_login);
		EditText account = (EditText) login.findViewById(R.id.edit_login_account);
		EditText secret = (EditText) login.findViewById(R.id.edit_login_password);
		account.setText(name);
		secret.setText(password);
		shadowOf(login).setCurrentFocus(secret);
	}

	@Test
	public void theButtonWaitsForBothFieldsAndASeededUserLandsOnTheMainScreenWithData() throws Exception {
		open("T1001", "");
		// The password field is still empty, so the button stays disabled until text is set in it.
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.edit_login_password)).setText("pass1001");
		// Setting the password text alone enables the button; no other action is needed.
		assertTrue(button.isEnabled());
		button.performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores the user id and name and fills the local contact,
		// public-account and dictionary tables, which the later asserts read.
		assertEquals("u1001", DE.getUserId());
		assertEquals("张老师", DE.getGlobalVar("userName"));
		assertTrue(ContactDao.isMyFriend("u1002"));
		assertNotNull(PublicAccountDao.getPublicAccountById("PUB_1"));
		assertFalse(DictDataAccountDao.queryDictDataAccount("7").isEmpty());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndBackReturnsToTheGuestScreen() throws Exception {
		open("T1001", "wrong");
		button.performClick();
		// The failure arrives as a custom toast, so its text is read from the toast_txt view.
		waitFor(() -> "用户名或密码错误!".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText()
				.toString()));
		assertFalse(login.isFinishing());
		// When no one is logged in, the user id is the empty string.
		assertEquals("", DE.getUserId());

		// Pressing Back on the login screen starts the guest screen and finishes the login screen.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(login, TouristActivity.class);
		assertTrue(login.isFinishing());
	}
}
