/*
 * Skin and theme keys, each value equal to its constant name.
 */
package com.meltano.hnu.constant;

public class SkinConstant {
	
	/**
	 * The color keys name theme slots; their comments give each slot's role.
	 */
	public static final String COLOR_MAIN_TAB_NORMAL = "COLOR_MAIN_TAB_NORMAL";// 主页TAB颜色
	public static final String COLOR_MAIN_TAB_SELECTED = "COLOR_MAIN_TAB_SELECTED";// 主页TAB颜色

	public static final String COLOR_COMMON_TITLE = "COLOR_COMMON_TITLE";// 普通标题颜色
	public static final String COLOR_COMMON_WHITE = "COLOR_COMMON_WHITE";// 普通白色
	public static final String COLOR_COMMON_CONTENT = "COLOR_COMMON_CONTENT";// 普通内容文字颜色
	public static final String COLOR_SPLIT = "COLOR_SPLIT";// 分隔线
	public static final String COLOR_MASK_BG = "COLOR_MASK_BG";// 弹出图层背景外侧颜色
	public static final String COLOR_COMMON_TITLE_BLUE = "COLOR_COMMON_TITLE_BLUE";// 普通标题，蓝色
	/**
	 * Neither key has a comment. Both follow the same rule of value equal to name.
	 */
	public static final String WALL_PAPER_NAME = "WALL_PAPER_NAME";
	public static final String SKIN_ID = "SKIN_ID";
}
