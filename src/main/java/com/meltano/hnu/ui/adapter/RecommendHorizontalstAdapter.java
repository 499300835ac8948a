package com.meltano.hnu.ui.adapter;

import android.content.Context;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import java.util.List;

/**
 * 应用市场顶部横向滑动的推荐应用：图标和名称。
 */
public class RecommendHorizontalstAdapter extends HorizontalListViewAdapter {

	public RecommendHorizontalstAdapter(List<PublicAccount> list, Context context, BitmapUtils imageFetcher) {
		super(list, context, imageFetcher);
	}
}
