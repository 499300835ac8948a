/*
 * Maps a row of the messagesession table: one chat session keyed by sess_id, with its display
 * title, text, picture and unread badge count, the peer or group ID, and a reminder flag. Extras
 * go to otherInfo as JSON.
 */
package com.meltano.hnu.uitls.ormLite;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

@DatabaseTable(tableName = "messagesession")
public class MessageSession extends DBRecord {

	@DatabaseField(id = true)
	public String sess_id;
	@DatabaseField
	public String sessionPic;
	@DatabaseField
	public String title;
	@DatabaseField
	public String text;
	@DatabaseField
	public int badgeNumber;
	@DatabaseField
	public String sessionType;										//会话的类型，p2p点对点会话，p2g组会话
	@DatabaseField
	public String oppositeId;
	@DatabaseField(defaultValue="1")
	public String isremind;                                      //1为需要提醒，0不需要提醒

	MessageSession() {

	}

	public MessageSession(String sessionId, String sessionType, String oppositeId,
			String title, String text, String sessionPic,String isremind, Date updatime,
			Map<String, Object> otherInfo) {
		super();
		this.sess_id = sessionId;
		this.sessionPic = sessionPic;
		this.text = text;
		this.title = title;
		// A newly built session always starts with a badge count of 1, whatever the arguments.
		this.badgeNumber = 1;
		this.sessionType=sessionType;
		this.oppositeId=oppositeId;
		this.update_time = updatime;
		this.isremind = isremind;
		if (otherInfo != null) 
		{
			Gson gson = new Gson();
			String info = gson.toJson(otherInfo);
			super.otherInfo = info;
	
		}else 
		{
			super.otherInfo = "";
		}
	}

}
