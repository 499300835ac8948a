/* Part of the replacement server (see AppServer): the commands of friends and QR codes. */
package appserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class FriendCommands extends Commands.Area {
	/** How long a face-to-face number is good for: the app counts down 300 s. */
	static final long NUMBER_LIFE = 300 * 1000;

	/** Friend requests not yet accepted, as "requester>receiver". */
	private final Set<String> requests = new HashSet<String>();
	/** Face-to-face numbers: number to {creator's userId, expiry time}. */
	private final Map<String, Object[]> numbers = new HashMap<String, Object[]>();
	private final Random random = new Random();

	FriendCommands(Commands commands) {
		super(commands);
	}

	/** Asks another user to be friends: refused unless that user accepts requests from the asker's type. */
	public Map<String, Object> sendFriendReq(String userId, Map<String, Object> data) {
		Map<String, Object> me = commands.me(userId);
		Map<String, Object> receiver = store.user(Commands.text(data, "receiverId"));
		String message = Commands.text(data, "validateMsg");
		if (receiver == null || message.trim().isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		String receiverId = (String) receiver.get("userId");
		if (receiverId.equals(userId)) {
			throw new Commands.Refused("109", "不能添加自己为好友！");
		}
		if (store.areFriends(userId, receiverId)) {
			throw new Commands.Refused("104", receiver.get("userName") + "已经是你的好友！");
		}
		String range = receiver.get("friendRange") == null ? "" : receiver.get("friendRange").toString();
		if (!range.contains("T".equals(me.get("type")) ? "T" : "S")) {
			throw new Commands.Refused("104", "对方暂未打开好友添加功能！");
		}
		requests.add(userId + ">" + receiverId);
		Map<String, Object> profile = store.profile(me);
		Map<String, Object> detail = Commands.map("userId", userId, "userName", me.get("userName"), "headImg",
				profile.get("headImg"), "type", me.get("type"), "dept", me.get("dept"), "profName", profile.get("profName"),
				"className", profile.get("className"), "sex", me.get("sex"));
		commands.deliver(receiverId, cmd(userId, receiverId, "friendValidate", message, new Gson().toJson(detail)));
		return Commands.map("result", "true");
	}

	/** Accepts the request the given user sent: both are friends and the requester is told. */
	public Map<String, Object> addFriend(String userId, Map<String, Object> data) {
		Map<String, Object> me = commands.me(userId);
		String requester = Commands.text(data, "friend_id");
		if (!requests.remove(requester + ">" + userId) && !store.areFriends(userId, requester)) {
			throw new Commands.Refused("109", "好友请求已失效！");
		}
		requests.remove(userId + ">" + requester);
		befriend(me, requester, me.get("userName") + "已通过你的好友验证");
		return Commands.map();
	}

	/** A six-digit number for making friends face to face, good for five minutes. */
	public Map<String, Object> createFriendNumber(String userId, Map<String, Object> data) {
		commands.me(userId);
		long now = System.currentTimeMillis();
		for (Iterator<Object[]> it = numbers.values().iterator(); it.hasNext();) {
			Object[] entry = it.next();
			if ((Long) entry[1] < now || entry[0].equals(userId)) {
				it.remove();
			}
		}
		int number;
		do {
			number = 100000 + random.nextInt(900000);
		} while (numbers.containsKey(String.valueOf(number)));
		numbers.put(String.valueOf(number), new Object[] {userId, now + NUMBER_LIFE});
		return Commands.map("number", number);
	}

	/** Enters another user's face-to-face number: result 0 and friends now, else a reason. */
	public Map<String, Object> validateFriendNumber(String userId, Map<String, Object> data) {
		Map<String, Object> me = commands.me(userId);
		Object[] entry = numbers.get(Commands.text(data, "number").trim());
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			return Commands.map("result", 1, "resultInfo", "验证码错误或已失效！");
		}
		String creator = (String) entry[0];
		if (creator.equals(userId)) {
			return Commands.map("result", 2, "resultInfo", "不能添加自己为好友！");
		}
		if (store.areFriends(userId, creator)) {
			return Commands.map("result", 3, "resultInfo", store.user(creator).get("userName") + "已经是你的好友！");
		}
		befriend(me, creator, "你和" + me.get("userName") + "已成为好友");
		return Commands.map("result", 0);
	}

	/** Who may ask me to be friends: "T" staff, "S" students, "TS" both, "" nobody. */
	public Map<String, Object> updateFriendConfig(String userId, Map<String, Object> data) {
		Map<String, Object> me = commands.me(userId);
		String range = Commands.text(data, "friendRange");
		if (!Arrays.asList("TS", "T", "S", "").contains(range)
				|| !Commands.text(data, "isFriendAccept").equals(range.isEmpty() ? "0" : "1")) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		me.put("friendRange", range);
		return Commands.map();
	}

	/** The address of an image of a QR code holding "user:" + my id. */
	public Map<String, Object> getUserQrCode(String userId, Map<String, Object> data) throws IOException, WriterException {
		commands.me(userId);
		String path = "/qrcode/user_" + userId + ".png";
		server.putFile(path, qrPng("user:" + userId));
		return Commands.map("qrCodeSrc", "http://" + AppServer.HOST + "/fe" + path);
	}

	static byte[] qrPng(String text) throws WriterException, IOException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Makes the two friends (their address books gain the Friend rows) and tells the other one. */
	private void befriend(Map<String, Object> me, String other, String text) {
		String userId = (String) me.get("userId");
		if (!store.areFriends(userId, other)) {
			store.friends.add(new ArrayList<String>(Arrays.asList(userId, other)));
		}
		commands.deliver(other, cmd(userId, other, "becomeFriend", text, userId));
	}

	private static Map<String, Object> cmd(String sender, String receiver, String businessId, String text, String detail) {
		return Commands.map("messageType", "cmd", "mediaType", "text", "businessId", businessId, "senderId", sender,
				"receiverId", receiver, "text", text, "detail", detail,
				"sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
