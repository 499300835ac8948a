/*
 * Re-themes a TextView's text color by checking which app color the layout gave it and swapping in
 * the matching skin color. The check runs once, from every constructor, after the superclass has
 * applied the XML text color. A color that matches none of the known values is left unchanged, and
 * the tab color gets a selected/normal state list instead of a single color.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.SKIN;

/**
 * TextView 自定义皮肤类
 */
public class SkinTextView extends TextView {

	public SkinTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinTextView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The branches are tested in order and only the first match runs. Colors are compared as
	 * packed ARGB ints, so a color that differs only in alpha does not match.
	 */
	private void init(Context context) {
		if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.common_content)) {
			setSkinColor("COLOR_COMMON_CONTENT");
		} else if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.common_title)) {
			setSkinColor("COLOR_COMMON_TITLE");
		} else if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.common_title_blue)) {
			setSkinColor("COLOR_COMMON_TITLE_BLUE");
		} else if (this.getCurrentTextColor() == Color.WHITE) {
			setSkinColor("COLOR_COMMON_WHITE");
		} else if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.textview_tab_define_fun)) {
			setMainTabColor();
		}
	}

	/**
	 * A null skin value leaves the text color unchanged. A string that Color.parseColor rejects is
	 * caught and printed, so the XML color stays.
	 */
	private void setSkinColor(String key) {
		String value = SKIN.getGlobalVar(key);
		if (value != null) {
			try {
				setTextColor(Color.parseColor(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setMainTabColor() {
		String key1 = SKIN.getGlobalVar("COLOR_MAIN_TAB_NORMAL");
		String key2 = SKIN.getGlobalVar("COLOR_MAIN_TAB_SELECTED");
		// Both keys must be present; if only one is set, the text keeps its XML color.
		if (key1 != null && key2 != null) {
			try {
				// Index 0 holds the selected color and index 1 the normal one, lined up with the
				// state rows below.
				int[] colorArray = new int [] {Color.parseColor(key2), Color .parseColor(key1)};  
			    // ColorStateList uses the first row whose states all match. The empty row matches
			    // every state, so it must come last, or selected text would also get the normal
			    // color. Example: a selected tab matches row 0 and shows COLOR_MAIN_TAB_SELECTED,
			    // while any other tab falls through to row 1.
			    int[][] aStates = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};    
			    ColorStateList rColorStateList = new ColorStateList(aStates, colorArray);    
			    setTextColor(rColorStateList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
