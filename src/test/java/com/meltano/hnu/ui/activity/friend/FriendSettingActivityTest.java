/*
 * Checks the friend-range setting of T1001. Both boxes start checked. Unchecking the second box
 * and confirming stores friendRange "T", and after that the server refuses a request from student
 * u2001. A new settings screen then shows the saved choice.
 */
package com.meltano.hnu.ui.activity.friend;

import static com.meltano.hnu.ui.activity.friend.PushTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.CheckBox;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;

public class FriendSettingActivityTest extends AppTest {

	@Test
	public void onlyStaffMayAddMeOnceStudentsAreUncheckedAndTheChoiceIsKept() throws Exception {
		login("T1001", "pass1001");
		FriendSettingActivity settings = Robolectric.buildActivity(FriendSettingActivity.class).setup().get();
		CheckBox students = (CheckBox) settings.findViewById(R.id.agree_some_checkbox);
		// Before any change both the all box and the some box are checked.
		assertTrue(((CheckBox) settings.findViewById(R.id.agree_all_checkbox)).isChecked() && students.isChecked());
		students.setChecked(false);
		settings.findViewById(R.id.query).performClick();
		waitFor(() -> "设置成功".equals(toast()));
		assertEquals("T", DE.getGlobalVar("friendRange"));
		// The server itself now refuses u2001's request; the refusal text is in the reply's head
		// desc.
		Map<?, ?> head = (Map<?, ?>) server.commands.run("u2001", "sendFriendReq",
				map("receiverId", "u1001", "validateMsg", "老师好")).get("head");
		assertEquals("对方暂未打开好友添加功能！", head.get("desc"));

		// A fresh activity has to rebuild the boxes from the stored range rather than from the
		// earlier screen.
		settings = Robolectric.buildActivity(FriendSettingActivity.class).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.agree_all_checkbox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.agree_some_checkbox)).isChecked());
	}
}
