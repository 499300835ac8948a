/*
 * Sets a TabHost's background to the skin's COLOR_MASK_BG color, but only in the constructor that
 * takes an AttributeSet, which is the one layout inflation uses.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.meltano.hnu.dataengine.SKIN;

public class SkinTabHost_Mask extends TabHost {

	int pressed = android.R.attr.state_pressed;


	public SkinTabHost_Mask(Context context) {
		super(context);
	}

	public SkinTabHost_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		String tabmaskcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (tabmaskcoloer != null) {
			// An unparseable value throws from Color.parseColor and fails construction.
			setBackgroundColor(Color.parseColor(tabmaskcoloer));
		}

	}

}
