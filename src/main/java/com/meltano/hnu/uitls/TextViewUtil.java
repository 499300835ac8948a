package com.meltano.hnu.uitls;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * TextView 工具类
 */
public class TextViewUtil {

	/**
	 * 更改TextView 的字体颜色
	 * 
	 * @param tv
	 *            要改变的对象
	 * @param text
	 *            显示的内容
	 * @param color 对应的颜色值
	 * @param obso 起始的索引
	 * @param end 结束的索引
	 */
	public static void setColorfulText(TextView tv, String text, int color,
			int obso, int end) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// obso is inclusive and end is exclusive, and both must lie within text. The exclusive
		// flags keep inserted text from taking the color.
		style.setSpan(new ForegroundColorSpan(color), obso, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
	}

}
