/*
 * Tests creating groups and discussion groups with the member picker, listing them, and joining
 * other users' groups, against the in-process test server. The static helpers here are shared with
 * other tests in the package. They read the custom toast, read the last record pushed to a user,
 * tick picker rows, and pass results between parent and child screens started for a result. child
 * copies a request intent through a Parcel as a device would, and result hands the child's result
 * code and intent back. Server-side actions by other users go through server.commands, and the
 * tests wait for their pushes to appear locally.
 */
package com.meltano.hnu.ui.activity.contact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.extend.AlertDialog;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import appserver.AppServer;

/** Groups and discussion groups made with the member picker, the group lists, and joining others' groups. */
public class GroupTest extends AppTest {

	static String toast() {
		// Reads toast_txt from the custom layout of the latest toast, so it fails if no toast has
		// been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	/** The content of the last record the server pushed to a user. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> lastPush(AppServer server, String userId) {
		// Pushed records are queued per user id; the content of the last one is returned. It fails
		// if the user has no records.
		List<Map<String, Object>> records = server.store.pending.get(userId);
		return (Map<String, Object>) records.get(records.size() - 1).get("content");
	}

	static void tick(View row) {
		// Ticks a picker row by clicking its selection checkbox.
		row.findViewById(R.id.ckb_contact_item_select).performClick();
	}

	/** The screen a screen started for a result, from a copy of its intent as a phone would pass it. */
	static <T extends Activity> T child(Activity parent, Class<T> type) {
		Parcel parcel = Parcel.obtain();
		// Uses peek, so the started-for-result record stays in place for result() to take later.
		shadowOf(parent).peekNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
		// The read position has to be rewound to 0 after writing, or createFromParcel would read
		// from the end.
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
	}

	/** Hands a finished child screen's result back to the screen that started it. */
	static void result(Activity parent, Activity child) {
		// getNextStartedActivityForResult consumes the record, so each started child can be
		// answered only once.
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void menu(Activity list, int item) {
		// Opens the popup menu of the right-hand title button and clicks the entry at index item.
		list.findViewById(R.id.lin_common_right_function).performClick();
		((ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview)).performItemClick(null, item, 0);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private ListView tab(final GroupChatActivity groups, final TabHost tabs, int tab) throws Exception {
		tabs.setCurrentTab(tab);
		// A one-element array lets the lambda hand back the list it found, since captured locals
		// must be effectively final.
		final ListView[] list = new ListView[1];
		waitFor(() -> {
			Fragment page = groups.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
			// The fragment or its view may not exist yet after a tab switch. The wait continues
			// until the current tab's list has an adapter with at least one row.
			list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.group_listView);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
		});
		return list[0];
	}

	private FriendVerifyListActivity requests(String businessId) throws Exception {
		// Each command type gets a session with id "cmd_" plus its businessId, so the test waits
		// for it to arrive before opening the list.
		waitFor(() -> MessageSessionDao.queryMsgSessionById("cmd_" + businessId) != null);
		return Robolectric.buildActivity(FriendVerifyListActivity.class,
				new Intent(app(), FriendVerifyListActivity.class).putExtra("sessionId", "cmd_" + businessId)).setup().get();
	}

	private static void accept(FriendVerifyListActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.listview_friend_request);
		// Accepts the first request by clicking its accept button.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.acccept).performClick();
	}

