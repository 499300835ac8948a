/*
 * Part of the replacement server (see AppServer): one method a command, named as the command.
 * Each takes the calling user's id (head.user_id) and the request's data, and returns the reply's data.
 */
package appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Commands {
	final Store store;
	final AppServer server;
	/** Where commands are looked up: this class and the classes of each part of the app. */
	private final List<Object> areas = new ArrayList<Object>();
	/** The phone (head.terminal_id) of the request being run, and the phone each user logged in on last. */
	private Object terminal;
	private final Map<String, Object> terminals = new HashMap<String, Object>();

	Commands(Store store, AppServer server) {
		this.store = store;
		this.server = server;
		areas.add(this);
		for (Class<? extends Area> area : Area.PARTS) {
			try {
				areas.add(area.getDeclaredConstructor(Commands.class).newInstance(this));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A part of the server's commands, one class per part of the app. */
	abstract static class Area {
		static final List<Class<? extends Area>> PARTS = Arrays.<Class<? extends Area>>asList(MessageCommands.class, ContactCommands.class, GroupCommands.class, FriendCommands.class, AppCommands.class, SettingCommands.class, ScheduleCommands.class);

		final Commands commands;
		final Store store;
		final AppServer server;

		Area(Commands commands) {
			this.commands = commands;
			this.store = commands.store;
			this.server = commands.server;
		}
	}

	/** A refusal: the reply's head carries the code and its text. */
	static class Refused extends RuntimeException {
		final String code;

		Refused(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	static Map<String, Object> fail(String code, String desc) {
		return reply("false", code, desc, new HashMap<String, Object>());
	}

	private static Map<String, Object> reply(String success, String code, String desc, Map<String, Object> data) {
		Map<String, Object> head = new HashMap<String, Object>();
		head.put("success", success);
		head.put("code", code);
		head.put("desc", desc);
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("head", head);
		reply.put("data", data);
		return reply;
	}

	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> run(Map<?, ?> request) {
		Map<String, Object> head = (Map<String, Object>) request.get("head");
		Map<String, Object> data = (Map<String, Object>) request.get("data");
		terminal = head.get("terminal_id");
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		Method method = null;
		Object area = null;
		for (Object candidate : areas) {
			try {
				method = candidate.getClass().getMethod((String) head.get("command_id"), String.class, Map.class);
				area = candidate;
				break;
			} catch (NoSuchMethodException e) {
				continue;
			}
		}
		if (method == null) {
			return fail("404", "未找到指令!");
		}
		try {
			Map<String, Object> result = (Map<String, Object>) method.invoke(area, (String) head.get("user_id"), data);
			return reply("true", "0", "", result);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Refused) {
				Refused refused = (Refused) e.getCause();
				return fail(refused.code, refused.getMessage());
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a command as the given user sends it (tests acting as another user); the whole reply, head and data. */
	public Map<String, Object> run(String userId, String command, Map<String, Object> data) {
		return run(map("head", map("user_id", userId, "command_id", command), "data", data));
	}

	/** The commands of one part of the app, e.g. area(MessageCommands.class) (tests acting as the server's back office). */
	public <T> T area(Class<T> type) {
		for (Object area : areas) {
			if (type.isInstance(area)) {
				return type.cast(area);
			}
		}
		return null;
	}

	static String text(Map<String, Object> data, String key) {
		Object value = data.get(key);
		return value == null ? "" : value.toString();
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	Map<String, Object> me(String userId) {
		Map<String, Object> user = store.user(userId == null ? "" : userId);
		if (user == null) {
			throw new Refused("888", "登录状态已经失效，请重新登录！");
		}
		return user;
	}

	/* ---------------- login, session, address book ---------------- */

	public Map<String, Object> loginCheck(String userId, Map<String, Object> data) {
		Map<String, Object> user = store.user(text(data, "USER_NAME"));
		if (user == null || !user.get("password").equals(text(data, "USER_PASSWORD"))) {
			throw new Refused("201", "用户名或密码错误!");
		}
		Map<String, Object> userinfo = store.profile(user);
		userinfo.put("pwd", user.get("password"));
		String id = (String) user.get("userId");
		Object last = terminals.put(id, terminal);
		if (server.subscribed(id) && !String.valueOf(terminal).equals(String.valueOf(last))) {
			// The phone already logged in as this user is logged out; the new one must not get it at its check-in.
			deliver(id, map("messageType", "cmd", "mediaType", "text", "businessId", "login_destory", "detail", id,
					"senderId", id, "receiverId", id, "text", "", "sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())), false);
		}
		return map("userinfo", userinfo, "txl", store.txl(id, text(data, "AddressBookVersion")),
				"apps", apps(id), "dict", store.dict);
	}

	public Map<String, Object> checkIn(String userId, Map<String, Object> data) {
		Map<String, Object> user = store.user(text(data, "userId"));
		if (user == null || !user.get("password").equals(text(data, "USER_PASSWORD"))) {
			return map("result", "false");
		}
		String id = (String) user.get("userId");
		return map("result", "true", "mqttUrl", server.mqttUrl(), "txl", store.txl(id, text(data, "AddressBookVersion")),
				"msg", new ArrayList<Map<String, Object>>(pending(id)), "keywordMaxVersion", store.keywords.get("version"));
	}

	public Map<String, Object> loginOut(String userId, Map<String, Object> data) {
		return map();
	}

	public Map<String, Object> refreshAdBook(String userId, Map<String, Object> data) {
		me(userId);
		return map("txl", store.txl(userId, text(data, "AddressBookVersion")));
	}

	public Map<String, Object> refreshAdBookForced(String userId, Map<String, Object> data) {
		me(userId);
		return map("txl", store.txl(userId, "0"));
	}

	public Map<String, Object> queryKewordsList(String userId, Map<String, Object> data) {
		return map("keywordMaxVersion", store.keywords.get("version"), "list", store.keywords.get("list"));
	}

	public Map<String, Object> versionCheck(String userId, Map<String, Object> data) {
		if (!later(text(store.version, "VERSION_ESN"), text(data, "appVersion"))) {
			return map();
		}
		return new HashMap<String, Object>(store.version);
	}

	/** Whether dotted version a comes after b ("2.1.0" after "2.0.2"; a missing part counts 0). */
	private static boolean later(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
			int q = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}

	/* ---------------- messages ---------------- */

	private List<Map<String, Object>> pending(String userId) {
		List<Map<String, Object>> records = store.pending.get(userId);
		if (records == null) {
			records = new ArrayList<Map<String, Object>>();
			store.pending.put(userId, records);
		}
		return records;
	}

	/** Stores a record for each receiver and pushes it to the receiver's topic. */
	public void deliver(String receiver, Map<String, Object> content) {
		deliver(receiver, content, true);
	}

	/** Pushes a record to the receiver's topic; kept, it is also stored for the receiver's next check-in. */
	void deliver(String receiver, Map<String, Object> content, boolean kept) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Map<String, Object> record = map("id", "msg" + (++store.messageSeq), "update_time", now,
				"content", new HashMap<String, Object>(content));
		if (kept) {
			pending(receiver).add(record);
		}
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		records.add(record);
		server.push(topic(receiver), records);
	}

	/** The topic the app subscribes to: UUID.MsgClientId, "csu_" + user id cut to 20 characters. */
	static String topic(String userId) {
		String clientId = "csu_" + userId;
		return clientId.length() > 20 ? clientId.substring(0, 20) : clientId;
	}

	public Map<String, Object> sendMessage(String userId, Map<String, Object> data) {
		Map<String, Object> sender = me(userId);
		Map<String, Object> content = new HashMap<String, Object>(data);
		content.put("senderId", userId);
		content.put("senderName", sender.get("userName"));
		content.put("senderHeadImg", Store.headImg(sender));
		if (!content.containsKey("sendTime")) {
			content.put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		if ("p2g".equals(content.get("messageType"))) {
			Map<String, Object> group = store.group(text(content, "groupId").isEmpty() ? text(content, "receiverId") : text(content, "groupId"));
			if (group == null) {
				throw new Refused("1001", "群组不存在！");
			}
			content.put("groupId", group.get("groupId"));
			for (String member : store.members(group)) {
				if (!member.equals(userId)) {
					deliver(member, content);
				}
			}
		} else if (area(MessageCommands.class).receive(userId, content)) {
			// to a public account: MessageCommands keeps it
		} else {
			if (store.user(text(content, "receiverId")) == null) {
				throw new Refused("109", "传入参数不正确！");
			}
			deliver(text(content, "receiverId"), content);
		}
		return map("result", true);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> receipt(String userId, Map<String, Object> data) {
		List<Object> ids = (List<Object>) data.get("MSGS");
		for (Iterator<Map<String, Object>> it = pending(userId).iterator(); it.hasNext();) {
			if (ids != null && ids.contains(it.next().get("id"))) {
				it.remove();
			}
		}
		return map();
	}

	/* ---------------- apps ---------------- */

	/** The public accounts with this user's subscriptions. */
	List<Map<String, Object>> apps(String userId) {
		return AppCommands.apps(store, userId);
	}

	public Map<String, Object> queryApps(String userId, Map<String, Object> data) {
		return map("apps", apps(text(data, "user_id")), "dict", store.dict);
	}

	/* ---------------- guest news ---------------- */

	public Map<String, Object> queryGuestNews(String userId, Map<String, Object> data) {
		return map("articles", absolute(store.guestNews));
	}

	public Map<String, Object> queryNews(String userId, Map<String, Object> data) {
		return map("articles", page(store.news, text(data, "pageSize")));
	}

	public Map<String, Object> queryReports(String userId, Map<String, Object> data) {
		return map("articles", page(store.reports, text(data, "pageSize")));
	}

	private static final int PAGE = 10;

	/**
	 * The articles up to the end of a page: the app sends the page number (from 1) as "pageSize" and
	 * shows each reply in place of the last one, so page 2 brings pages 1 and 2.
	 */
	private List<Map<String, Object>> page(List<Map<String, Object>> articles, String pageNumber) {
		int page = pageNumber.isEmpty() ? 1 : Integer.parseInt(pageNumber);
		return absolute(articles.subList(0, Math.min(page * PAGE, articles.size())));
	}

	private static List<Map<String, Object>> absolute(List<Map<String, Object>> articles) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> article : articles) {
			Map<String, Object> copy = new HashMap<String, Object>(article);
			copy.put("PicUrl", "http://" + AppServer.HOST + "/fe" + article.get("PicUrl"));
			list.add(copy);
		}
		return list;
	}
}
