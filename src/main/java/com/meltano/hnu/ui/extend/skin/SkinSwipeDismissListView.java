/*
 * Recolors the dividers of a SwipeDismissListView with the skin's COLOR_SPLIT color and keeps
 * their height. The constructors with attributes call init; the context-only one does not, though
 * callers can run the public init themselves.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.meltano.hnu.dataengine.SKIN;
import com.meltano.hnu.ui.views.listview.SwipeDismissListView;

public class SkinSwipeDismissListView extends SwipeDismissListView {
	public SkinSwipeDismissListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinSwipeDismissListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinSwipeDismissListView(Context context) {
		super(context);
	}

	public void init() {
		String splitcolor = SKIN.getGlobalVar("COLOR_SPLIT");
		if (splitcolor != null) {
			// Read before setDivider, which replaces the height with the drawable's own, and
			// written back right after it.
			int dividerHeight = getDividerHeight();
			setDivider(new ColorDrawable(Color.parseColor(splitcolor)));
			setDividerHeight(dividerHeight);
		}
	}
}