	@Test
	public void aChatMadeWithThePickerReachesItsMembersAndLeavesItEmpty() throws Exception {
		ActivityController<MainActivity> main = login("T1001", "pass1001");
		DiscussGroupActivity chats = Robolectric.buildActivity(DiscussGroupActivity.class).setup().get();
		menu(chats, 1);
		AddMemberContactActivity picker = next(chats, AddMemberContactActivity.class).get();
		ExpandableListView types = (ExpandableListView) picker.findViewById(R.id.org_list);
		ExpandableListAdapter adapter = types.getExpandableListAdapter();
		int workmates = 0;
		// Scans the groups for 我的同事. It throws if none matches once the index passes the end.
		while (!((Contact) adapter.getGroup(workmates)).NAME.equals("我的同事")) {
			workmates++;
		}
		// Ticks the first colleague, which also adds 李老师 to the bottom strip.
		tick(adapter.getChildView(workmates, 0, false, null, types));
		AdapterView<?> bottom = (AdapterView<?>) picker.findViewById(R.id.lv_bottom_members);
		assertEquals("李老师", ((Contact) bottom.getAdapter().getItem(0)).NAME);
		// Clicking the bottom entry unticks her again, so the button reads 开始(0). She is then
		// ticked a second time.
		bottom.performItemClick(null, 0, 0);
		assertEquals("开始(0)", text(picker, R.id.tv_add_member));
		tick(adapter.getChildView(workmates, 0, false, null, types));
		picker.findViewById(R.id.tv_add_member).performClick();
		waitFor(picker::isFinishing);
		Map<String, Object> chat = server.store.groups.get(server.store.groups.size() - 1);
		// The new chat holds the creator and the picked colleague.
		assertEquals(Arrays.asList("u1001", "u1002"), chat.get("members"));
		assertEquals("createGrp", lastPush(server, "u1002").get("businessId"));
		assertEquals(chat.get("groupId"), ContactDao.queryChats().get(0).ID);
		// The picker's finishing intent is delivered to the main screen as a new intent.
		main.newIntent(shadowOf(picker).getNextStartedActivity());
		GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
		menu(groups, 0);
		// A group form opened afterwards starts with 0 members, so the picker's selection is not
		// carried over.
		assertEquals("添加群成员 ( 0人 )", text(next(groups, CreateGroupActivity.class).get(), R.id.tv_member_title));
	}

	@Test
	public void anOfficialGroupIsMountedTaggedAndInvites() throws Exception {
		// u1002 creates an official group first, so exactly one parent is offered for mounting.
		server.commands.run("u1002", "createGrp", map("groupType", "2", "groupName", "学院行政群", "userIds", "u1002"));
		login("T1001", "pass1001");
		GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
		menu(groups, 0);
		ActivityController<CreateGroupActivity> controller = next(groups, CreateGroupActivity.class);
		CreateGroupActivity create = controller.get();
		((EditText) create.findViewById(R.id.groupName_editText)).setText("课题组");
		create.findViewById(R.id.checkbox_group_type).performClick();
		create.findViewById(R.id.tv_mount).performClick();
		MountGroupActivity mount = child(create, MountGroupActivity.class);
		ListView parents = (ListView) mount.findViewById(R.id.lv_groups);
		waitFor(() -> parents.getAdapter() != null && parents.getAdapter().getCount() == 1);
		parents.performItemClick(null, 0, 0);
		result(create, mount);
		assertEquals("学院行政群", text(create, R.id.tv_mount));
		create.findViewById(R.id.tv_set_tags).performClick();
		MultiSelectActivity tags = child(create, MultiSelectActivity.class);
		((ListView) tags.findViewById(R.id.lv_options)).performItemClick(null, 1, 0);
		tags.findViewById(R.id.lin_common_right_function).performClick();
		result(create, tags);
		((GridView) create.findViewById(R.id.gv_members)).performItemClick(null, 0, 0);
		AddMemberContactActivity picker = next(create, AddMemberContactActivity.class).get();
		picker.findViewById(R.id.et_comm_search).performClick();
		AddMemberSearchActivity search = next(picker, AddMemberSearchActivity.class).get();
		((EditText) search.findViewById(R.id.et_comm_search)).setText("王");
		ListView found = (ListView) search.findViewById(R.id.lv_search);
		// Ticks search row 1 for "王". That row is u2001, the user who gets the invitation push.
		tick(found.getAdapter().getView(1, null, found));
		search.findViewById(R.id.tv_add_member).performClick();
		// The search screen's finishing intent reaches the create screen through pause, newIntent
		// and resume.
		controller.pause().newIntent(shadowOf(search).getNextStartedActivity()).resume();
		assertEquals("添加群成员 ( 1人 )", text(create, R.id.tv_member_title));
		create.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(create::isFinishing);
		Map<String, Object> group = server.store.groups.get(server.store.groups.size() - 1);
		assertEquals("课题组", group.get("groupName"));
		assertEquals(server.store.groups.get(server.store.groups.size() - 2).get("groupId"), group.get("parent"));
		assertEquals("2", group.get("groupTags"));
		// The invitee is not a member until they accept, so only the creator is listed and u2001
		// gets sendJoinGrpRequest.
		assertEquals(Arrays.asList("u1001"), group.get("members"));
		assertEquals("sendJoinGrpRequest", lastPush(server, "u2001").get("businessId"));
	}

