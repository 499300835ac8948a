/*
 * Lists strings in a popup and marks the row whose position equals count with a visible image.
 * setlist must be called before the list is shown, because getCount and getView read the list
 * directly. A holder is built the first time a row has no tag and is reused after that.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;

import java.util.List;

public class PopupwindowAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public List<String> list;
	public int count;

	public PopupwindowAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setlist(List<String> list) {
		this.list = list;
	}

	/**
	 * Position of the marked row; a value that matches no position leaves every image hidden.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_popupwindow, null);
		}
		// Checks the tag instead of convertView, so an inflated row gets its holder exactly once.
		if (convertView.getTag() == null) {
			vh = new ViewHolder();
			vh.tv = (TextView) convertView.findViewById(R.id.Popupwindow_tv);
			vh.img = (ImageView) convertView
					.findViewById(R.id.personal_img_workstate);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tv.setText(list.get(position));
		Log.d("count", "count=" + count);
		if (position == count) {
			vh.img.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the image but keeps its space, so text lines up on every row.
			vh.img.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv;
		ImageView img;
	}

}
