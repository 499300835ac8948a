/*
 * Shows a flat list of Contact rows in which rows flagged isSplit are section headers and the rest
 * are organization entries. getItemViewType and getViewTypeCount keep the two layouts in separate
 * recycle pools, so a recycled view always has the holder fields its row type needs. isEnabled
 * makes header rows unclickable, and setDataList replaces the data.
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
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

public class CategoryOrgAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Contact> dataList;
	private BitmapUtils bitmapUtils;
	private LayoutInflater mInflater;
	/**
	 * View type ids; the two values must stay below getViewTypeCount().
	 */
	private final int TYPE_CATEGORY_ITEM = 0;
	private final int TYPE_ITEM = 1;

	public CategoryOrgAdapter(Context context, BitmapUtils bitmapUtils) {
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
	}

	public void setDataList(List<Contact> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		Contact contact = (Contact) getItem(position);
		// Separates header rows from entry rows, so convertView is only ever reused for the same
		// kind of row.
		return contact.isSplit ? TYPE_CATEGORY_ITEM : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("", "Group--getView-->" + position);
		Contact contact = (Contact) getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// Header rows bind only treeText; imageView, iconsView and number stay null in their
			// holder.
			if (contact.isSplit) {
				convertView = inflater.inflate(R.layout.layout_group_title,
						null);
				viewHolder = new ViewHolder();
				viewHolder.treeText = (TextView) convertView
						.findViewById(R.id.treetext);
				convertView.setTag(viewHolder);
			} else {
				convertView = inflater.inflate(R.layout.layout_contact_list,
						null);
				viewHolder = new ViewHolder();
				viewHolder.treeText = (TextView) convertView
						.findViewById(R.id.treetext);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.head_img);
				viewHolder.iconsView = (IconsView) convertView
						.findViewById(R.id.view_icons);
				viewHolder.number=(TextView) convertView
						.findViewById(R.id.number);
				convertView.setTag(viewHolder);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.treeText.setText(contact.NAME);
		// Only entry rows have the image and number views, so header rows skip this block.
		if (!contact.isSplit) {
			// A non-empty headImages string switches to the multi-icon view; otherwise a single
			// avatar is loaded from HEAD_IMG. Both views have their visibility set every time,
			// because a recycled row may come from the other case.
			if (contact.headImages != null && contact.headImages.length() > 0) {
				viewHolder.imageView.setVisibility(View.GONE);
				viewHolder.iconsView.setVisibility(View.VISIBLE);
				viewHolder.iconsView.setImageIcons(contact.headImages);
			} else {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.iconsView.setVisibility(View.GONE);
				bitmapUtils.loadImage(contact.HEAD_IMG, viewHolder.imageView);
			}
			viewHolder.number.setText(contact.number);
		}
		return convertView;
	}

	public class ViewHolder {
		TextView treeText;
		ImageView imageView;
		IconsView iconsView;
		TextView number;
	}

	@Override
	public boolean isEnabled(int position) {

		// Header rows cannot be clicked or selected.
		return !dataList.get(position).isSplit;
	}

}
