/*
 * Drives the feedback screen: a logged-in student types text and taps the title bar's submit area,
 * and the tests check the toast and what the stub server stored. An empty text gets its refusal
 * toast at once, with no wait. A request for a user the server no longer knows is reported as
 * failed and leaves the server's feedback list empty.
 */
package com.meltano.hnu.ui.activity.setting;

import static com.meltano.hnu.ui.activity.setting.SettingActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.EditText;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;

public class FeedBackActivityTest extends AppTest {

	@Test
	public void feedbackReachesTheServer() throws Exception {
		login("S2001", "pass2001");
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("课表页面打不开");
		// The title bar's right-hand function area serves as the submit button.
		feedback.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(() -> "提交成功！".equals(toast()));
		assertEquals(1, server.store.feedback.size());
		// The feedback record carries the internal user id u2001, not the login name S2001.
		assertEquals("u2001", server.store.feedback.get(0).get("userId"));
		assertEquals("课表页面打不开", server.store.feedback.get(0).get("content"));
	}

	@Test
	public void anEmptyTextIsRefusedAndARefusalReported() throws Exception {
		login("S2001", "pass2001");
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("请输入内容！", toast());
		// Removing u2001 from the server's users makes the next submission fail there rather than
		// in the form.
		server.store.users.remove(server.store.user("u2001"));
		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("x");
		feedback.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(() -> "提交失败！".equals(toast()));
		assertTrue(server.store.feedback.isEmpty());
	}
}
