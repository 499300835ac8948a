/*
 * Feeds a horizontal list with the apps of one category. Each item shows the PublicAccount's head
 * image, loaded through BitmapUtils, and its appName. Views are recycled through a ViewHolder kept
 * in the view's tag, and a null list counts as empty.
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
import com.meltano.hnu.uitls.ormLite.PublicAccount;

import java.util.List;

/**
 * 应用分类行里横向排列的该类应用：图标和名称。
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private Context context;
	private List<PublicAccount> list;
	private BitmapUtils imageFetcher;

	public HorizontalListViewAdapter(List<PublicAccount> list, Context context, BitmapUtils imageFetcher) {
		this.list = list;
		this.context = context;
		this.imageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		// 推荐应用查询失败时列表为null
		return list == null ? 0 : list.size();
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
		PublicAccount bean = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// A new item is inflated only when there is no recycled view to reuse; the found child
			// views are then cached in the holder.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_horizontail_recommend_app, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.recmmond_img);
			holder.name = (TextView) convertView.findViewById(R.id.recmmond_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder goes in first, so a recycled item shows empty_photo rather than the
		// previous app's icon while the new one loads.
		holder.img.setImageResource(R.drawable.empty_photo);
		imageFetcher.loadImage(StringUtil.Object2String(bean.headImg), holder.img);
		holder.name.setText(bean.appName);
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView name;
	}
}
