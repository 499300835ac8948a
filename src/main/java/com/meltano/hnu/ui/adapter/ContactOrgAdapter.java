package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

/**
 * Like CategoryOrgAdapter, with one view type for header rows and one for contact rows.
 */
public class ContactOrgAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Contact> dataList;
	private BitmapUtils bitmapUtils;
	private LayoutInflater mInflater;
	private final int TYPE_CATEGORY_ITEM = 0;
	private final int TYPE_ITEM = 1;

	public ContactOrgAdapter(Context context, BitmapUtils bitmapUtils) {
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return dataList.get(position).isSplit ? TYPE_CATEGORY_ITEM : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Contact contact = (Contact) getItem(position);
		// The icon is set only when a row is first inflated, so a recycled row keeps the
		// icon of the contact it was built for.
		if (convertView == null) {
			if (dataList.get(position).isSplit) {
				convertView = inflater.inflate(R.layout.layout_group_title,
						null);
			} else {
				convertView = inflater.inflate(R.layout.layout_contact_list,
						null);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.head_img);
				if("群聊".equals(contact.NAME)){
					imageView.setBackgroundResource(R.drawable.group);
				}else if ("讨论组".equals(contact.NAME)){
					imageView.setBackgroundResource(R.drawable.chat);
				}else{
					imageView.setBackgroundResource(R.drawable.chat);
				}
				// The background chosen above is set but the image view is always hidden.
				imageView.setVisibility(View.GONE);
            }
		}
		if (!contact.isSplit) {
			((TextView) convertView.findViewById(R.id.number)).setText(contact.number);
		}
		// The name is rebound on every call; both layouts are expected to hold treetext.
		TextView treeText = (TextView) convertView.findViewById(R.id.treetext);
		treeText.setText(contact.NAME);
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {

		return !dataList.get(position).isSplit;
	}

}
