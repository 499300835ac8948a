package com.meltano.hnu.ui.activity.contact;

import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.views.SideBar;

public class OrgPeopleListActivityTest extends AppTest {

	@Test
	public void theContactEntryListsMyCategoriesAndOpensTheOneTapped() throws Exception {
		login("T1001", "pass1001");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		ContactOrgActivity entry = Robolectric.buildActivity(ContactOrgActivity.class).setup().get();
		ListView list = (ListView) entry.findViewById(R.id.org_list);
		String shown = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown += list.getAdapter().getItem(i) + " ";
		}
		assertEquals("我的同事 我的好友 ", shown);
		list.performItemClick(null, 1, 0);
		assertEquals("Friend", shadowOf(entry).getNextStartedActivity().getStringExtra("selectOrgID"));
	}

	@Test
	public void aGroupsPeopleAreListedByPinyinAndTheSideBarJumpsToALetter() throws Exception {
		login("T1002", "pass1002");
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		// as the group page's member grid opens it
		OrgPeopleListActivity people = Robolectric.buildActivity(OrgPeopleListActivity.class, new Intent()
				.putExtra("selectOrgID", "usergrp_2").putExtra("groupName", "计科1班讨论组").putExtra("type", "1")).setup().get();
		assertEquals("计科1班讨论组", text(people, R.id.common_title_view));
		ListView list = (ListView) people.findViewById(R.id.listview_contacts_slideMenu_above);
		assertEquals(6, list.getAdapter().getCount()); // L 李老师 W 王同学 Z 赵同学

		SideBar bar = (SideBar) people.findViewById(R.id.sideBar);
		float w = (23 + 0.5f) * bar.getHeight() / 27; // '#', A..Z: W is the 24th
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, w, 0));
		waitFor(() -> true);
		assertEquals(2, list.getSelectedItemPosition()); // the W row

		list.performItemClick(null, 1, 0);
		Intent me = shadowOf(people).getNextStartedActivity();
		assertEquals(MainActivity.class.getName() + " info", me.getComponent().getClassName() + " " + me.getStringExtra("personal"));
		list.performItemClick(null, 3, 0);
		Intent chat = shadowOf(people).getNextStartedActivity();
		assertEquals(MessageDetailViewActivity.class.getName() + " u2001",
				chat.getComponent().getClassName() + " " + chat.getStringExtra("recordID"));
	}
}
