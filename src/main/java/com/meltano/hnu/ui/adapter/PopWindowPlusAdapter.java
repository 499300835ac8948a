/*
 * Lists popup menu entries from a string array, with an optional icon per entry. The array length
 * sets the row count, and each row's text and icon visibility are set again on every call, so
 * recycled rows show the right state. When an icon array is given, it is read by the same position
 * as the text, so it needs at least as many entries as str.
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

public class PopWindowPlusAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] str;
	private int[] imageRIds;

	public PopWindowPlusAdapter(Context cm, String[] str) {
		mInflater = LayoutInflater.from(cm);
		this.str = str;
	}

	public PopWindowPlusAdapter(Context cm, String[] str, int[] imageRIds) {
		mInflater = LayoutInflater.from(cm);
		this.str = str;
		this.imageRIds = imageRIds;
	}

	@Override
	public int getCount() {
		return str.length;
	}

	@Override
	public Object getItem(int position) {
		return str[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(
					R.layout.item_pubic_popup_listview, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		ImageView ivMenuIcon = (ImageView) convertView
				.findViewById(R.id.iv_menu_icon);
		if (imageRIds != null) {
			ivMenuIcon.setImageResource(imageRIds[position]);
			ivMenuIcon.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the icon's space, so text-only menus have no blank gap in front.
			ivMenuIcon.setVisibility(View.GONE);
		}
		tv.setText(str[position]);
		return convertView;
	}

}
