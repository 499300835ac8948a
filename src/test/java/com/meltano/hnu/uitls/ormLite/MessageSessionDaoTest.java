/*
 * Feeds p2p message records into the session store and checks that session "p2p_u1002" takes its
 * title from the contact's name, shows the newest text and counts as unread only messages the
 * current user did not send.
 */
package com.meltano.hnu.uitls.ormLite;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.dataengine.DE;

public class MessageSessionDaoTest extends AppTest {

	private static Map<String, Object> record(String id, String sender, String receiver, String text) {
		// The seconds digit is the id's length, 2 for m1, m2 and m3.
		return map("id", id, "update_time", "2026-12-01 10:00:0" + id.length(), "content", map("messageType", "p2p",
				"mediaType", "text", "senderId", sender, "receiverId", receiver, "text", text,
				"sendTime", "2026-12-01 10:00:00"));
	}

	@Test
	public void aRecordOpensItsSessionAndCountsUnreadFromOthersOnly() throws Exception {
		DE.setUserId("u1001");
		// The contact is loaded first so the session can take u1002's name as its title.
		DE.getDataEngine().updateLocalDBContacts(map("version", "1", "updates", Arrays.asList(
				AddressBookTest.person("Friend", "u1002", "李老师", "U"))));

		MessageSessionDao.updataDBwithSQLiteStatement(record("m1", "u1002", "u1001", "hello"));
		MessageSession session = MessageSessionDao.queryMsgSessionById("p2p_u1002");
		assertEquals("李老师", session.title);
		assertEquals(1, session.badgeNumber);

		MessageSessionDao.updataDBwithSQLiteStatement(record("m2", "u1002", "u1001", "again"));
		MessageSessionDao.updataDBwithSQLiteStatement(record("m3", "u1001", "u1002", "reply"));
		session = MessageSessionDao.queryMsgSessionById("p2p_u1002");
		// m3 is sent by u1001 itself, so the badge stays at 2 while the session holds 3 messages.
		assertEquals(2, session.badgeNumber);
		assertEquals("reply", session.text);
		assertEquals(3, MessageDao.queryMsgCountBySeesion("p2p_u1002"));
	}
}
