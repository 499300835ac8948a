/*
 * Maps a chat message row in the message table, linked to its session through the indexed
 * mesSesion_sess_id column and ordered in queries by the inherited update_time. A message is built
 * either from an incoming map or from explicit arguments when composing one locally. In the map
 * case the recognised keys fill the columns and the remaining keys go to otherInfo as JSON. Media
 * referenced by URL is stored on disk under a name derived from the MD5 of the URL, through
 * StorageEngine and the media path from DE.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.StorageEngine;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "message")
public class Message extends DBRecord {
	/**
	 * Values for messageType; the MEDIATYPE_ values below go in mediaType.
	 */
	public static final String MESSAGE_TYPE_P2G = "p2g";
	public static final String MESSAGE_TYPE_P2P = "p2p";
	public static final String MESSAGE_TYPE_CMD = "cmd";		//系统级的命令消息
	public static final String MESSAGE_TYPE_FRIEND = "friendValidate"; //好友关系验证消息

	public static final String MEDIATYPE_TEXT = "text";
	public static final String MEDIATYPE_URL = "url";
	public static final String MEDIATYPE_NEWS = "news";
	public static final String MEDIATYPE_PICTURE = "picture";
	public static final String MEDIATYPE_VIDEO = "video";
	public static final String MEDIATYPE_AUDIO = "audio";
	public static final String MEDIATYPE_FACEIMAGE = "faceimage";
	public static final String MEDIATYPE_SIGN = "sign";




	@DatabaseField(index = true)
	public String mesSesion_sess_id;
	@DatabaseField(id = true)
	public String ID;// 消息发送ID
	@DatabaseField
	public  String receiverId;// 消息接收者ID
	@DatabaseField
	public  String sequences;// 消息序列号
	@DatabaseField
	public  String user_id;// 用户id
	@DatabaseField
	public  String ut_id;// 用户id
	@DatabaseField
	public  String text;// 消息的内容，如果媒体形式为url或者video，audio,picture，也是对应的URL
	@DatabaseField
	public  String senderId;// 消息发送者ID
	@DatabaseField
	public String messageType;// "p2p"点对点消息，是群组单对多的消息"p2g"
	@DatabaseField
	public String mediaType;// 消息承载的数据类型:text,url,news,picture
	@DatabaseField
	public String state;// 发送消息状态
	@DatabaseField
	public String length;// 语音的长度
	

	/**
	 * Must be set before saving, so that the session queries in MessageDao can find this message.
	 */
	public void setMessageSession(String sessin_id) {
		this.mesSesion_sess_id = sessin_id;
	}
	Message() {

	}
	
	public Message(Map<String, Object> mapcopy,Object id,Object updatime) {
		super();
		// A copy, so the removals below leave the caller's map intact.
		HashMap<String, Object> map = new HashMap<String, Object>(mapcopy);
		this.ID = StringUtil.Object2String(id);
		this.receiverId = StringUtil
				.Object2String(map.get("receiverId"));
		this.sequences = StringUtil.Object2String(map.get("sequences"));
		this.user_id = StringUtil.Object2String(map.get("user_id"));
		this.ut_id = StringUtil.Object2String(map.get("UT_ID"));

		this.text = StringUtil.Object2String(map.get("text"));
		this.senderId = StringUtil.Object2String(map.get("senderId"));
		this.messageType = StringUtil.Object2String(map.get("messageType"));
		this.mediaType = StringUtil.Object2String(map.get("mediaType"));
		
		Object time=null;
		
		// Timestamp precedence is the updatime argument, then the map's sendTime, then its
		// update_time; e.g. with updatime null and both keys present, sendTime wins.
		if(updatime!=null)
			time=updatime;
		else if(map.get("sendTime")==null)
			time=map.get("update_time");
		else
			time=map.get("sendTime");
		
		this.update_time = DateUtil.getServceiTime(time);
		this.state = StringUtil.Object2String(map.get("state"));
		this.length = StringUtil.Object2String(map.get("length"));
		
		
		// Keys already stored in columns are removed, so otherInfo carries only the rest,
		// including sendTime, which is not removed.
		map.remove("receiverId");
		map.remove("sequences");
		map.remove("user_id");
		map.remove("ut_id");
		map.remove("text");
		map.remove("senderId");
		map.remove("messageType");
		map.remove("mediaType");
		map.remove("update_time");
		map.remove("state");
		map.remove("length");
		String info = gson.toJson(map);
		super.otherInfo = info;
	}


	public Message(String senderId, String receiverId, String messageType,
			String mediaType, String mediaContent, Map<String, Object> data,Date time) {
		super();
		// The ID joins sender, receiver and type and appends a random double, e.g. u1_u2_p2p
		// followed by something like 1.07E9, so repeated messages between the same pair differ by
		// the random part.
		String messageId = senderId + "_" + receiverId + "_" + messageType
				+ Math.random() * Integer.MAX_VALUE;

		this.ID = messageId;
		this.receiverId = receiverId;
		this.sequences = "";
		this.user_id = "";
		this.ut_id = "";
		this.text = mediaContent;
		this.senderId = senderId;
		this.messageType = messageType;
		this.mediaType = mediaType;
		this.update_time = time;
		this.state = "";
		this.length = "";
		if (data != null) {
			String info = gson.toJson(data);
			super.otherInfo = info;
		}else
		{
			super.otherInfo="";
		}

	}

	public static boolean saveMediaFile(String url, byte[] mediaContent) {
		return StorageEngine.writeFile(getMediaFileName(url), mediaContent);
	}
	
	/**
	 * Turns a URL into a local path: the MD5 digest as a lowercase hex string appended to
	 * DE.getMediaPath(). BigInteger drops leading zeros, so the hex part can be shorter than 32
	 * characters. A null URL or a digest error gives null.
	 */
	public static String getMediaFileName(String urll)
	{
		String url=urll;
		if(url==null)
			return null;
		String s = null;
		try {
			MessageDigest digest = MessageDigest
					.getInstance("MD5");

			digest.update(url.getBytes(), 0, url.length());
			s = new BigInteger(1, digest.digest()).toString(16);
			if (s == null)
				return null;
		} catch (Exception e) {
			return null;
		}
		String filename = DE.getMediaPath() + s;
		return filename;
	}


	public static File getMediaFile(String url) {

		String filename = getMediaFileName(url);
		
		
		File file = new File( filename);
		return file;
	}
	
	/**
	 * Compares with the logged-in user ID from DE; a null senderId throws NullPointerException.
	 */
	public boolean isMine()
	{
		return this.senderId.equals(DE.getUserId());
	}
	public String getMessageType() {
		return this.messageType;
	}
	
	public String getMediaType()
	{
		return this.mediaType;
	}
	
	/**
	 * True when the message was sent to oneself, that is, when the sender and receiver IDs match.
	 */
	public boolean isSendMine()
	{
		return this.senderId.equals(this.receiverId);
	}
	
	public String getMediaContent()
	{
		return this.text;
	}
}
