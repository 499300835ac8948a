/*
 * Tests the 通讯录 tab for T1002. It waits for push setup to settle, opens tab 2 and reads its
 * expandable list. The category names, member counts and group and discussion counts must match
 * the seeded data. A becomeFriend push from the server must then raise the friend count. contacts
 * returns null until the list has loaded, so waitFor can poll it.
 */
package com.meltano.hnu.ui.fragment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.uitls.ormLite.Contact;

public class ContactsFragmentTest extends AppTest {

	/** The 通讯录 tab's category list, once loaded (tab 2), else null. */
	public static ExpandableListView contacts(MainActivity main) {
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("2");
		ExpandableListView list = page == null || page.getView() == null ? null
				: (ExpandableListView) page.getView().findViewById(R.id.org_list);
		// Returning null while the adapter is missing or still empty lets callers poll until the
		// categories exist.
		return list == null || list.getExpandableListAdapter() == null
				|| list.getExpandableListAdapter().getGroupCount() == 0 ? null : list;
	}

	static List<String> categories(MainActivity main) {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = contacts(main).getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			Contact group = (Contact) adapter.getGroup(i);
			// Each category reads as its name followed by its member count in brackets.
			names.add(group.NAME + "(" + group.number + ")");
		}
		return names;
	}

	@Test
	public void theTabShowsTheAddressBookByCategoryAndRefreshesWhenItChanges() throws Exception {
		MainActivity main = login("T1002", "pass1002").get();
		// Waits for push to settle first, so the later becomeFriend message reaches this phone.
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		waitFor(() -> contacts(main) != null);
		assertEquals(Arrays.asList("我的好友(1)", "我的同事(1)", "我辅导的学生(2)"), categories(main));
		assertEquals("群组(1)", ((TextView) contacts(main).findViewById(R.id.tv_group)).getText().toString());
		assertEquals("讨论组(1)", ((TextView) contacts(main).findViewById(R.id.tv_chat)).getText().toString());

		// u2001 and u1002 become friends on the server, which tells u1002's phone by a push
		server.store.friends.add(Arrays.asList("u2001", "u1002"));
		server.commands.sendMessage("u2001", map("messageType", "cmd", "mediaType", "text", "businessId", "becomeFriend",
				"receiverId", "u1002", "text", ""));
		// The friends category refreshes from 1 to 2 after the push, with no user action.
		waitFor(() -> categories(main).contains("我的好友(2)"));
	}
}
