/* Part of the replacement server (see AppServer): the commands of contacts and profiles. */
package appserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactCommands extends Commands.Area {

	/** updateUserInfo: the keys the app sends, and the user fields they change. */
	private static final String[][] PROFILE_KEYS = { { "NAME", "userName" }, { "SEX", "sex" }, { "DEPT", "dept" },
			{ "TYPE", "type" }, { "email", "email" }, { "phone", "phone" }, { "userTags", "userTags" },
			{ "linkInfoState", "linkInfoState" }, { "workStatus", "workStatus" } };

	ContactCommands(Commands commands) {
		super(commands);
	}

	/** Whether the user's contact details (phone, email) may be shown to the viewer, by the user's linkInfoState. */
	private boolean mayContact(Map<String, Object> user, String viewer) {
		String id = (String) user.get("userId");
		String state = String.valueOf(user.get("linkInfoState"));
		if (id.equals(viewer) || "3".equals(state)) {
			return true;
		}
		if ("1".equals(state)) {
			return store.areFriends(id, viewer);
		}
		if ("2".equals(state)) {
			for (Map<String, Object> group : store.groups) {
				if (store.members(group).contains(id) && store.members(group).contains(viewer)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The profile as the viewer may see it: phone and email only where linkInfoState allows. */
	private Map<String, Object> profileFor(Map<String, Object> user, String viewer) {
		Map<String, Object> profile = store.profile(user);
		if (!mayContact(user, viewer)) {
			profile.put("phone", "");
			profile.put("email", "");
		}
		return profile;
	}

	/** People by login name (学工号), id or a part of the name. */
	public Map<String, Object> findUser(String userId, Map<String, Object> data) {
		commands.me(userId);
		String keyword = Commands.text(data, "keyword").trim();
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> user : store.users) {
			if (!keyword.isEmpty() && (keyword.equals(user.get("loginName")) || keyword.equals(user.get("userId"))
					|| String.valueOf(user.get("userName")).contains(keyword))) {
				users.add(profileFor(user, userId));
			}
		}
		return Commands.map("users", users);
	}

	public Map<String, Object> queryUserInfo(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> user = store.user(Commands.text(data, "query_user_id"));
		if (user == null) {
			throw new Commands.Refused("101", "查询单条数据出错!");
		}
		return Commands.map("user", profileFor(user, userId));
	}

	/** Ends a friendship; the other side is told by a cmd push (endFriendship, detail = my id). */
	public Map<String, Object> delFriend(String userId, Map<String, Object> data) {
		commands.me(userId);
		String friend = Commands.text(data, "friend_id");
		boolean removed = false;
		for (Iterator<List<String>> it = store.friends.iterator(); it.hasNext();) {
			List<String> pair = it.next();
			if (pair.contains(userId) && pair.contains(friend) && !userId.equals(friend)) {
				it.remove();
				removed = true;
			}
		}
		if (!removed) {
			throw new Commands.Refused("106", "删除数据出错!");
		}
		commands.deliver(friend, Commands.map("messageType", "cmd", "mediaType", "text", "businessId", "endFriendship",
				"detail", userId, "senderId", userId, "receiverId", friend, "text", "",
				"sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return Commands.map("result", "true");
	}

	/** Partial update: only the keys present change. */
	public Map<String, Object> updateUserInfo(String userId, Map<String, Object> data) {
		Map<String, Object> user = commands.me(userId);
		if (data.containsKey("TYPE") && !"T".equals(data.get("TYPE")) && !"S".equals(data.get("TYPE"))
				|| data.containsKey("NAME") && Commands.text(data, "NAME").trim().isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		for (String[] key : PROFILE_KEYS) {
			if (data.containsKey(key[0])) {
				user.put(key[1], Commands.text(data, key[0]));
			}
		}
		return Commands.map("result", true);
	}

	/** headImg: the path the file server gave (/upload/...) or a full URL; kept as a full URL. */
	public Map<String, Object> updateHeadImg(String userId, Map<String, Object> data) {
		Map<String, Object> user = commands.me(userId);
		String headImg = Commands.text(data, "headImg");
		if (headImg.isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		user.put("headImg", headImg.startsWith("http") ? headImg : "http://" + AppServer.HOST + "/fe" + headImg);
		return Commands.map("result", "true");
	}
}
