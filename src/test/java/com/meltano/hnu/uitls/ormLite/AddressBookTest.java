/*
 * Checks that the data engine's address-book update stores "U" rows, handles a "D" row, records
 * the update's version and broadcasts a change; person builds one update row.
 */
package com.meltano.hnu.uitls.ormLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.dataengine.DE;

public class AddressBookTest extends AppTest {

	static Map<String, Object> person(String refId, String id, String name, String operate) {
		// PK_ID joins refId and id, so one user under "Friend" and "org_info" gives two rows,
		// "Friend_u1002" and "org_info_u1002".
		return map("PK_ID", refId + "_" + id, "ID", id, "NAME", name, "QP", name, "REF_ID", refId, "TYPE", "T",
				"OPERATE", operate);
	}

	@Test
	public void updateRowsAreStoredAndDeleteRowsRemoved() throws Exception {
		DE.setUserId("u1001");
		DE.setGlobalVar("USER_REALID", "T1001");
		DE.getDataEngine().updateLocalDBContacts(map("version", "5", "updates", Arrays.asList(
				person("Friend", "u1002", "li", "U"), person("org_info", "u1002", "li", "U"),
				person("org_info", "u1003", "chen", "U"))));

		assertTrue(ContactDao.isMyFriend("u1002"));
		assertEquals(2, ContactDao.getLeftNodeContact("org_info").size());
		// The key is built from the USER_REALID set above, T1001, not from the user id u1001.
		assertEquals("5", DE.getGlobalVar("T1001AddressBookVersion"));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("ContactChangeMessage", shadowOf(app).getBroadcastIntents().get(0).getAction());

		DE.getDataEngine().updateLocalDBContacts(map("version", "6", "updates", Arrays.asList(
				person("Friend", "u1002", "li", "D"))));
		assertFalse(ContactDao.isMyFriend("u1002"));
		// u1002 keeps its org_info row, so the contact is still found after its Friend row goes.
		assertNotNull(ContactDao.getContactById("u1002"));
		assertEquals("6", DE.getGlobalVar("T1001AddressBookVersion"));
	}
}
