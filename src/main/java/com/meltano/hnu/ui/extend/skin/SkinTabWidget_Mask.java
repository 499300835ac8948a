/*
 * Paints a TabWidget's background with the skin's COLOR_MASK_BG color from both constructors that
 * take attributes, each repeating the same lookup. The context-only constructor keeps the default
 * background.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TabWidget;

import com.meltano.hnu.dataengine.SKIN;

public class SkinTabWidget_Mask extends TabWidget {

	int pressed = android.R.attr.state_pressed;

	public SkinTabWidget_Mask(Context context) {
		super(context);
	}

	public SkinTabWidget_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A null value keeps the inherited background. A string that Color.parseColor rejects
		// throws IllegalArgumentException out of the constructor.
		String maskcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskcoloer != null) {
			setBackgroundColor(Color.parseColor(maskcoloer));
		}
	}

	public SkinTabWidget_Mask(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String maskcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskcoloer != null) {
			setBackgroundColor(Color.parseColor(maskcoloer));
		}
	}

}
