/*
 * Calls the loginCheck command through ServerEngine and checks what login leaves behind: on
 * success the user ids in DE and the friends, public accounts and dictionary entries stored
 * locally; on a wrong password the server's message and no user id.
 */
package com.meltano.hnu.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

public class LoginCheckTest extends AppTest {
	/**
	 * Slot 0 holds the success flag and slot 1 the description; slot 0 is written last because
	 * waitFor polls it to know the whole reply has arrived.
	 */
	private final Object[] answer = new Object[2];

	private void loginCheck(String name, String password) throws Exception {
		ServerEngine.serverCall("loginCheck", map("USER_NAME", name, "USER_PASSWORD", password, "AddressBookVersion", "0"),
				new ServerCallback() {
					@Override
					public boolean serverCallback(String cmd, Map<String, Object> data, boolean success, int code, String desc,
							Map<String, Object> params) {
						answer[1] = desc;
						answer[0] = success;
						return true;
					}
				});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
	}

	@Test
	public void aSeededUserIsStoredWithAddressBookAppsAndDict() throws Exception {
		loginCheck("T1001", "pass1001");
		assertEquals(true, answer[0]);
		assertEquals("u1001", DE.getUserId());
		assertEquals("T1001", DE.getUserRealId());
		assertTrue(ContactDao.isMyFriend("u1002"));
		assertEquals(server.store.apps.size(), PublicAccountDao.getAllPublicAccount().size());
		assertEquals(2, DictDataAccountDao.queryDictDataAccount("7").size());
	}

	@Test
	public void aWrongPasswordGivesTheServersReason() throws Exception {
		loginCheck("T1001", "wrong");
		assertFalse((Boolean) answer[0]);
		assertEquals("用户名或密码错误!", answer[1]);
		// An empty user id shows that a refused login stored nothing in DE.
		assertEquals("", DE.getUserId());
	}
}
