/*
 * Paints an ImageView's background with the skin's COLOR_SPLIT color. Every constructor calls
 * init, so the color is applied however the view is created.
 */
package com.meltano.hnu.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltano.hnu.dataengine.SKIN;

public class SkinImageViewSplit extends ImageView {

	public SkinImageViewSplit(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SkinImageViewSplit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SkinImageViewSplit(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context){
		setSkinColor("COLOR_SPLIT");
	}
	
	/**
	 * A null skin value leaves the background unchanged. A string that Color.parseColor rejects,
	 * such as the five-digit "#12345", is caught and printed, so a bad value never stops the view
	 * from being built.
	 */
	private void setSkinColor(String key){
		String value = SKIN.getGlobalVar(key);
		if (value != null) {
			try {
				setBackgroundColor(Color.parseColor(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
