/*
 * Binds a single-article news row from the message's "news" value, which it reads as Gson
 * StringMap objects. The first article fills the title, picture, date and description, and its
 * link is kept in a field. The whole row is clickable, and the listener reads that field and
 * mContext at click time to open WebActivity with the link and publicId.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Message;
import com.google.gson.internal.StringMap;

import java.util.List;

public class SingleMessageHolder extends BaseHolder {
	private TextView titleView;
	private TextView titleDate;
	private ImageView contentImage;
	private TextView contentView;
	private String url;
	private String publicId;

	public SingleMessageHolder(View contenview, Context mContext,
			BitmapUtils imageFetcher, String publicId) {
		this.mContext = mContext;
		this.imageFetcher = imageFetcher;
		titleView = (TextView) contenview
				.findViewById(R.id.public_single_titletext);
		titleDate = (TextView) contenview
				.findViewById(R.id.public_single_date);
		contentImage = (ImageView) contenview
				.findViewById(R.id.public_single_titleimage);
		contentView = (TextView) contenview
				.findViewById(R.id.public_single_content);
		this.publicId = publicId;
		// The listener field is initialised before the constructor body runs, even though it is
		// declared below, so a non-null listener is attached here.
		contenview.setOnClickListener(onclickListener);
	}

	private Context mContext;

	@SuppressWarnings("unchecked")
	public void setValue(Message message) {
		Object oo;
		if (message.getValue("news") != null) {
			oo = message.getValue("news");
			List<StringMap<Object>> listtt = (List<StringMap<Object>>) ((StringMap<Object>) oo)
					.get("Articles");
			// With no "news" or an empty article list nothing is rebound. The stored link then
			// keeps its previous value, which is null before the first bind.
			if (!listtt.isEmpty()) {
				StringMap<Object> firstNews = listtt.get(0);
				titleView.setText(StringUtil.Object2String(firstNews
						.get("Title")));
				// This local url is the picture path and shadows the field; this.url below holds
				// the article link.
				String url = StringUtil.Object2String(firstNews.get("PicUrl"));
				String s = url.startsWith("http") ? url : (CloudEngine
						.getfileHostURL() + url);
				imageFetcher.loadImage(s, contentImage);
				titleDate.setText(DateUtil.getFormatDateTime(
						message.getUpdateTime(), "yyyy-MM-dd HH:mm"));
				contentView.setText(StringUtil.Object2String(firstNews
						.get("Description")));
				this.url = StringUtil.Object2String(firstNews.get("Url"));
			}
		}
	}

	private OnClickAvoidForceListener onclickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View arg0) {
			Intent intent = new Intent(mContext, WebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("publicId", publicId);
			mContext.startActivity(intent);
		}
	};
}