	@Test
	public void afterAFailedAddTheSearchCanSendAgain() throws Exception {
		login("T1001", "pass1001");
		// Sets the add-member mode and target group in DE, as the group screens would before
		// opening search.
		DE.setAddMemberType("addMember");
		DE.setAddMemberGroupId("usergrp_1");
		Map<String, Object> group = server.store.group("usergrp_1");
		// With the group removed, the first add fails. Putting it back lets the same screen send
		// again and succeed.
		server.store.groups.remove(group);
		AddMemberSearchActivity search = Robolectric.buildActivity(AddMemberSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_comm_search)).setText("王");
		ListView found = (ListView) search.findViewById(R.id.lv_search);
		tick(found.getAdapter().getView(1, null, found));
		search.findViewById(R.id.tv_add_member).performClick();
		waitFor(() -> "添加群成员失败。".equals(toast()));
		server.store.groups.add(group);
		search.findViewById(R.id.tv_add_member).performClick();
		waitFor(search::isFinishing);
		assertTrue(group.get("invited").toString().contains("u2001"));
	}

	@Test
	public void aChatSomeoneMakesWithMeIsListedAndOpens() throws Exception {
		login("T1001", "pass1001");
		DiscussGroupActivity chats = Robolectric.buildActivity(DiscussGroupActivity.class).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.discuss_listView);
		// The chat is created after the list is showing. The list has to update from the push
		// alone.
		server.commands.run("u1002", "createGrp", map("groupType", "3", "userIds", "u1002,u1001,u2001"));
		waitFor(() -> list.getAdapter().getCount() == 1);
		Contact chat = (Contact) list.getAdapter().getItem(0);
		// An unnamed chat is named after its members joined by 、.
		assertEquals("李老师、张老师、王同学", chat.NAME);
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(chats).getNextStartedActivity();
		assertEquals(chat.ID, open.getStringExtra("recordID"));
		assertEquals("p2g", open.getStringExtra("sessionType"));
	}

	@Test
	public void myGroupsAndTheOfficialGroupsAreListedAndOpen() throws Exception {
		server.commands.run("u1002", "createGrp", map("groupType", "2", "groupName", "学院行政群", "userIds", "u1002"));
		server.commands.run("u2001", "createGrp", map("groupType", "2", "groupName", "班委群", "userIds", "u2001"));
		login("T1002", "pass1002");
		GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
		TabHost tabs = (TabHost) groups.findViewById(android.R.id.tabhost);
		ListView mine = tab(groups, tabs, 0);
		String names = "";
		for (int i = 0; i < mine.getAdapter().getCount(); i++) {
			names += ((Contact) mine.getAdapter().getItem(i)).NAME + ",";
		}
		// The list mixes the headers 我管理的群 and 我加入的群 with group rows. Position 3 is therefore
		// 信息学院教师群.
		assertEquals("我管理的群,学院行政群,我加入的群,信息学院教师群,", names);
		mine.performItemClick(null, 3, 0);
		assertEquals("usergrp_1", shadowOf(groups).getNextStartedActivity().getStringExtra("recordID"));
		ListView official = tab(groups, tabs, 1);
		// The official tab lists both official groups. The first row opens GroupInfoActivity, and
		// 班委群, made by u2001, opens StrangeGroupInfoActiviy with its name as an extra.
		waitFor(() -> official.getAdapter().getCount() == 2);
		official.performItemClick(null, 0, 0);
		assertEquals(GroupInfoActivity.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
		official.performItemClick(null, 1, 0);
		Intent strange = shadowOf(groups).getNextStartedActivity();
		assertEquals(StrangeGroupInfoActiviy.class.getName(), strange.getComponent().getClassName());
		assertEquals("班委群", strange.getStringExtra("groupName"));
	}

	@Test
	public void aStrangerFindsAGroupAndAsksToJoin() throws Exception {
		login("S2001", "pass2001");
		ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("教师");
		search.findViewById(R.id.find_group).performClick();
		ListView found = (ListView) search.findViewById(R.id.contact_result_seacher);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		StrangeGroupInfoActiviy group = next(search, StrangeGroupInfoActiviy.class).get();
		// Waits for the stranger's view to load its single admin before checking the tag and the
		// admin list.
		waitFor(() -> "群管理员 ( 1人 )".equals(text(group, R.id.strange_member_title)));
		assertEquals("教学", ((TextView) ((ViewGroup) group.findViewById(R.id.strange_group_tags)).getChildAt(1)).getText().toString());
		((GridView) group.findViewById(R.id.strange_group_members)).performItemClick(null, 0, 0);
		GroupManagerlistActivity list = next(group, GroupManagerlistActivity.class).get();
		assertEquals(1, ((ListView) list.findViewById(R.id.listview_contacts_slideMenu_above)).getAdapter().getCount());
		group.findViewById(R.id.btn_join).performClick();
		waitFor(() -> "申请发送成功".equals(toast()));
		assertEquals("applyToJoinGrp", lastPush(server, "u1001").get("businessId"));
	}

	@Test
	public void theAdminTakesInAnApplicant() throws Exception {
		login("T1001", "pass1001");
		// The application is sent after login, so it arrives as a pushed applyToJoinGrp command.
		server.commands.run("u2001", "applyToJoinGrp", map("groupId", "usergrp_1"));
		FriendVerifyListActivity list = requests("applyToJoinGrp");
		accept(list);
		waitFor(list::isFinishing);
		assertEquals("添加群成员成功", toast());
		assertTrue(server.store.members(server.store.group("usergrp_1")).contains("u2001"));
		assertEquals("addGrpMember", lastPush(server, "u1002").get("businessId"));
		// A group member's contact row has the primary key group id, underscore, user id.
		assertNotNull(ContactDao.getContactByPKId("usergrp_1_u2001"));
	}

	@Test
	public void anInvitationIsAccepted() throws Exception {
		login("S2001", "pass2001");
		// Adding members by server command sends u2001 an invitation; u1001 is already a member.
		server.commands.run("u1001", "addGrpMember", map("groupId", "usergrp_1", "userIds", "u1001,u2001"));
		FriendVerifyListActivity list = requests("sendJoinGrpRequest");
		((ListView) list.findViewById(R.id.listview_friend_request)).performItemClick(null, 0, 0);
		// Tapping the invitation starts StrangeGroupInfoActiviy for a result, with the
		// invitation's data.
		StrangeGroupInfoActiviy group = child(list, StrangeGroupInfoActiviy.class);
		group.findViewById(R.id.btn_accept).performClick();
		waitFor(group::isFinishing);
		assertEquals("你成功加入群（信息学院教师群）", toast());
		result(list, group);
		// After the invitation is accepted and the result handed back, its command session is
		// deleted.
		assertNull(MessageSessionDao.queryMsgSessionById("cmd_sendJoinGrpRequest"));
		assertNotNull(ContactDao.getContactById("usergrp_1"));
		assertEquals("addGrpMember", lastPush(server, "u1001").get("businessId"));
	}

	@Test
	public void acceptingForADisbandedGroupClearsTheMessage() throws Exception {
		login("T1001", "pass1001");
		server.commands.run("u2001", "applyToJoinGrp", map("groupId", "usergrp_1"));
		FriendVerifyListActivity list = requests("applyToJoinGrp");
		// Deleting the group after the request arrives makes the accept fail. An AlertDialog is
		// shown, and confirming it finishes the list and clears the message.
		server.store.groups.remove(server.store.group("usergrp_1"));
		accept(list);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(list.isFinishing());
		assertNull(MessageSessionDao.queryMsgSessionById("cmd_applyToJoinGrp"));
	}
}
