/*
 * Fills a LinearLayout's background with the skin's COLOR_MASK_BG color when the skin defines one.
 * Only the constructors that take an AttributeSet apply it.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.meltano.hnu.dataengine.SKIN;

public class SkinLinearLayout_Mask extends LinearLayout {

	public SkinLinearLayout_Mask(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinLinearLayout_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	public SkinLinearLayout_Mask(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		String maskbgcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskbgcoloer != null) {
			// There is no try/catch here. If Color.parseColor rejects the string,
			// IllegalArgumentException leaves the constructor and inflation of the layout fails.
			setBackgroundColor(Color.parseColor(maskbgcoloer));
		}
	}

}
