/*
 * Tests a group's info screen and a discussion group's settings screen against the test server
 * store. Screens are opened directly with Robolectric, and the helpers toast, lastPush, child,
 * result, text and tick come from GroupTest. Each test drives the UI and then checks three things:
 * the server store, the records pushed to other members, and the local ContactDao and
 * MessageSessionDao tables. Where work is asynchronous, the tests wait with waitFor until the
 * expected state appears.
 */
package com.meltano.hnu.ui.activity.contact;

import static com.meltano.hnu.ui.activity.contact.GroupTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.ContactsAdapter;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

/** A group's info screen (GroupInfoActivity) and a discussion group's settings (GroupDetailActivity). */
public class GroupInfoTest extends AppTest {

	/**
	 * The screen counts as loaded once either the disband or the exit button is shown. Which of
	 * the two appears depends on the user's role in the group.
	 */
	private GroupInfoActivity info(String groupId) throws Exception {
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
				new Intent(app(), GroupInfoActivity.class).putExtra("groupId", groupId)).setup().get();
		waitFor(() -> info.findViewById(R.id.btn_drop).isShown() || info.findViewById(R.id.btn_exit).isShown());
		return info;
	}

	/** A discussion group's settings, opened with 详情 on its chat screen. */
	private static GroupDetailActivity detail(String groupId) {
		// Message type "5" with the group id as recordID opens the group chat. Its right-hand
		// title button then starts GroupDetailActivity.
		MessageDetailViewActivity chat = Robolectric.buildActivity(MessageDetailViewActivity.class,
				new Intent(app(), MessageDetailViewActivity.class).putExtra("messtype", "5").putExtra("recordID", groupId)).setup().get();
		chat.findViewById(R.id.lin_common_right_function).performClick();
		return next(chat, GroupDetailActivity.class).get();
	}

	private static String tags(GroupInfoActivity info) {
		ViewGroup row = (ViewGroup) info.findViewById(R.id.layout_group_tags);
		String tags = "";
		// Starts at child 1, so the first child of the tag row is skipped. Each other TextView
		// child adds its text and a space; children that are not TextViews add nothing, and the
		// trailing space is trimmed.
		for (int i = 1; i < row.getChildCount(); i++) {
			tags += row.getChildAt(i) instanceof TextView ? ((TextView) row.getChildAt(i)).getText() + " " : "";
		}
		return tags.trim();
	}

	private static void confirm(View button) {
		button.performClick();
		// Confirms through the OK button of the most recently shown dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCreatorSeesTagsAndMembersAndRetags() throws Exception {
		login("T1001", "pass1001");
		GroupInfoActivity info = info("usergrp_1");
		assertNotNull(((ImageView) info.findViewById(R.id.iv_group_head_img)).getDrawable()); // no head: the placeholder
		assertEquals("教学", tags(info));
		assertFalse(info.findViewById(R.id.btn_exit).isShown());
		assertEquals("群成员 ( 2人 )", text(info, R.id.tv_member_title));
		((GridView) info.findViewById(R.id.gv_members)).performItemClick(null, 0, 0);
		// Tapping the first member cell opens the member list, passing this group's id as
		// selectOrgID.
		assertEquals("usergrp_1", next(info, OrgPeopleListActivity.class).getIntent().getStringExtra("selectOrgID"));
		info.findViewById(R.id.layout_group_tags).performClick();
		// Each tag option handed to the tag screen is selected exactly when its value is 教学, the
		// group's current tag.
		for (Option tag : (List<Option>) next(info, GroupTagsActivity.class).getIntent().getSerializableExtra("tagOptions")) {
			assertEquals(tag.getOptionValue().equals("教学"), tag.isSelected());
		}
		ViewGroup row = (ViewGroup) info.findViewById(R.id.layout_group_tags);
		// The last child of the tag row starts the multi-select screen for a result.
		row.getChildAt(row.getChildCount() - 1).performClick();
		MultiSelectActivity select = child(info, MultiSelectActivity.class);
		((ListView) select.findViewById(R.id.lv_options)).performItemClick(null, 1, 0);
		select.findViewById(R.id.lin_common_right_function).performClick();
		result(info, select);
		waitFor(() -> "教学 科研".equals(tags(info)));
		assertEquals("设置群标签成功", toast());
		assertEquals("1,2", server.store.group("usergrp_1").get("groupTags"));
	}

	@Test
	public void aNewNameReachesTheMembers() throws Exception {
		login("T1001", "pass1001");
		GroupInfoActivity info = info("usergrp_1");
		info.findViewById(R.id.layout_group_name).performClick();
		UpdateGroupNameActivity rename = child(info, UpdateGroupNameActivity.class);
		((EditText) rename.findViewById(R.id.et_group_name)).setText("教师交流群");
		rename.findViewById(R.id.lin_common_right_function).performClick();
		// Waits for the rename screen to finish so that its result code and intent are set before
		// they are handed back.
		waitFor(rename::isFinishing);
		result(info, rename);
		assertEquals("教师交流群", text(info, R.id.tv_group_name));
		assertEquals("教师交流群", ContactDao.getContactById("usergrp_1").NAME);
		// The push to member u1002 has the detail "creator,group id,new name".
		assertEquals("u1001,usergrp_1,教师交流群", lastPush(server, "u1002").get("detail"));
	}

	@Test
	public void aPickedHeadImageIsUploaded() throws Exception {
		login("T1001", "pass1001");
		// Opens the edit screen directly, with the group's local Contact row as the "group" extra.
		UpdateGroupNameActivity edit = Robolectric.buildActivity(UpdateGroupNameActivity.class,
				new Intent().putExtra("group", ContactDao.getContactById("usergrp_1"))).setup().get();
		edit.findViewById(R.id.iv_group_head_img).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		File picture = File.createTempFile("head", ".png");
		// Writes a 200 by 200 PNG to a temp file and returns its file URI as the picked image.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(edit::isFinishing);
		// The result's headImg is a path under the server's /fe prefix. The test checks that it
		// can be fetched with status 200 and that the same URL is stored on the server and
		// locally.
		String url = "http://app-server.example/fe" + shadowOf(edit).getResultIntent().getStringExtra("headImg");
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertEquals(url, server.store.group("usergrp_1").get("headImg"));
		assertEquals(url, ContactDao.getContactById("usergrp_1").HEAD_IMG);
	}

	@Test
	public void aMemberSeesTheQrCodeMutesTheGroupAndExitsIt() throws Exception {
		login("T1002", "pass1002");
		GroupInfoActivity info = info("usergrp_1");
		// A plain member gets no click handler on the name row, so they cannot rename the group.
		assertFalse(info.findViewById(R.id.layout_group_name).hasOnClickListeners());
		// The QR code row only becomes clickable later, so the test waits for its listener.
		waitFor(() -> info.findViewById(R.id.layout_qrcode).hasOnClickListeners());
		info.findViewById(R.id.layout_qrcode).performClick();
		ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_scan);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Copies the dialog bitmap's pixels into a ZXing luminance source so the QR code can be
		// decoded. Its text is "group:", the id, ":" and the group name.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource luminance = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		assertEquals("group:usergrp_1:信息学院教师群", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText());

		info.findViewById(R.id.checkbox_sms_avoid).performClick();
		waitFor(() -> "修改消息免打扰状态成功！".equals(toast()));
		assertEquals(Arrays.asList("u1002"), server.store.group("usergrp_1").get("muted"));
		// Muting stores OFF in the global variable named by the group id followed by ISSOUND.
		assertEquals("OFF", DE.getGlobalVar("usergrp_1ISSOUND"));

		confirm(info.findViewById(R.id.btn_exit));
		waitFor(info::isFinishing);
		// After the member exits, only the creator u1001 is left, and that creator is sent an
		// exitGrp push.
		assertEquals(Arrays.asList("u1001"), server.store.group("usergrp_1").get("members"));
		assertEquals("exitGrp", lastPush(server, "u1001").get("businessId"));
		assertNull(ContactDao.getContactById("usergrp_1"));
	}

	@Test
	public void theCreatorDisbandsIt() throws Exception {
		login("T1001", "pass1001");
		GroupInfoActivity info = info("usergrp_1");
		confirm(info.findViewById(R.id.btn_drop));
		waitFor(info::isFinishing);
		assertNull(server.store.group("usergrp_1"));
		assertEquals("u1001,usergrp_1", lastPush(server, "u1002").get("detail"));
		assertNull(ContactDao.getContactById("usergrp_1"));
	}

	@Test
	public void anOfficialGroupStaysOfficialAndKeepsItsParent() throws Exception {
		// Server commands create an official (type 2) parent group. The child is then mounted on
		// it through toMountGroupId.
		String parent = (String) ((Map<?, ?>) server.commands.run("u1001", "createGrp",
				map("groupType", "2", "groupName", "学院行政群", "userIds", "u1001")).get("data")).get("groupId");
		server.commands.run("u1001", "createGrp", map("groupType", "2", "groupName", "系行政群", "userIds", "u1001", "toMountGroupId", parent));
		login("T1001", "pass1001");
		// The child is the last group in the store, because it was the most recently created.
		GroupInfoActivity child = info((String) server.store.groups.get(server.store.groups.size() - 1).get("groupId"));
		CheckBox official = (CheckBox) child.findViewById(R.id.checkbox_group_type);
		// Tapping the official checkbox leaves it checked and shows a toast, because an official
		// group cannot turn ordinary again.
		official.performClick();
		assertTrue(official.isChecked());
		assertEquals("行政群不能设置回普通群！", toast());
		assertEquals("学院行政群", text(child, R.id.tv_mount));
		child.findViewById(R.id.tv_mount).performClick();
		assertEquals("已挂载的上级群组不允许更换!", toast());
	}

	@Test
	public void aDiscussionGroupsCreatorSeesDisbandAndMembersMutesAndRenamesIt() throws Exception {
		login("S2001", "pass2001");
		GroupDetailActivity detail = detail("usergrp_2");
		// For the creator S2001, disband is visible and exit is INVISIBLE.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.drop).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.exit).getVisibility());
		assertEquals("王同学", text(detail, R.id.createrman));
		detail.findViewById(R.id.find_group_people_name_layout).performClick();
		GroupPeopleInfoActivity people = next(detail, GroupPeopleInfoActivity.class).get();
		String names = "";
		for (Contact row : ((ContactsAdapter) ((ListView) people.findViewById(R.id.listview_contacts_grouppeoplename)).getAdapter()).getList()) {
			// Rows with isSplit set are skipped, so only member names are collected, in list
			// order.
			names += row.isSplit ? "" : row.NAME + " ";
		}
		assertEquals("李老师 王同学 赵同学 ", names);

		CheckBox mute = (CheckBox) detail.findViewById(R.id.chkbox_msg_remind);
		assertEquals("消息免打扰", mute.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within a second count as one
		mute.performClick();
		waitFor(() -> "设置成功！".equals(toast()));
		assertEquals(Arrays.asList("u2001"), server.store.group("usergrp_2").get("muted"));
		// Muting writes "0" to isremind on the local p2g session of this group.
		assertEquals("0", MessageSessionDao.queryMsgSessionById("p2g_usergrp_2").isremind);
		((EditText) detail.findViewById(R.id.modify_groupname)).setText("课外小组");
		// The same one-second wait, so that the rename tap is not merged with the earlier tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		detail.findViewById(R.id.modify_btn).performClick();
		waitFor(detail::isFinishing);
		assertEquals("课外小组", ContactDao.getContactById("usergrp_2").NAME);
	}

	@Test
	public void membersPickedFromAnotherChatAreAdded() throws Exception {
		// Creates a second discussion group (type 3) with u1001 and u2001, so it can be used as a
		// source of members.
		Map<?, ?> other = (Map<?, ?>) server.commands.run("u1001", "createGrp", map("groupType", "3", "userIds", "u1001,u2001")).get("data");
		login("S2001", "pass2001");
		GroupDetailActivity detail = detail("usergrp_2");
		detail.findViewById(R.id.add_group_people_layout).performClick();
		AddMemberContactActivity picker = next(detail, AddMemberContactActivity.class).get();
		picker.findViewById(R.id.layout_chat).performClick();
		AddMemberGroupsActivity chats = next(picker, AddMemberGroupsActivity.class).get();
		ListView list = (ListView) chats.findViewById(R.id.lv_groups);
		// Clicks the row whose Contact ID is the new group, and otherwise row 1. This lets the
		// test work in either list order.
		list.performItemClick(null, other.get("groupId").equals(((Contact) list.getAdapter().getItem(0)).ID) ? 0 : 1, 0);
		AddMemberContactMemberActivity members = next(chats, AddMemberContactMemberActivity.class).get();
		ListView people = (ListView) members.findViewById(R.id.lv_members);
		// Relies on 张老师 being the last member row of that chat.
		int zhang = people.getAdapter().getCount() - 1;
		assertEquals("张老师", ((Contact) people.getAdapter().getItem(zhang)).NAME);
		tick(people.getAdapter().getView(zhang, null, people));
		members.findViewById(R.id.tv_add_member).performClick();
		waitFor(members::isFinishing);
		// The pick adds u1001 to usergrp_2, and existing member u2002 gets an addGrpMember push.
		assertTrue(server.store.members(server.store.group("usergrp_2")).contains("u1001"));
		assertEquals("addGrpMember", lastPush(server, "u2002").get("businessId"));
	}

	@Test
	public void aFailedChatExitShowsTheServersReason() throws Exception {
		login("S2002", "pass2002");
		GroupDetailActivity detail = detail("usergrp_2");
		// Membership is removed on the server after the screen is open. Exit is therefore refused,
		// and the server's message is shown as a toast.
		server.store.members(server.store.group("usergrp_2")).remove("u2002");
		detail.findViewById(R.id.exit).performClick();
		waitFor(() -> "你不是该群成员！".equals(toast()));
		// On failure the screen stays open.
		assertFalse(detail.isFinishing());
	}

	@Test
	public void aRenameAndADisbandReachAMembersPhone() throws Exception {
		// A group message sent before login gives T1002's phone a p2g session for the group.
		server.commands.sendMessage("u1001", map("messageType", "p2g", "mediaType", "text", "receiverId", "usergrp_1",
				"groupId", "usergrp_1", "text", "大家好"));
		login("T1002", "pass1002");
		waitFor(() -> MessageSessionDao.queryMsgSessionById("p2g_usergrp_1") != null);
		// A rename done on the server reaches the phone and updates both the session title and the
		// contact name.
		server.commands.run("u1001", "updateGrpName", map("groupId", "usergrp_1", "groupName", "教师交流群"));
		waitFor(() -> "教师交流群".equals(MessageSessionDao.queryMsgSessionById("p2g_usergrp_1").title)
				&& "教师交流群".equals(ContactDao.getContactById("usergrp_1").NAME));
		// Disbanding removes both the local session and the local contact.
		server.commands.run("u1001", "dropGrp", map("groupId", "usergrp_1"));
		waitFor(() -> MessageSessionDao.queryMsgSessionById("p2g_usergrp_1") == null && ContactDao.getContactById("usergrp_1") == null);
	}
}
