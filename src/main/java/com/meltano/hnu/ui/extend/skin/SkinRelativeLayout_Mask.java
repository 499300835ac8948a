/*
 * Fills a RelativeLayout's background with the skin's COLOR_MASK_BG color when the skin defines
 * one. Only the constructors that take an AttributeSet apply it.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meltano.hnu.dataengine.SKIN;

public class SkinRelativeLayout_Mask extends RelativeLayout {

	public SkinRelativeLayout_Mask(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinRelativeLayout_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	public SkinRelativeLayout_Mask(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		String maskbgcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskbgcoloer != null) {
			// Nothing here catches the exception. A string that Color.parseColor rejects throws
			// IllegalArgumentException out of the constructor and fails inflation.
			setBackgroundColor(Color.parseColor(maskbgcoloer));
		}
	}

}
