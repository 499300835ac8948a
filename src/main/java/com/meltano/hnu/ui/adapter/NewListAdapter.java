/*
 * Fills home-page rows from maps of strings, showing the "PicUrl" image, the "Title" and the
 * "Description" with "..." added. The isnews flag picks the news or reports layout, but only when
 * a row is inflated; a recycled row keeps the layout it was built with. getCount reports 0 when
 * StringUtil.isObjectBlank says the data list is blank.
 */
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

public class NewListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> dataList;
	private BitmapUtils bitmapUtils;
	private boolean isnews = true;

	public NewListAdapter(Context context, BitmapUtils bitmapUtils, List<Map<String, String>> dataList) {
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
		this.dataList = dataList;
	}
	
	/**
	 * Changes only rows inflated after the call, since existing views are reused as they are.
	 */
	public void setIsNews(boolean isnews) {
		this.isnews = isnews;
	}

	@Override
	public int getCount() {
		return StringUtil.isObjectBlank(dataList) ? 0 : this.dataList.size();
	}

	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	public long getItemId(int id) {
		return id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (isnews) {
				convertView = inflater.inflate(R.layout.layout_home_news, null);
			}else {
				convertView = inflater.inflate(R.layout.layout_home_reports, null);
			}
		}
		// Views are looked up on every call because no holder is stored in the tag.
		TextView newsTitle = (TextView) convertView.findViewById(R.id.homeNewsTitle);
		TextView newsDetail = (TextView) convertView.findViewById(R.id.homeNewsDetail);
		ImageView homeNewsImg = (ImageView) convertView.findViewById(R.id.homeNewsImg);
		bitmapUtils.loadImage(dataList.get(position).get("PicUrl"), homeNewsImg);
		newsTitle.setText(dataList.get(position).get("Title"));
		// The description first goes through StringUtil.remove, and "..." is always added, even
		// when the text is short.
		newsDetail.setText(StringUtil.remove(dataList.get(position).get("Description")) + "...");
		return convertView;
	}
}
