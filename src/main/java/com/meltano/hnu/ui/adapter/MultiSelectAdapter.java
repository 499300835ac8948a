/*
 * Shows Option rows with a name and a tick. getView inflates item_multi_option only when no
 * recycled view is given, then looks up both child views on every call and sets the tick from
 * option.isSelected().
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
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

import java.util.ArrayList;

/**
 * 多选列表：显示选项名称，选中的项打勾。选中状态由调用方改，改完notifyDataSetChanged。
 */
public class MultiSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private BitmapUtils imageFetcher;
	private ArrayList<Option> list;

	public MultiSelectAdapter(Context context, BitmapUtils imageFetcher, ArrayList<Option> list) {
		this.inflater = LayoutInflater.from(context);
		this.imageFetcher = imageFetcher;
		this.list = list;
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
		// The position serves as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Option option = list.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_multi_option, null);
		}
		// No holder is kept, so both views are found again on each call; this works the same for
		// new and recycled rows.
		ImageView ivChoosed = (ImageView) convertView.findViewById(R.id.iv_choosed);
		TextView tvOptionName = (TextView) convertView.findViewById(R.id.tv_option_name);
		tvOptionName.setText(option.getOptionValue());
		// INVISIBLE keeps the tick's space, so option names stay aligned whether or not they are
		// selected.
		ivChoosed.setVisibility(option.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
