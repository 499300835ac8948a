/*
 * Gives a FrameLayout a transparent background whenever the skin defines COLOR_MASK_BG. The skin
 * value is only checked for presence and is never parsed, so any non-null string has the same
 * effect. The constructors that take an AttributeSet apply this, while the context-only
 * constructor keeps the default background.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.SKIN;

public class SkinFrameLayout_Transparent extends FrameLayout{

	public SkinFrameLayout_Transparent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinFrameLayout_Transparent(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	public SkinFrameLayout_Transparent(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		String maskbgcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskbgcoloer != null) {
			setBackgroundColor(this.getResources().getColor(R.color.transparent));
		}
	}

}
