package com.meltano.hnu.entity;

/**
 * 推送/签到返回的一条消息记录（RECORDS中的一项），由Gson按服务端的键名填充
 */
public class MQTTRecord {

	/**
	 * 消息记录id，用于回执
	 */
	private String id;

	/**
	 * 消息内容
	 */
	private MQTTContent content;

	public String getId() {
		return id;
	}

	public MQTTContent getContent() {
		return content;
	}
}
