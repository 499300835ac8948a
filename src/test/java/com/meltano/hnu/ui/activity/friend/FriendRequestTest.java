/*
 * Covers friend requests from both sides: searching for a user and sending a request, accepting a
 * pushed request from the request list, the refusals checked before sending, the accept button for
 * people who are already friends, a failing contact refresh after an accept, and join applications
 * shown in the same list activity. card opens the verification screen straight from a profile in
 * the server store, with no search before it. lastPushTo reads the newest push stored for a user,
 * so assertions that use it must run after the request or accept that produced it.
 */
package com.meltano.hnu.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

public class FriendRequestTest extends PushTest {

	/** The user card a search or the request list opens, as queryUserInfo gives it. */
	private VertifyFriendActivity card(String userId, String flag) {
		// The profile is copied into a HashMap because putSerializable needs a Serializable value.
		// In these tests flag "2" is the screen for sending a request and flag "1" is the screen
		// for answering one.
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", new HashMap<String, Object>(server.store.profile(server.store.user(userId))));
		return Robolectric.buildActivity(VertifyFriendActivity.class, new Intent(app(), VertifyFriendActivity.class)
				.putExtra("flag", flag).putExtra("sessionId", "cmd_friendValidate").putExtra("bundle", bundle)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> lastPushTo(String userId) {
		// Pushes are kept per user id in the order they were stored. A user with no stored pushes
		// makes this throw, so call it only after a push to that user.
		List<Map<String, Object>> records = server.store.pending.get(userId);
		return (Map<String, Object>) records.get(records.size() - 1).get("content");
	}

	@Test
	public void aPersonFoundBySearchIsAskedToBeFriends() throws Exception {
		login("S2001", "pass2001");
		final SearcherFriendActivity search = Robolectric.buildActivity(SearcherFriendActivity.class).setup().get();
		((EditText) search.findViewById(R.id.friend_search)).setText("T1001");
		search.findViewById(R.id.search_frinded).performClick();
		final ListView rows = (ListView) search.findViewById(R.id.listview_friend);
		// Searching T1001 must give exactly one row.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		((EditText) search.findViewById(R.id.friend_search)).setText("X9999");
		search.findViewById(R.id.search_frinded).performClick();
		// X9999 matches no one, which only shows a toast.
		waitFor(() -> "未找到相关联系人!".equals(toast()));
		rows.performItemClick(null, 0, 0); // the row found before is still shown
		// Opening the card can wait on a query, so the test waits until a start of an activity has
		// been recorded.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		VertifyFriendActivity ask = next(search, VertifyFriendActivity.class).get();
		assertEquals("性别：男", ((TextView) ask.findViewById(R.id.sex)).getText().toString());
		((EditText) ask.findViewById(R.id.to_friend_message)).setText("我是王同学");
		ask.findViewById(R.id.add_friend_btn).performClick();
		waitFor(ask::isFinishing);
		assertEquals("发送好友验证消息成功", toast());
		// The request arrives among u1001's pushes with business id friendValidate, carrying the
		// typed message as its text.
		assertEquals("friendValidate", lastPushTo("u1001").get("businessId"));
		assertEquals("我是王同学", lastPushTo("u1001").get("text"));
	}

	@Test
	public void aRequestPushedToMeIsAcceptedFromTheListAndBothAreFriends() throws Exception {
		login("T1001", "pass1001");
		// The subscription must be in place before u2001 sends, or the request push would not
		// reach this app.
		pushesArrive();
		server.commands.run("u2001", "sendFriendReq", map("receiverId", "u1001", "validateMsg", "老师好"));
		waitFor(() -> MessageSessionDao.queryMsgSessionById("cmd_friendValidate") != null);
		final FriendVerifyListActivity list = Robolectric.buildActivity(FriendVerifyListActivity.class,
				new Intent(app(), FriendVerifyListActivity.class).putExtra("sessionId", "cmd_friendValidate")).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview_friend_request);
		// Row 0 is built straight from the adapter, so its text and its accept button can be read
		// and clicked.
		View request = rows.getAdapter().getView(0, null, rows);
		// The prompt joins the requester's college, major, class and sex with slashes.
		assertEquals("信息学院/计算机科学/计科1班/男", ((TextView) request.findViewById(R.id.vertify_friend_prompt)).getText().toString());
		TextView accept = (TextView) request.findViewById(R.id.acccept);
		assertEquals("通过", accept.getText().toString());
		accept.performClick();
		waitFor(list::isFinishing);
		assertEquals("添加好友成功", toast());
		// An accept has four visible effects: the local friend record, the deleted request
		// session, a becomeFriend push to u2001, and a Friend row for u1001 in u2001's
		// address-book updates.
		assertTrue(ContactDao.isMyFriend("u2001"));
		assertNull(MessageSessionDao.queryMsgSessionById("cmd_friendValidate"));
		assertEquals("becomeFriend", lastPushTo("u2001").get("businessId"));
		boolean listed = false;
		// Scans the updates that server.store.txl gives for u2001 and "0". The |= keeps listed
		// true once any single row matches.
		for (Object row : (List<?>) server.store.txl("u2001", "0").get("updates")) {
			listed |= "Friend".equals(((Map<?, ?>) row).get("REF_ID")) && "u1001".equals(((Map<?, ?>) row).get("ID"));
		}
		assertTrue(listed);
	}

	@Test
	public void noRequestGoesToMyselfAFriendSomeoneClosedToMyTypeOrWithoutAMessage() throws Exception {
		login("S2001", "pass2001");
		pushesArrive();
		// With friendRange "T", u1002 accepts requests only from the type that the settings test
		// shows this value allows, so S2001 is refused.
		server.store.user("u1002").put("friendRange", "T");
		// Each case is the target, the message and the expected toast: oneself, u2002 who is
		// already a friend, u1002 who is closed to the requester's type, and u1001 with an empty
		// message.
		String[][] cases = { { "u2001", "hi", "不能添加自己为好友！" }, { "u2002", "hi", "赵同学已经在'我的好友'之中！" },
				{ "u1002", "hi", "对方暂未打开好友添加功能！" }, { "u1001", "", "好友验证消息不能为空！" } };
		for (String[] c : cases) {
			VertifyFriendActivity ask = card(c[0], "2");
			((EditText) ask.findViewById(R.id.to_friend_message)).setText(c[1]);
			ask.findViewById(R.id.add_friend_btn).performClick();
			assertEquals(c[2], toast());
			// After a refusal the card stays open so the user can correct the input.
			assertFalse(ask.isFinishing());
		}
		// Gives queued work one pass before checking that neither u1001 nor u1002 received any
		// push from the refused requests.
		waitFor(() -> true);
		assertNull(server.store.pending.get("u1001"));
		assertNull(server.store.pending.get("u1002"));
	}

	@Test
	public void aRequestFromSomeoneAlreadyMyFriendCannotBeHandledAgain() throws Exception {
		login("S2001", "pass2001");
		// The accept button is hidden for u2002, who is already a friend, and shown for u1001, who
		// is not.
		assertEquals(View.INVISIBLE, card("u2002", "1").findViewById(R.id.btn_accept_btn).getVisibility());
		assertEquals(View.VISIBLE, card("u1001", "1").findViewById(R.id.btn_accept_btn).getVisibility());
	}

	@Test
	public void aContactRefreshFailingAfterAnAcceptShowsTheErrorAndKeepsTheRequestOpen() throws Exception {
		login("T1001", "pass1001");
		pushesArrive();
		server.commands.run("u2001", "sendFriendReq", map("receiverId", "u1001", "validateMsg", "老师好"));
		VertifyFriendActivity card = card("u2001", "1");
		// The address-book version is kept per real user id. Putting a non-version string there
		// makes the contact refresh after the accept fail, and the card must then stay open with
		// the error toast.
		DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", "not a version");
		card.findViewById(R.id.btn_accept_btn).performClick();
		waitFor(() -> "更新本地联系人失败！".equals(toast()));
		assertFalse(card.isFinishing());
	}

	@Test
	public void handlingOneOfTwoJoinApplicationsKeepsTheSessionTitledAsApplications() throws Exception {
		login("T1001", "pass1001");
		pushesArrive();
		server.commands.run("u2001", "applyToJoinGrp", map("groupId", "usergrp_1"));
		server.commands.run("u2002", "applyToJoinGrp", map("groupId", "usergrp_1"));
		waitFor(() -> MessageSessionDao.queryMsgSessionById("cmd_applyToJoinGrp") != null
				&& MessageSessionDao.queryMsgSessionById("cmd_applyToJoinGrp").badgeNumber == 2);
		final FriendVerifyListActivity list = Robolectric.buildActivity(FriendVerifyListActivity.class,
				new Intent(app(), FriendVerifyListActivity.class).putExtra("sessionId", "cmd_applyToJoinGrp")).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview_friend_request);
		rows.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		// Delivers RESULT_OK from the application screen as if one application had been handled.
		// One application is still open, so the list stays open and the session title keeps its
		// application prefix.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertFalse(list.isFinishing());
		assertTrue(MessageSessionDao.queryMsgSessionById("cmd_applyToJoinGrp").title.startsWith("入群申请："));
	}
}
