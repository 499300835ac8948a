/* Part of the replacement server (see AppServer): the commands of messages and chat: public account menus and history. */
package appserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageCommands extends Commands.Area {
	/** Sign messages signed, as "insCode>userId". */
	private final Set<String> signed = new HashSet<String>();
	/** What users sent to public accounts (menu clicks, sign replies), by account. */
	public final Map<String, List<Map<String, Object>>> inbox = new HashMap<String, List<Map<String, Object>>>();

	MessageCommands(Commands commands) {
		super(commands);
	}

	private Map<String, Object> account(String publicId) {
		for (Map<String, Object> app : store.apps) {
			if (app.get("appId").equals(publicId)) {
				return app;
			}
		}
		return null;
	}

	/** A public account's bottom menu: {menu:{button:[...]}}, no buttons when it has none. */
	public Map<String, Object> queryMenus(String userId, Map<String, Object> data) {
		commands.me(userId);
		String publicId = Commands.text(data, "public_id");
		if (account(publicId) == null) {
			throw new Commands.Refused("109", "公众号不存在！");
		}
		Map<String, Object> menu = store.publicMenus.get(publicId);
		return Commands.map("menu", menu == null ? Commands.map("button", new ArrayList<Object>()) : menu);
	}

	/** A public account's mass messages as this user got them: records addressed to the user, signed ones marked. */
	public Map<String, Object> queryAppHisMass(String userId, Map<String, Object> data) {
		commands.me(userId);
		String publicId = Commands.text(data, "publicId");
		if (account(publicId) == null) {
			throw new Commands.Refused("109", "公众号不存在！");
		}
		List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> mass = store.publicMass.get(publicId);
		for (Map<String, Object> record : mass == null ? new ArrayList<Map<String, Object>>() : mass) {
			Map<String, Object> copy = new HashMap<String, Object>(record);
			copy.put("content", content(record, userId));
			msgs.add(copy);
		}
		return Commands.map("msgs", msgs);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> content(Map<String, Object> record, String userId) {
		Map<String, Object> content = new HashMap<String, Object>((Map<String, Object>) record.get("content"));
		content.put("receiverId", userId);
		if (content.containsKey("insCode") && signed.contains(content.get("insCode") + ">" + userId)) {
			content.put("signState", "1");
		}
		return content;
	}

	/** The back office sends the account's mass messages to each user who has subscribed to it. */
	public void massSend(String publicId) {
		for (Map<String, Object> user : store.users) {
			String userId = (String) user.get("userId");
			for (Map<String, Object> app : commands.apps(userId)) {
				if (app.get("appId").equals(publicId) && "1".equals(app.get("subscribeStatus"))) {
					for (Map<String, Object> record : store.publicMass.get(publicId)) {
						commands.deliver(userId, content(record, userId));
					}
				}
			}
		}
	}

	/**
	 * A message a user sends to a public account (sendMessage): kept in the account's inbox; a text
	 * holding the insCode of one of its sign messages signs that message. False: not an account.
	 */
	boolean receive(String userId, Map<String, Object> content) {
		String publicId = Commands.text(content, "receiverId");
		if (account(publicId) == null) {
			return false;
		}
		List<Map<String, Object>> messages = inbox.get(publicId);
		if (messages == null) {
			messages = new ArrayList<Map<String, Object>>();
			inbox.put(publicId, messages);
		}
		messages.add(content);
		List<Map<String, Object>> mass = store.publicMass.get(publicId);
		for (Map<String, Object> record : mass == null ? new ArrayList<Map<String, Object>>() : mass) {
			Object insCode = ((Map<?, ?>) record.get("content")).get("insCode");
			if (insCode != null && insCode.equals(content.get("text"))) {
				signed.add(insCode + ">" + userId);
			}
		}
		return true;
	}
}
