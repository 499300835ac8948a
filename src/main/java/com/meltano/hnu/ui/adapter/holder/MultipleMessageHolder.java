/*
 * Binds a multi-article news row. The first article becomes a large picture with its title, and
 * the whole article list goes to a MessageNewsListAdapter inside a full-height list. Tapping the
 * large picture or any list item opens WebActivity with the article link and the holder's
 * publicId. The picture's link reaches its listener through the view tag set in setValue.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.MessageNewsListAdapter;
import com.meltano.hnu.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.hnu.ui.views.listview.FullHeightListView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Message;

import java.util.List;
import java.util.Map;

public class MultipleMessageHolder extends BaseHolder {
	private Context mContext;
	private FullHeightListView listView;
	private ImageView bigImageview;
	private TextView bigTextview;
	private MessageNewsListAdapter adapter;
	private String publicId;

	/**
	 * publicId is stored once and sent with every page this row opens.
	 */
	public MultipleMessageHolder(Context mContext, ViewGroup contenview,
			BitmapUtils imageFetcher, String publicId) {
		this.mContext = mContext;
		this.imageFetcher = imageFetcher;
		listView = (FullHeightListView) contenview
				.findViewById(R.id.public_multiple_listview);
		bigImageview = (ImageView) contenview
				.findViewById(R.id.public_multiple_imageview);
		bigTextview = (TextView) contenview
				.findViewById(R.id.public_multiple_titletext);
		this.publicId = publicId;
	}

	@SuppressWarnings("unchecked")
	public void setValue(Message message) {
		Object news;
		if (message.getValue("news") != null) {
			news = message.getValue("news");
			// Assumes "news" holds a map with an "Articles" list; an empty list binds nothing.
			List<Map<String, Object>> articles = (List<Map<String, Object>>) ((Map<String, Object>) news)
					.get("Articles");
			// An empty list returns before any view is touched, so a recycled row keeps its
			// previous content; the same happens when "news" is absent.
			if (articles.isEmpty()) {
				return;
			}
			Map<String, Object> firstNews = articles.get(0);
			// Example: a PicUrl of "/p/1.jpg" loads from the file host followed by "/p/1.jpg", and
			// one starting with "http" loads unchanged.
			String url = StringUtil.Object2String(firstNews.get("PicUrl"));
			String s = url.startsWith("http") ? url : (CloudEngine
					.getfileHostURL() + url);
			bigTextview.setText(StringUtil.Object2String(firstNews
					.get("Title")));
			imageFetcher.loadImage(s, bigImageview);
			// A new adapter is built on every bind, so the list shows this message's articles
			// rather than a recycled row's.
			adapter = new MessageNewsListAdapter(mContext, articles,
					imageFetcher);
			listView.setAdapter(adapter);
			// The click listener reads this tag, not a field, so each view carries its own link.
			bigImageview.setTag(firstNews.get("Url"));
			bigImageview.setOnClickListener(onclickListener);
			listView.setOnItemClickListener(onItemClickListener);
		}
	}

	private OnItemClickAvoidForceListener onItemClickListener = new OnItemClickAvoidForceListener() {
		@Override
		public void onItemClickAvoidForce(AdapterView<?> parent, View view,
				int position, long id) {
			// Items are read back from the adapter as maps. When "Url" is missing, a fixed
			// fallback address is opened instead.
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) obj;
				String s = map.get("Url") == null ? "http://www.university.example"
						: map.get("Url").toString();
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", s);
				intent.putExtra("publicId", publicId);
				mContext.startActivity(intent);
			}

		}
	};

	private View.OnClickListener onclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(mContext, WebActivity.class);
			intent.putExtra("url", arg0.getTag() == null ? "http://www.university.example"
					: arg0.getTag().toString());
			intent.putExtra("publicId", publicId);
			mContext.startActivity(intent);
		}
	};
}
