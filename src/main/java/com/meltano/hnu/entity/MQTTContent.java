package com.meltano.hnu.entity;

/**
 * 消息记录的内容（记录中的content），由Gson按服务端的键名填充
 */
public class MQTTContent {

	/**
	 * 消息类型，如p2p、p2g、cmd
	 */
	private String messageType;

	/**
	 * 群消息所属的群组id
	 */
	private String groupId;

	public String getMessageType() {
		return messageType;
	}

	public String getGroupId() {
		return groupId;
	}
}
