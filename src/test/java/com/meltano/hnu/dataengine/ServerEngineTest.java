/*
 * Exercises ServerEngine against the replacement server: a synchronous loginCheck round trip whose
 * reply map has head and data parts, refusal codes in the head, an asynchronous reply surviving a
 * garbage collection before delivery, and text encrypted under another key decoding to null.
 */
package com.meltano.hnu.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.meltano.hnu.AppTest;
import com.meltano.msc.pwdjni.StoreJNI;

public class ServerEngineTest extends AppTest {

	/**
	 * Reads one nested map from a reply, as in part(part(reply, "data"), "userinfo") for the
	 * user's details.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> part(Map<String, Object> reply, String key) {
		return (Map<String, Object>) reply.get(key);
	}

	@Test
	public void commandAndReplyTravelDesWrappedWithTheProtocolKey() {
		Map<String, Object> reply = ServerEngine.serverCallSync("loginCheck",
				map("USER_NAME", "T1001", "USER_PASSWORD", "pass1001", "AddressBookVersion", "0"));
		assertEquals("true", part(reply, "head").get("success"));
		assertEquals("u1001", part(part(reply, "data"), "userinfo").get("userId"));
	}

	@Test
	public void refusalsCarryTheServersCode() {
		Map<String, Object> wrong = ServerEngine.serverCallSync("loginCheck",
				map("USER_NAME", "T1001", "USER_PASSWORD", "nope", "AddressBookVersion", "0"));
		assertEquals("201", part(wrong, "head").get("code"));
		// An unknown command comes back with code 404 in its head rather than as an exception.
		assertEquals("404", part(ServerEngine.serverCallSync("noSuchCommand", map()), "head").get("code"));
	}

	@Test
	public void anAsyncReplyReachesItsCallbackThoughAGarbageCollectionComesFirst() throws Exception {
		final List<String> replies = new CopyOnWriteArrayList<String>();
		ServerEngine.serverCall("queryKewordsList", map(), (name, data, success, code, desc, params) -> replies.add(name));
		Thread.sleep(1000); // the reply waits on the main looper, which has not run yet
		// The collection runs before the main looper delivers the reply, so the test passes only
		// if ServerEngine keeps the lambda reachable until then.
		System.gc();
		waitFor(() -> !replies.isEmpty());
	}

	@Test
	public void textUnderAnotherKeyDecodesToNothing() {
		assertNull(ServerEngine.decodeCmd(DES.encryptDES("{\"head\":{}}", StoreJNI.stringFromJNI())));
		assertNull(DES.decryptDES("not base64 cipher", StoreJNI.stringFromJNI2()));
	}
}
