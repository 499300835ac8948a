/*
 * Int result codes that distinguish the outcomes of user actions.
 */
package com.meltano.hnu.constant;

/**
 * 类名：CsuResult
 * 功能：用户操作可以接收到的结果标记
 * */
public class CsuResult {
	/**
	 * The three values are distinct, so they can serve as switch cases.
	 */
	public static final int MULTI_SELECT = 10003;
	public static final int GROUP_TAGS = 10010;
	public static final int UPDATE_GROUP_NAME = 10011;
}
