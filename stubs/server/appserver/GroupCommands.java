/* Part of the replacement server (see AppServer): the commands of groups and discussion groups. */
package appserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * A group in the store: groupId, groupName, groupType ("1" normal, "2" official, "3" discussion),
 * orgType ("Group"/"Chat"), createUser, groupTags, members, and as they come headImg, parent (the
 * groupId it is mounted under), muted (members who turned notices off), applicants (users who asked
 * to join) and invited (users invited to join). Discussion groups take members at once; groups
 * invite them, and they join when they accept.
 */
public class GroupCommands extends Commands.Area {
	private int seq;

	GroupCommands(Commands commands) {
		super(commands);
	}

	public Map<String, Object> createGrp(String userId, Map<String, Object> data) {
		commands.me(userId);
		String type = Commands.text(data, "groupType").isEmpty() ? "1" : Commands.text(data, "groupType");
		Set<String> ids = users(Commands.text(data, "userIds"));
		ids.add(userId);
		String name = Commands.text(data, "groupName");
		if ("3".equals(type)) {
			if (ids.size() < 2) {
				throw new Commands.Refused("109", "请至少选择1个成员！");
			}
			StringBuilder names = new StringBuilder();
			for (String id : ids) {
				names.append(names.length() > 0 ? "、" : "").append(store.user(id).get("userName"));
			}
			name = names.toString();
		} else if (name.length() < 2 || name.length() > 12) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		String parent = Commands.text(data, "toMountGroupId");
		if (!parent.isEmpty() && store.group(parent) == null) {
			throw new Commands.Refused("504", "不存在群信息");
		}
		String groupId;
		do {
			groupId = "usergrp_" + (100 + ++seq);
		} while (store.group(groupId) != null);
		Map<String, Object> group = Commands.map("groupId", groupId, "groupName", name, "groupType", type,
				"orgType", "3".equals(type) ? "Chat" : "Group", "createUser", userId,
				"groupTags", Commands.text(data, "groupTags"), "members", new ArrayList<String>());
		if (!parent.isEmpty()) {
			group.put("parent", parent);
		}
		store.groups.add(group);
		store.members(group).add(userId);
		add(userId, group, ids, "createGrp");
		return Commands.map("groupId", groupId);
	}

	public Map<String, Object> addGrpMember(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		add(userId, group, users(Commands.text(data, "userIds")), "addGrpMember");
		return Commands.map();
	}

	/** Takes the new members into a discussion group and tells everyone; for a group, invites them. */
	private void add(String userId, Map<String, Object> group, Set<String> ids, String businessId) {
		ids.removeAll(store.members(group));
		if ("Chat".equals(group.get("orgType"))) {
			store.members(group).addAll(ids);
			tell(userId, group, businessId, store.user(userId).get("userName") + "邀请新成员加入了" + group.get("groupName"));
			return;
		}
		Map<String, Object> me = commands.me(userId);
		for (String id : ids) {
			if (!list(group, "invited").contains(id)) {
				list(group, "invited").add(id);
			}
			push(userId, id, "sendJoinGrpRequest", new Gson().toJson(Commands.map("groupId", group.get("groupId"),
					"groupName", group.get("groupName"), "headImg", headImg(group), "userId", userId)),
					me.get("userName") + "邀请你加入群" + group.get("groupName"));
		}
	}

