/*
 * Tests a teacher's list of the students they advise, run against the in-process test server. Two
 * students are added to the server store under instructor u1002, and that teacher logs in. The
 * test then opens the last contacts category and checks the student screen. The grade, major and
 * class filters are each picked through ContactSelectActivity, and the test finishes by dialling a
 * student. The names helper reads what a list shows, and pick completes one selection round-trip
 * so the screen can refilter.
 */
package com.meltano.hnu.ui.activity.contact;

import static com.meltano.hnu.ui.activity.contact.ContactDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.fragment.ContactsFragmentTest;
import com.meltano.hnu.uitls.ormLite.Contact;

public class ContactStudentActivityTest extends AppTest {

	/**
	 * Puts a student user into the server store and registers them under instructor u1002, which
	 * is what puts them in that teacher's list. The phone is "139" plus the id, so u2004 gets
	 * 139u2004, the number the dial assertion expects.
	 */
	private void addStudent(String id, String name, String qp, String grade, String major, String className) {
		server.store.users.add(map("userId", id, "loginName", id, "userName", name, "qp", qp, "type", "S", "org", "org_cs",
				"profName", major, "className", className, "nj", grade, "phone", "139" + id, "linkInfoState", "3"));
		server.store.instructors.get("u1002").add(id); // u1002 is their 辅导员
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Student lists hold Contact rows and the selection lists hold plain strings, so each
			// item is turned into a name according to its type.
			names.add(item instanceof Contact ? ((Contact) item).NAME : (String) item);
		}
		return names;
	}

	/** Picks a value in the ContactSelectActivity the screen opened, and hands the result back. */
	private static void pick(Activity from, String value) {
		// The request intent is read with peek before the result is delivered, because
		// receiveResult needs the same request to route the result.
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		ContactSelectActivity select = next(from, ContactSelectActivity.class).get();
		ListView values = (ListView) select.findViewById(R.id.student_detail_list);
		// Clicks the row whose name equals value. If that value is not listed, indexOf gives -1.
		values.performItemClick(null, names(values).indexOf(value), 0);
		shadowOf(from).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void myStudentsAreListedByGradeAndFilteredByMajorAndClass() throws Exception {
		addStudent("u2003", "钱同学", "qiantongxue", "2024", "软件工程", "软件1班");
		addStudent("u2004", "孙同学", "suntongxue", "2023", "计算机科学", "计科2班");
		MainActivity main = login("T1002", "pass1002").get();
		waitFor(() -> ContactDetailActivityTest.pushSettled(push));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		waitFor(() -> ContactsFragmentTest.contacts(main) != null);
		ExpandableListView categories = ContactsFragmentTest.contacts(main);
		// Relies on the advised-students category being the last group of the expandable list.
		int mine = categories.getExpandableListAdapter().getGroupCount() - 1; // 我辅导的学生
		categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(mine)), 0);
		ContactStudentActivity students = next(main, ContactStudentActivity.class).get();
		ListView list = (ListView) students.findViewById(R.id.student_listView);
		// The screen opens on the 2024 grade.
		assertEquals("2024级", text(students, R.id.common_title_view));
		assertEquals(3, list.getAdapter().getCount());

		students.findViewById(R.id.click_contact_profession).performClick();
		pick(students, "软件工程");
		students.findViewById(R.id.click_contact_class).performClick();
		pick(students, "软件1班");
		// With major 软件工程 and class 软件1班 picked, only 钱同学 remains.
		assertEquals("[钱同学]", names(list).toString());
		students.findViewById(R.id.common_title_view).performClick();
		// Switching to grade 2023 resets the major label to 专业, and the list holds only 孙同学.
		pick(students, "2023");
		assertEquals("2023级 专业 [孙同学]", text(students, R.id.common_title_view) + " "
				+ text(students, R.id.click_contact_profession) + " " + names(list));

		// Renders row 0 (孙同学) and taps its call button. The dial intent then carries tel:139u2004.
		list.getAdapter().getView(0, null, list).findViewById(R.id.contact_call).performClick();
		waitFor(() -> shadowOf(students).peekNextStartedActivity() != null);
		Intent dial = shadowOf(students).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:139u2004", dial.getAction() + " " + dial.getData());
	}
}
