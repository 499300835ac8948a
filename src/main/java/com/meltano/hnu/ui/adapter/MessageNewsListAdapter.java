package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * 消息-新闻列表适配器
 */
public class MessageNewsListAdapter extends BaseAdapter {

	private Context mContext = null;

	private List<Map<String, Object>> mList;
	private BitmapUtils imageFetcher;

	public MessageNewsListAdapter(Context context, BitmapUtils imageFetcher) {
		super();
		this.mContext = context;
		this.imageFetcher = imageFetcher;
	}

	public MessageNewsListAdapter(Context context,
			List<Map<String, Object>> list, BitmapUtils imageFetcher) {
		this.mContext = context;
		this.mList = list;
		this.imageFetcher = imageFetcher;
	}

	public void setDateList(List<Map<String, Object>> list) {
		this.mList = list;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_home_news, null);
		}
		// Element 0 is skipped, so adapter position p shows list item p+1. getItem and getItemId
		// use the same offset.
		Map<String, Object> bean = mList.get(position+1);

		TextView newsTitle = (TextView) convertView
				.findViewById(R.id.homeNewsTitle);

		TextView newsDetail = (TextView) convertView
				.findViewById(R.id.homeNewsDetail);

		ImageView homeNewsImg = (ImageView) convertView
				.findViewById(R.id.homeNewsImg);

		imageFetcher.loadImage((String) bean.get("PicUrl"), homeNewsImg);
		newsTitle.setText((String) bean.get("Title"));
		newsDetail.setText(StringUtil.remove((String) bean.get("Description")));

		return convertView;
	}

	@Override
	public int getCount() {
		// The first entry is excluded, so a list of 5 shows 4 rows. An empty non-null list would
		// give -1.
		return (null == mList) ? 0 : mList.size() - 1;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position + 1;
	}
}
