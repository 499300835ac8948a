/*
 * Supplies the cells for a row or grid of chosen contacts. getView inflates item_bottom_member
 * only when no recycled view is given, caches its image and name views in a ViewHolder tag, and
 * fills them from the Contact at that position. The list is kept by reference, so count and items
 * follow the caller's collection. Contacts flagged isSplit are drawn as the add icon with no name.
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
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

/**
 * 已选成员：添加成员界面底部的横向列表，以及建群、群资料里的成员格子。
 * 列表直接引用调用方的集合(如DE.getAddedMembers())，调用方增删后notifyDataSetChanged即可；
 * isSplit为true的项是末尾的“添加”按钮。
 */
public class AddMemberBottomAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Contact> list;
	private BitmapUtils imageFetcher;

	public AddMemberBottomAdapter(Context context, BitmapUtils imageFetcher, List<Contact> list) {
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
		// The position serves as the id, so an id refers to a different contact once the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact bean = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout_* attributes of the item's root view are not applied.
			convertView = inflater.inflate(R.layout.item_bottom_member, null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_bottom_headimg);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (bean.isSplit) {
			// 添加按钮
			holder.ivHeadImg.setImageResource(R.drawable.add);
			// The name is cleared so a recycled view does not keep the previous contact's name.
			holder.tvName.setText("");
		} else {
			// 先放默认头像，复用的行不会留着上一项的图片
			holder.ivHeadImg.setImageResource(R.drawable.default_user_headimage);
			imageFetcher.loadImage(bean.HEAD_IMG, holder.ivHeadImg);
			holder.tvName.setText(bean.NAME);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView ivHeadImg;
		TextView tvName;
	}
}
