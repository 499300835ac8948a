/*
 * Applies the skin's COLOR_SPLIT color to both the group dividers and the child dividers of a
 * PinnedHeaderExpandableListView. The two constructors with attributes run init, while the
 * context-only one leaves the dividers the superclass set.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.meltano.hnu.dataengine.SKIN;
import com.meltano.hnu.ui.extend.PinnedHeaderExpandableListView;

public class SkinPinnedHeaderExpandableListView extends PinnedHeaderExpandableListView {

	public SkinPinnedHeaderExpandableListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public SkinPinnedHeaderExpandableListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinPinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public void init() {
		String splitcolor = SKIN.getGlobalVar("COLOR_SPLIT");
		if (splitcolor != null) {
			// setDivider resets the divider height to the new drawable's own height. The height
			// from the layout is therefore read first and put back right after.
			int dividerHeight = getDividerHeight();
			setDivider(new ColorDrawable(Color.parseColor(splitcolor)));
			setDividerHeight(dividerHeight);
			// The child divider gets its own ColorDrawable of the same color instead of reusing
			// the group divider's drawable. An unparseable color throws before either divider is
			// replaced.
			setChildDivider(new ColorDrawable(Color.parseColor(splitcolor)));
		}
	}

}
