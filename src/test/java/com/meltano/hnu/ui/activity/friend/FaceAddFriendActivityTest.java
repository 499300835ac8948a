/*
 * Checks adding a friend face to face with a six-digit number. In the first test the logged-in
 * user creates a number in the activity, and user u1001 then redeems it through the server's
 * validateFriendNumber command. In the second test numbers are created on the server for both
 * users, and this user types them into the activity. Each test ends only when the local contact
 * store lists u1001 as a friend.
 */
package com.meltano.hnu.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.ormLite.ContactDao;

public class FaceAddFriendActivityTest extends PushTest {

	@Test
	public void aNumberMadeHereCountsDownAndAnotherUserEnteringItMakesUsFriends() throws Exception {
		login("S2001", "pass2001");
		FaceAddFriendActivity face = Robolectric.buildActivity(FaceAddFriendActivity.class).setup().get();
		final TextView create = (TextView) face.findViewById(R.id.creatorcode);
		final TextView number = (TextView) face.findViewById(R.id.show_txt_tv);
		create.performClick();
		// The number is ready once it has six characters and the button label has turned into a
		// countdown of digits followed by the seconds suffix. While the countdown runs the button
		// must not be clickable.
		waitFor(() -> number.getText().length() == 6 && create.getText().toString().matches("\\d+秒"));
		assertFalse(create.isClickable());
		// The app must be subscribed before u1001 redeems the number, so that the push reporting
		// the new friendship can reach it.
		pushesArrive();
		Map<?, ?> reply = (Map<?, ?>) server.commands.run("u1001", "validateFriendNumber",
				map("number", number.getText().toString())).get("data");
		// A result of 0 is the server accepting the number.
		assertEquals(0, ((Number) reply.get("result")).intValue());
		waitFor(() -> ContactDao.isMyFriend("u1001"));
	}

	@Test
	public void anEnteredNumberIsCheckedByTheServerAndAGoodOneMakesFriends() throws Exception {
		login("S2001", "pass2001");
		// The user's own number is needed for the case of adding oneself; the number u1001 made is
		// the one that should succeed.
		String own = ((Map<?, ?>) server.commands.run("u2001", "createFriendNumber", map()).get("data")).get("number").toString();
		String theirs = ((Map<?, ?>) server.commands.run("u1001", "createFriendNumber", map()).get("data")).get("number").toString();
		final FaceAddFriendActivity face = Robolectric.buildActivity(FaceAddFriendActivity.class).setup().get();
		face.findViewById(R.id.writecode).performClick();
		EditText code = (EditText) face.findViewById(R.id.write_edittext);
		// Each case is the typed text and the toast it must produce: a single space, a number
		// nobody created, and the user's own number.
		String[][] cases = { { " ", "验证码不能为空" }, { "000000", "验证码错误或已失效！" }, { own, "不能添加自己为好友！" } };
		for (String[] c : cases) {
			// Moves the shadow clock one second on before each tap, so no two taps fall at the
			// same clock instant.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			code.setText(c[0]);
			face.findViewById(R.id.add_btn).performClick();
			waitFor(() -> c[1].equals(toast()));
		}
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		code.setText(theirs);
		face.findViewById(R.id.add_btn).performClick();
		// Only an accepted number finishes the activity, so the toast and the friend record are
		// read after that.
		waitFor(face::isFinishing);
		assertEquals("添加好友成功", toast());
		assertTrue(ContactDao.isMyFriend("u1001"));
	}
}
