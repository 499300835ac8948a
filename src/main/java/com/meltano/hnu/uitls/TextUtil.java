/*
 * Turns HTML with img tags into display text, mapping each img src through ResourceUtil to a
 * drawable and drawing it at half size.
 */
package com.meltano.hnu.uitls;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * 文本工具类
 */
public class TextUtil {

	/**
	 * 把含&lt;img src='表情资源名'/&gt;的html文本转成可显示的文本，表情图片按原尺寸的一半显示，
	 * 适合列表中的单行摘要
	 * 
	 * @param res 资源
	 * @param html html文本，img的src为drawable资源名（如emo000）
	 */
	public static CharSequence getSmallHtmlCharSequence(final Resources res, String html) {
		return Html.fromHtml(html, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = res.getDrawable(ResourceUtil.getDId(source));
				// The bounds set the image span's size, so a 48×48 emoticon is shown at 24×24.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2,
						drawable.getIntrinsicHeight() / 2);
				return drawable;
			}
		}, null);
	}
}
