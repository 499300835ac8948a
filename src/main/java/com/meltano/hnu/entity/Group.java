package com.meltano.hnu.entity;

import java.io.Serializable;

/**
 * 群组信息，由Gson按服务端的键名填充
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private String groupId;
	private String groupName;

	/**
	 * 群类型："1"普通群，"2"行政群，"3"讨论组
	 */
	private String groupType;

	/**
	 * 群标签，逗号分隔的字典编码
	 */
	private String groupTags;

	/**
	 * 创建者用户id
	 */
	private String createUser;

	/**
	 * 挂载的上级群名称
	 */
	private String parentName;

	private String headImg;

	/**
	 * 挂载群列表中是否选中
	 */
	private boolean choosed;

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupType() {
		return groupType;
	}

	public String getGroupTags() {
		return groupTags;
	}

	public String getCreateUser() {
		return createUser;
	}

	public String getParentName() {
		return parentName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public boolean isChoosed() {
		return choosed;
	}

	public void setChoosed(boolean choosed) {
		this.choosed = choosed;
	}
}
