/*
 * Lists Group objects with a head image, a name and a tick. getView reuses views through a
 * ViewHolder and takes the tick from group.isChoosed(), so moving the mount means updating the
 * Group flags and calling notifyDataSetChanged.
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
import com.meltano.hnu.entity.Group;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

import java.util.List;

/**
 * 挂载群：可挂载的行政群列表，当前挂载的群打勾。
 */
public class MountGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private BitmapUtils imageFetcher;
	private List<Group> list;

	public MountGroupAdapter(Context context, BitmapUtils imageFetcher, List<Group> list) {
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
		Group group = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_mount_group, null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_group_head_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.ivChoosed = (ImageView) convertView.findViewById(R.id.iv_choosed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The default group icon goes in first, so a recycled row does not show the previous
		// group's picture until loadImage finishes.
		holder.ivHeadImg.setImageResource(R.drawable.group);
		imageFetcher.loadImage(group.getHeadImg(), holder.ivHeadImg);
		holder.tvName.setText(group.getGroupName());
		// INVISIBLE rather than GONE keeps the tick's space, so rows keep the same layout whether
		// or not they are ticked.
		holder.ivChoosed.setVisibility(group.isChoosed() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		ImageView ivHeadImg;
		TextView tvName;
		ImageView ivChoosed;
	}
}
