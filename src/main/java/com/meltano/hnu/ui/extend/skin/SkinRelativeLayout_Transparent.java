/*
 * Gives a RelativeLayout a transparent background whenever the skin defines COLOR_MASK_BG. The
 * skin string only decides whether the change happens; the color itself comes from the app's
 * transparent resource. The context-only constructor leaves the background alone.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.SKIN;

public class SkinRelativeLayout_Transparent extends RelativeLayout {

	public SkinRelativeLayout_Transparent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinRelativeLayout_Transparent(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	public SkinRelativeLayout_Transparent(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		String maskbgcoloer = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (maskbgcoloer != null) {
			setBackgroundColor(this.getResources().getColor(R.color.transparent));
		}
	}

}