	public Map<String, Object> searchGrp(String userId, Map<String, Object> data) {
		List<String> types = java.util.Arrays.asList(Commands.text(data, "groupType").split(","));
		String name = Commands.text(data, "groupName");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> group : store.groups) {
			if (types.contains(group.get("groupType")) && group.get("groupName").toString().contains(name)) {
				found.add(info(group, userId));
			}
		}
		int size = Commands.text(data, "pageSize").isEmpty() ? 10 : Integer.parseInt(Commands.text(data, "pageSize"));
		int page = Commands.text(data, "pageNo").isEmpty() ? 1 : Integer.parseInt(Commands.text(data, "pageNo"));
		int from = Math.min((page - 1) * size, found.size());
		return Commands.map("grps", new ArrayList<Map<String, Object>>(found.subList(from, Math.min(from + size, found.size()))));
	}

	public Map<String, Object> queryGroupInfo(String userId, Map<String, Object> data) {
		return Commands.map("group", info(memberOf(userId, Commands.text(data, "groupId")), userId));
	}

	public Map<String, Object> queryStrangeGrpInfo(String userId, Map<String, Object> data) {
		Map<String, Object> group = group(Commands.text(data, "groupId"));
		Map<String, Object> admin = store.user((String) group.get("createUser"));
		List<Map<String, Object>> admins = new ArrayList<Map<String, Object>>();
		admins.add(Commands.map("memberId", admin.get("userId"), "memberName", admin.get("userName"), "headImg", Store.headImg(admin)));
		return Commands.map("userGroup", info(group, userId), "members", admins, "memberSize", admins.size());
	}

	/** A QR code carrying "group:<groupId>:<groupName>", as the scanner reads it, served from /fe/qrcode/. */
	public Map<String, Object> getJoinGrpQrCode(String userId, Map<String, Object> data) throws IOException, WriterException {
		Map<String, Object> group = group(Commands.text(data, "groupId"));
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		BitMatrix matrix = new QRCodeWriter().encode("group:" + group.get("groupId") + ":" + group.get("groupName"),
				com.google.zxing.BarcodeFormat.QR_CODE, 300, 300, hints);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String path = "/qrcode/" + group.get("groupId") + ".png";
		server.putFile(path, png.toByteArray());
		return Commands.map("qrCodeSrc", "http://" + AppServer.HOST + "/fe" + path);
	}

	public Map<String, Object> exitGrp(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		if (userId.equals(group.get("createUser"))) {
			throw new Commands.Refused("109", "群主不能退出群组！");
		}
		store.members(group).remove(userId);
		list(group, "muted").remove(userId);
		tell(userId, group, "exitGrp", store.user(userId).get("userName") + "退出了" + group.get("groupName"));
		return Commands.map();
	}

	public Map<String, Object> dropGrp(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		if (!userId.equals(group.get("createUser"))) {
			throw new Commands.Refused("109", "只有群主可以解散群组！");
		}
		for (Map<String, Object> other : store.groups) {
			if (group.get("groupId").equals(other.get("parent"))) {
				throw new Commands.Refused("502", "有挂靠的群不能解散");
			}
		}
		store.groups.remove(group);
		tell(userId, group, "dropGrp", userId + "," + group.get("groupId"), group.get("groupName") + "已解散");
		return Commands.map();
	}

	public Map<String, Object> updateGrpName(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		String name = Commands.text(data, "groupName");
		if (!"Chat".equals(group.get("orgType")) && !userId.equals(group.get("createUser"))) {
			throw new Commands.Refused("109", "只有群主可以修改群名称！");
		}
		if (name.isEmpty() || name.length() > 12) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		group.put("groupName", name);
		tell(userId, group, "updateGrpName", userId + "," + group.get("groupId") + "," + name,
				store.user(userId).get("userName") + "修改群名称为" + name);
		return Commands.map();
	}

	public Map<String, Object> updateGrpHeadImg(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		String headImg = Commands.text(data, "headImg");
		if (headImg.isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		group.put("headImg", headImg.startsWith("http") ? headImg : "http://" + AppServer.HOST + "/fe" + headImg);
		return Commands.map();
	}

	public Map<String, Object> modifyGroupTags(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		if (!userId.equals(group.get("createUser"))) {
			throw new Commands.Refused("109", "只有群主可以设置群标签！");
		}
		group.put("groupTags", Commands.text(data, "groupTags"));
		return Commands.map();
	}

	public Map<String, Object> updateUsrGrpNotifyStatus(String userId, Map<String, Object> data) {
		Map<String, Object> group = memberOf(userId, Commands.text(data, "groupId"));
		list(group, "muted").remove(userId);
		if ("0".equals(Commands.text(data, "isNotify"))) {
			list(group, "muted").add(userId);
		}
		return Commands.map("result", true);
	}

	public Map<String, Object> applyToJoinGrp(String userId, Map<String, Object> data) {
		Map<String, Object> me = commands.me(userId);
		Map<String, Object> group = group(Commands.text(data, "groupId"));
		if (store.members(group).contains(userId)) {
			throw new Commands.Refused("109", "你已经是该群成员！");
		}
		if (!list(group, "applicants").contains(userId)) {
			list(group, "applicants").add(userId);
		}
		Map<String, Object> detail = Commands.map("groupId", group.get("groupId"));
		for (String key : new String[] { "userId", "userName", "headImg", "type", "dept", "profName", "className", "sex" }) {
			detail.put(key, store.profile(me).get(key));
		}
		push(userId, (String) group.get("createUser"), "applyToJoinGrp", new Gson().toJson(detail),
				me.get("userName") + "申请加入" + group.get("groupName"));
		return Commands.map();
	}

	/** The group's creator takes in a user who asked to join. */
	public Map<String, Object> acceptJoinGrp(String userId, Map<String, Object> data) {
		Map<String, Object> group = group(Commands.text(data, "groupId"));
		String member = Commands.text(data, "memberId");
		if (!userId.equals(group.get("createUser")) || !list(group, "applicants").remove(member)) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		join(member, group);
		return Commands.map();
	}

	/** An invited user takes up the invitation. */
	public Map<String, Object> acceptJoinGrpRequest(String userId, Map<String, Object> data) {
		commands.me(userId);
		Map<String, Object> group = group(Commands.text(data, "groupId"));
		if (!store.members(group).contains(Commands.text(data, "inviteUserId")) || !list(group, "invited").remove(userId)) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		join(userId, group);
		return Commands.map();
	}

	private void join(String member, Map<String, Object> group) {
		if (!store.members(group).contains(member)) {
			store.members(group).add(member);
		}
		tell(member, group, "addGrpMember", store.user(member).get("userName") + "加入了" + group.get("groupName"));
	}

	/* ---------------- helpers ---------------- */

	/** The group map the app reads (§3.5), as the given user sees it. */
	private Map<String, Object> info(Map<String, Object> group, String userId) {
		Map<String, Object> parent = group.get("parent") == null ? null : store.group((String) group.get("parent"));
		return Commands.map("groupId", group.get("groupId"), "groupName", group.get("groupName"), "groupType",
				group.get("groupType"), "groupTags", Commands.text(group, "groupTags"), "createUser", group.get("createUser"),
				"parentName", parent == null ? "" : parent.get("groupName"), "headImg", headImg(group),
				"isNotify", list(group, "muted").contains(userId) ? "0" : "1");
	}

	private static String headImg(Map<String, Object> group) {
		return Commands.text(group, "headImg");
	}

	private Map<String, Object> group(String groupId) {
		Map<String, Object> group = store.group(groupId);
		if (group == null) {
			throw new Commands.Refused("1001", "群组不存在！");
		}
		return group;
	}

	private Map<String, Object> memberOf(String userId, String groupId) {
		commands.me(userId);
		Map<String, Object> group = group(groupId);
		if (!store.members(group).contains(userId)) {
			throw new Commands.Refused("109", "你不是该群成员！");
		}
		return group;
	}

	/** The users named in a comma list ("u1,u2," too), each of which must exist. */
	private Set<String> users(String userIds) {
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : userIds.split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			if (store.user(id.trim()) == null) {
				throw new Commands.Refused("109", "传入参数不正确！");
			}
			ids.add(id.trim());
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(Map<String, Object> group, String key) {
		if (group.get(key) == null) {
			group.put(key, new ArrayList<String>());
		}
		return (List<String>) group.get(key);
	}

	/** A cmd push to every member but the one who acted; its detail is the group id unless given. */
	private void tell(String userId, Map<String, Object> group, String businessId, String text) {
		tell(userId, group, businessId, (String) group.get("groupId"), text);
	}

	private void tell(String userId, Map<String, Object> group, String businessId, String detail, String text) {
		for (String member : store.members(group)) {
			if (!member.equals(userId)) {
				push(userId, member, businessId, detail, text);
			}
		}
	}

	/** A cmd record (notes/protocol.md §3.3) to one user. */
	private void push(String from, String to, String businessId, String detail, String text) {
		commands.deliver(to, Commands.map("messageType", "cmd", "mediaType", "text", "senderId", from, "receiverId", to,
				"businessId", businessId, "detail", detail, "text", text,
				"sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}
}
