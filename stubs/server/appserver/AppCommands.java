/* Part of the replacement server (see AppServer): the commands of public accounts and apps. */
package appserver;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;

/**
 * store.apps is the catalogue of public accounts and apps; each user's own state of an app
 * (subscribeStatus, isHome, isReceive, userSort) is kept in store.appStates, the catalogue entry
 * giving the value every user starts with. The web apps' pages (web/ beside this file) are served
 * under /fe/: web/apps/score.html is http://app-server.example/fe/apps/score.html.
 */
public class AppCommands extends Commands.Area {
	private static final File PAGES = new File("stubs/server/appserver/web");
	/** The app id and merchant the pay orders are made out for. */
	private static final String WX_APP_ID = "wx_campus_app";
	private static final String WX_PARTNER = "1900000109";

	/** Pay orders by ORDER_ID. WeChat never reports back here, so each stays "unpaid". */
	public final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	/** Single sign-on keys handed to Android apps (singleLogin): key to user id. */
	public final Map<String, String> keys = new HashMap<String, String>();
	private int seq;

	AppCommands(Commands commands) {
		super(commands);
		serve(PAGES, "");
	}

	private void serve(File dir, String path) {
		File[] files = dir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			try {
				if (file.isDirectory()) {
					serve(file, path + "/" + file.getName());
				} else {
					server.putFile(path + "/" + file.getName(), Files.readAllBytes(file.toPath()));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The catalogue as one user sees it (loginCheck, queryApps). */
	static List<Map<String, Object>> apps(Store store, String userId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> app : store.apps) {
			Map<String, Object> mine = new HashMap<String, Object>(app);
			mine.putAll(state(store, userId, (String) app.get("appId")));
			list.add(mine);
		}
		return list;
	}

	private static Map<String, Object> state(Store store, String userId, String appId) {
		Map<String, Map<String, Object>> mine = store.appStates.get(userId);
		if (mine == null) {
			mine = new HashMap<String, Map<String, Object>>();
			store.appStates.put(userId, mine);
		}
		Map<String, Object> state = mine.get(appId);
		if (state == null) {
			state = new HashMap<String, Object>();
			mine.put(appId, state);
		}
		return state;
	}

	/** The user's value of a per-user field, else the catalogue's. */
	private String get(String userId, Map<String, Object> app, String key) {
		Object value = state(store, userId, (String) app.get("appId")).get(key);
		return Commands.text(value == null ? app : Commands.map(key, value), key);
	}

	private void set(String userId, Map<String, Object> app, Object... keysAndValues) {
		state(store, userId, (String) app.get("appId")).putAll(Commands.map(keysAndValues));
	}

	/** The app the request names under the key; a request naming none is refused. */
	private Map<String, Object> app(Map<String, Object> data, String key) {
		String id = Commands.text(data, key);
		for (Map<String, Object> app : store.apps) {
			if (app.get("appId").equals(id)) {
				return app;
			}
		}
		throw new Commands.Refused("109", "传入参数不正确！");
	}

	/** A public account in debug mode takes only the users (login names) its debugUser lists. */
	public Map<String, Object> subscribe(String userId, Map<String, Object> data) {
		Map<String, Object> user = commands.me(userId);
		Map<String, Object> app = app(data, "publicId");
		if ("1".equals(app.get("debugMode"))
				&& !Arrays.asList(Commands.text(app, "debugUser").split(",")).contains(user.get("loginName"))) {
			throw new Commands.Refused("109", "应用调试中，不能关注");
		}
		set(userId, app, "subscribeStatus", "1", "isReceive", "1");
		return Commands.map("result", true);
	}

	/** Also takes the app off the home page and tells the user's app to refresh (cmd notifyAppRefresh). */
	public Map<String, Object> unsubscribe(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> app = app(data, "publicId");
		set(userId, app, "subscribeStatus", "0", "isHome", "0", "userSort", "0");
		commands.deliver(userId, Commands.map("messageType", "cmd", "mediaType", "text", "businessId", "notifyAppRefresh",
				"detail", app.get("appId"), "senderId", app.get("appId"), "receiverId", userId,
				"text", "已取消关注" + app.get("appName"), "sendTime", now()));
		return Commands.map("result", true);
	}

	/** flag "1" receives the account's messages, "0" stops them; only for a subscribed account. */
	public Map<String, Object> setMsgReceiveFlag(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> app = app(data, "publicId");
		String flag = Commands.text(data, "flag");
		if (!"1".equals(get(userId, app, "subscribeStatus")) || !Arrays.asList("0", "1").contains(flag)) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		set(userId, app, "isReceive", flag);
		return Commands.map("result", true);
	}

	public Map<String, Object> updateSingleAppHomeStatus(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> app = app(data, "appId");
		String isHome = Commands.text(data, "isHome");
		check(userId, app, isHome);
		set(userId, app, "isHome", isHome, "userSort", "1".equals(isHome) ? sort(data.get("sort")) : "0");
		return Commands.map();
	}

	/** apps: [{appId, isHome, sort}], all of them checked before any is changed. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> setHomeApps(String userId, Map<String, Object> data) {
		commands.me(userId);
		List<Map<String, Object>> apps = data.get("apps") instanceof List ? (List<Map<String, Object>>) data.get("apps")
				: new ArrayList<Map<String, Object>>();
		for (Map<String, Object> entry : apps) {
			check(userId, app(entry, "appId"), Commands.text(entry, "isHome"));
		}
		for (Map<String, Object> entry : apps) {
			String isHome = Commands.text(entry, "isHome");
			set(userId, app(entry, "appId"), "isHome", isHome, "userSort", "1".equals(isHome) ? sort(entry.get("sort")) : "0");
		}
		return Commands.map();
	}

	/** Only a subscribed app goes on the home page. */
	private void check(String userId, Map<String, Object> app, String isHome) {
		if (!Arrays.asList("0", "1").contains(isHome)) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		if ("1".equals(isHome) && !"1".equals(get(userId, app, "subscribeStatus"))) {
			throw new Commands.Refused("105", "请先关注该应用！");
		}
	}

	/** A sort sent as a JSON number arrives as a Double. */
	private static String sort(Object sort) {
		if (sort instanceof Number) {
			return String.valueOf(((Number) sort).intValue());
		}
		return sort == null || sort.toString().isEmpty() ? "0" : String.valueOf((int) Float.parseFloat(sort.toString()));
	}

	/** Counts a download of an Android app (its androidUrl); the count goes out with the app as "downloads". */
	public Map<String, Object> outAppDown(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> app = app(data, "appId");
		if (Commands.text(app, "androidUrl").isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		String downloads = Commands.text(app, "downloads");
		app.put("downloads", String.valueOf((downloads.isEmpty() ? 0 : Integer.parseInt(downloads)) + 1));
		return Commands.map();
	}

	/** A new key for an Android app to sign the user in with, handed on with the user's name and id. */
	public Map<String, Object> singleLogin(String userId, Map<String, Object> data) {
		Map<String, Object> user = commands.me(userId);
		String key = md5(userId + ":" + System.nanoTime() + ":" + (++seq));
		keys.put(key, userId);
		return Commands.map("userName", user.get("userName"), "userId", userId, "key", key);
	}

	/**
	 * Makes out a WeChat pay order; retmsg is the JSON text of the pay request, or of
	 * {retcode, retmsg} when the order is refused (no order id, a fee that is not a whole number of
	 * fen above 0, another channel, an order id already used).
	 */
	public Map<String, Object> wxPay(String userId, Map<String, Object> data) {
		commands.me(userId);
		String order = Commands.text(data, "ORDER_ID");
		String fee = Commands.text(data, "TOTAL_FEE");
		Map<String, Object> reply;
		if (order.isEmpty() || !fee.matches("[1-9][0-9]{0,8}") || !"WX".equals(Commands.text(data, "PAY_CHANNEL"))) {
			reply = Commands.map("retcode", "-1", "retmsg", "订单参数不正确");
		} else if (orders.containsKey(order)) {
			reply = Commands.map("retcode", "-2", "retmsg", "订单已存在");
		} else {
			String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
			Map<String, Object> pay = new TreeMap<String, Object>(Commands.map("appid", WX_APP_ID, "partnerid", WX_PARTNER,
					"prepayid", prepayId, "noncestr", md5(prepayId).substring(0, 16),
					"timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay"));
			pay.put("sign", md5(pay.toString()).toUpperCase());
			orders.put(order, Commands.map("userId", userId, "busiName", Commands.text(data, "BUSI_NAME"),
					"fee", fee, "prepayid", prepayId, "state", "unpaid"));
			reply = pay;
		}
		return Commands.map("retmsg", new Gson().toJson(reply));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
