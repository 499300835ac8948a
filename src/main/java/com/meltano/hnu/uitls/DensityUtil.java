/*
 * Converts dp to pixels using the display density.
 */
package com.meltano.hnu.uitls;

import android.content.Context;

/**
 * 屏幕单位换算工具类
 */
public class DensityUtil {

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		return (int) (dpValue * scale + 0.5f);
	}
}
