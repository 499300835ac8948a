package com.meltano.hnu.uitls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 功能：应用市场分类列表
 * 
 * A plain ListView; its header and rows hold HorizontalListViews, which take sideways drags for
 * themselves, so this list only scrolls vertically.
 */
public class MySpecialListview extends ListView {

	public MySpecialListview(Context context) {
		super(context);
	}

	/**
	 * Layout inflation uses this two-argument constructor, so it must stay when the view is
	 * declared in XML.
	 */
	public MySpecialListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySpecialListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
