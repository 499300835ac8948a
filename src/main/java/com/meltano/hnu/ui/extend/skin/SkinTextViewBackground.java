/*
 * Themes a TextView according to the text color its layout set. Content, title and white text get
 * skin text colors. Text in the split-text color gets a COLOR_SPLIT background fill, text in the
 * dark blue color gets a transparent background, and text in the tab color gets a selected/normal
 * color state list. Only the constructors that take an AttributeSet run this mapping, so the
 * context-only constructor leaves the view as the superclass made it.
 */
package com.meltano.hnu.ui.extend.skin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.SKIN;

/**
 * 
 * TextView 自定义皮肤类
 * 此类为带有背景的文字 
 */
public class SkinTextViewBackground extends TextView {

	public SkinTextViewBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinTextViewBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinTextViewBackground(Context context) {
		super(context);
	}

	/**
	 * setBackground exists from API level 16, and these annotations mark init as built for that
	 * level so lint accepts the call.
	 */
	@SuppressLint("NewApi")
	@TargetApi(16)
	private void init(Context context) {
		// Branches run in order and stop at the first equal color, so each view receives at most
		// one of the changes below. A color that matches none of them is left alone.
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
				R.color.common_split_text)) {
			// Here the text color picks the background rather than being changed itself. With no
			// COLOR_SPLIT the background stays as the layout set it. An unparseable value throws
			// out of the constructor, since this branch has no try/catch.
			String splitcolor = SKIN.getGlobalVar("COLOR_SPLIT");
			if (splitcolor != null) {
				setBackground(new ColorDrawable(Color.parseColor(splitcolor)));
			}
		} else if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.common_title_blue) || this.getCurrentTextColor() == this.getResources().getColor(
						R.color.common_dark_blue)) {
			setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
		else if (this.getCurrentTextColor() == this.getResources().getColor(
				R.color.textview_tab_define_fun)) {
			setMainTabColor();
		}
		
	}

	/**
	 * A null skin value keeps the XML text color. A parse failure is caught and printed, so the
	 * view is still built.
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
		// Both the normal and the selected keys are needed; if either is missing, the text colors
		// stay as they were.
		if (key1 != null && key2 != null) {
			try {
				int[] colorArray = new int [] {Color.parseColor(key2), Color .parseColor(key1)};  
			    // The selected row comes first and the empty row last, because ColorStateList
			    // takes the first row that matches and the empty row matches any state. Example: a
			    // selected view shows the color from COLOR_MAIN_TAB_SELECTED, and every other
			    // state shows COLOR_MAIN_TAB_NORMAL.
			    int[][] aStates = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};    
			    ColorStateList rColorStateList = new ColorStateList(aStates, colorArray);    
			    setTextColor(rColorStateList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
