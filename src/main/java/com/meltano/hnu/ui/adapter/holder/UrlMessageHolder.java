/*
 * Binds a link row from the message's "url" map, showing its title, author and publish time.
 * Tapping the row opens the link in WebActivity together with publicId. setValue stores the link
 * in myUrl, and the listener reads it at click time.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.Message;

import java.util.Map;

public class UrlMessageHolder extends BaseHolder {
	private TextView titleView;
	private TextView titleDate;
	private TextView authorView;
	private String myUrl;
	private String publicId;

	public UrlMessageHolder(View contenview, Context mContext, String publicId) {
		this.mContext = mContext;
		titleView = (TextView) contenview.findViewById(R.id.public_url_titletext);
		titleDate = (TextView) contenview.findViewById(R.id.public_url_publish_date);
		authorView = (TextView) contenview.findViewById(R.id.public_url_author);
		this.publicId = publicId;
		contenview.setOnClickListener(onclickListener);
	}

	private Context mContext;

	public void setValue(Message message) {
		// Without a "url" value, the views and myUrl keep what the recycled row last held; myUrl
		// is null before any bind.
		if (message.getValue("url") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) message
					.getValue("url");
			titleView.setText(StringUtil.Object2String(map.get("title")));
			// A link starting with "http" is kept as is; any other is treated as a path on the
			// file host and prefixed with its URL.
			String url = StringUtil.Object2String(map.get("url"));
			myUrl = url.startsWith("http") ? url : (CloudEngine
					.getfileHostURL() + url);
			titleDate.setText(DateUtil.getChinaDateStringByDateString(StringUtil.Object2String(map.get("publishTime"))));
			authorView.setText(StringUtil.Object2String(map.get("author")));
		}
	}

	private OnClickAvoidForceListener onclickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View arg0) {
			Intent intent = new Intent(mContext, WebActivity.class);
			intent.putExtra("url", myUrl);
			intent.putExtra("publicId", publicId);
			mContext.startActivity(intent);
		}
	};

}
