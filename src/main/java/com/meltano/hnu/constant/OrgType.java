/*
 * Organization type labels for groups and chats.
 */
package com.meltano.hnu.constant;

public class OrgType {

	/**
	 * Comparisons must match the capitalized value exactly.
	 */
	public static final String GROUP = "Group";
	public static final String CHAT = "Chat";
	
}
