/*
 * Gives a ListView dividers in the skin's COLOR_SPLIT color with a fixed height and a transparent
 * background, applied from every constructor. When the skin has no COLOR_SPLIT, the divider, its
 * height and the background all stay as the layout set them.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.meltano.hnu.dataengine.SKIN;

public class SkinSpecialListView extends ListView {
	
	public SkinSpecialListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinSpecialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinSpecialListView(Context context) {
		super(context);
		init();
	}
	
	public void init() {
		String splitcolor = SKIN.getGlobalVar("COLOR_SPLIT");
		if (splitcolor != null) {
			setDivider(new ColorDrawable(Color.parseColor(splitcolor)));
			// The height is fixed at 8 pixels rather than restored from the layout. It must come
			// after setDivider, which resets the height.
			setDividerHeight(8);
			setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
	}
}
