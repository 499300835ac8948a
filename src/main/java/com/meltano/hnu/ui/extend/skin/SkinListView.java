/*
 * Recolors a ListView's dividers with the skin's COLOR_SPLIT color once the superclass has set
 * them up from XML, and keeps the divider height the layout gave. Both constructors call init,
 * which is public and can be run again; each call builds a new drawable.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.meltano.hnu.dataengine.SKIN;

public class SkinListView extends ListView {
	public SkinListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Nothing changes when the skin has no COLOR_SPLIT. A value that Color.parseColor cannot read
	 * throws IllegalArgumentException out of the constructor.
	 */
	public void init() {
		String splitcolor = SKIN.getGlobalVar("COLOR_SPLIT");
		if (splitcolor != null) {
			// A color drawable has no height, so the divider keeps the height it had.
			int dividerHeight = getDividerHeight();
			setDivider(new ColorDrawable(Color.parseColor(splitcolor)));
			setDividerHeight(dividerHeight);
		}
	}
}
