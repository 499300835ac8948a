/* Part of the replacement server (see AppServer): its data, in memory, from seed.json. */
package appserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class Store {
	public List<Map<String, Object>> users;
	public List<Map<String, Object>> orgs;
	public List<List<String>> friends;
	public Map<String, List<String>> instructors;
	public List<Map<String, Object>> groups;
	public List<Map<String, Object>> apps;
	/** Each user's own state of an app (AppCommands): user id, app id, then subscribeStatus, isHome, isReceive, userSort. */
	public transient Map<String, Map<String, Map<String, Object>>> appStates = new HashMap<String, Map<String, Map<String, Object>>>();
	public List<Map<String, Object>> dict;
	public Map<String, Object> keywords;
	public Map<String, Object> version;
	public List<Map<String, Object>> guestNews;
	public List<Map<String, Object>> news;
	public List<Map<String, Object>> reports;
	/** Schedules by user id (ScheduleCommands): scheduleId, scheduleName, startTime, endTime, earlyRemind, isWholeDay. */
	public Map<String, List<Map<String, Object>>> schedules;
	/** Each public account's bottom menu, {button:[{name, type, key|url, sub_button}]} (MessageCommands.queryMenus). */
	public Map<String, Map<String, Object>> publicMenus;
	/** Each public account's mass messages, as records {id, update_time, content} (MessageCommands). */
	public Map<String, List<Map<String, Object>>> publicMass;
	/** Feedback sent from the app (SettingCommands.submitFeedBack): userId, content, time. */
	public transient List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();

	/** Times the update package that version.FILENAME names was downloaded (AppServer, http://updates.example/...). */
	public transient int updateDownloads;

	/** Records not yet receipted, by receiver. */
	public transient Map<String, List<Map<String, Object>>> pending;
	/** The address book each user was last given: row by PK_ID, and the version each row changed at. */
	transient Map<String, Map<String, Map<String, Object>>> books;
	transient Map<String, Map<String, Integer>> bookVersions;
	transient int bookVersion;
	transient int messageSeq;

	@SuppressWarnings("unchecked")
	static Store seed(File file) throws IOException {
		Store store = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"), Store.class);
		store.pending = new HashMap<String, List<Map<String, Object>>>();
		store.books = new HashMap<String, Map<String, Map<String, Object>>>();
		store.bookVersions = new HashMap<String, Map<String, Integer>>();
		store.bookVersion = 1;
		return store;
	}

	public Map<String, Object> user(String idOrLoginName) {
		for (Map<String, Object> user : users) {
			if (user.get("userId").equals(idOrLoginName) || user.get("loginName").equals(idOrLoginName)) {
				return user;
			}
		}
		return null;
	}

	public Map<String, Object> group(String groupId) {
		for (Map<String, Object> group : groups) {
			if (group.get("groupId").equals(groupId)) {
				return group;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<String> members(Map<String, Object> group) {
		return (List<String>) group.get("members");
	}

	public boolean areFriends(String a, String b) {
		for (List<String> pair : friends) {
			if (pair.contains(a) && pair.contains(b)) {
				return true;
			}
		}
		return false;
	}

	/** The profile map the app reads (userinfo, user, users[]). */
	public Map<String, Object> profile(Map<String, Object> user) {
		Map<String, Object> profile = new LinkedHashMap<String, Object>(user);
		profile.remove("password");
		profile.remove("loginName");
		profile.remove("org");
		profile.put("realUserId", user.get("loginName"));
		profile.put("refId", user.get("org"));
		profile.put("headImg", headImg(user));
		return profile;
	}

	public static String headImg(Map<String, Object> user) {
		Object headImg = user.get("headImg");
		return headImg == null ? "http://" + AppServer.HOST + "/fe/head/" + user.get("userId") + ".png" : headImg.toString();
	}

	/** A user's address book as it is now: one row a PK_ID. */
	Map<String, Map<String, Object>> addressBook(String userId) {
		Map<String, Object> me = user(userId);
		Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> org : orgs) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("PK_ID", org.get("id"));
			row.put("ID", org.get("id"));
			row.put("NAME", org.get("name"));
			row.put("REF_ID", org.get("parent"));
			row.put("TYPE", "O");
			boolean hasChild = false;
			for (Map<String, Object> other : orgs) {
				hasChild |= org.get("id").equals(other.get("parent"));
			}
			row.put("HAS_CHILD", hasChild ? "1" : "0");
			add(rows, row);
		}
		for (Map<String, Object> user : users) {
			String id = (String) user.get("userId");
			add(rows, person(user, (String) user.get("org")));
			if (id.equals(userId)) {
				continue;
			}
			if (areFriends(userId, id)) {
				add(rows, person(user, "Friend"));
			}
			if ("S".equals(me.get("type")) && "S".equals(user.get("type")) && me.get("className").equals(user.get("className"))) {
				add(rows, person(user, "Classmate"));
			}
			if ("T".equals(me.get("type")) && "T".equals(user.get("type")) && me.get("dept").equals(user.get("dept"))) {
				add(rows, person(user, "Workmate"));
			}
			List<String> mine = instructors.get(userId);
			if (mine != null && mine.contains(id)) {
				add(rows, person(user, "InstruStudent"));
			}
			List<String> theirs = instructors.get(id);
			if (theirs != null && theirs.contains(userId)) {
				add(rows, person(user, "Instructor"));
			}
		}
		for (Map<String, Object> group : groups) {
			if (!members(group).contains(userId)) {
				continue;
			}
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("PK_ID", group.get("groupId"));
			row.put("ID", group.get("groupId"));
			row.put("NAME", group.get("groupName"));
			row.put("QP", group.get("groupName"));
			row.put("REF_ID", "2".equals(group.get("groupType")) ? "2" : "usergrp");
			row.put("TYPE", "O");
			row.put("ORG_TYPE", group.get("orgType"));
			row.put("HEAD_IMG", group.get("headImg") == null ? "" : group.get("headImg"));
			// HAS_CHILD "1": a group this user manages (GroupFragment's 我管理的群); IS_ACTIVATED "0": notices off.
			row.put("HAS_CHILD", userId.equals(group.get("createUser")) ? "1" : "0");
			row.put("CREATE_USER", group.get("createUser"));
			row.put("IS_ACTIVATED", group.get("muted") != null && ((List<?>) group.get("muted")).contains(userId) ? "0" : "1");
			add(rows, row);
			for (String member : members(group)) {
				add(rows, person(user(member), (String) group.get("groupId")));
			}
		}
		return rows;
	}

	private static void add(Map<String, Map<String, Object>> rows, Map<String, Object> row) {
		row.put("OPERATE", "U");
		rows.put((String) row.get("PK_ID"), row);
	}

	private Map<String, Object> person(Map<String, Object> user, String refId) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("PK_ID", refId + "_" + user.get("userId"));
		row.put("ID", user.get("userId"));
		row.put("NAME", user.get("userName"));
		row.put("QP", user.get("qp"));
		row.put("SEX", user.get("sex"));
		row.put("TYPE", user.get("type"));
		row.put("DEPT", user.get("dept"));
		row.put("PROF_NAME", user.get("profName") == null ? "" : user.get("profName"));
		row.put("CLASS_NAME", user.get("className") == null ? "" : user.get("className"));
		row.put("NJ", user.get("nj") == null ? "" : user.get("nj"));
		row.put("HEAD_IMG", headImg(user));
		row.put("REF_ID", refId);
		return row;
	}

	/**
	 * {version, updates}: the rows of the user's address book that changed after the version the
	 * app has ("0": all of them), deleted ones with OPERATE "D".
	 */
	public Map<String, Object> txl(String userId, String since) {
		Map<String, Map<String, Object>> now = addressBook(userId);
		Map<String, Map<String, Object>> before = books.get(userId);
		Map<String, Integer> changed = bookVersions.get(userId);
		if (before == null) {
			before = new HashMap<String, Map<String, Object>>();
			changed = new HashMap<String, Integer>();
		}
		boolean bumped = false;
		for (Map.Entry<String, Map<String, Object>> row : now.entrySet()) {
			if (!row.getValue().equals(before.get(row.getKey()))) {
				bumped = bump(bumped);
				changed.put(row.getKey(), bookVersion);
			}
		}
		for (String pk : before.keySet()) {
			if (!now.containsKey(pk) && !"D".equals(before.get(pk).get("OPERATE"))) {
				bumped = bump(bumped);
				Map<String, Object> gone = new HashMap<String, Object>(before.get(pk));
				gone.put("OPERATE", "D");
				now.put(pk, gone);
				changed.put(pk, bookVersion);
			} else if (!now.containsKey(pk)) {
				now.put(pk, before.get(pk));
			}
		}
		books.put(userId, now);
		bookVersions.put(userId, changed);
		int from = since == null || since.isEmpty() ? 0 : Integer.parseInt(since);
		List<Map<String, Object>> updates = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Map<String, Object>> row : now.entrySet()) {
			boolean live = !"D".equals(row.getValue().get("OPERATE"));
			if (changed.get(row.getKey()) > from && (live || from > 0)) {
				updates.add(row.getValue());
			}
		}
		Map<String, Object> txl = new HashMap<String, Object>();
		txl.put("version", String.valueOf(bookVersion));
		txl.put("updates", updates);
		return txl;
	}

	private boolean bump(boolean bumped) {
		if (!bumped) {
			bookVersion++;
		}
		return true;
	}
}
