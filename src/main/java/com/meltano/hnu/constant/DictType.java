/*
 * Dictionary type codes, held as numeric strings.
 */
package com.meltano.hnu.constant;

public class DictType {
	
	public static final String APP_TYPE="6";
	public static final String WORK_STATUS="7";
	public static final String TAGS="8";
}
