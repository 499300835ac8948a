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
 * 群组搜索结果(searchGrp返回的grps)：群头像和群名称。getItem返回该行的Map(groupId、groupName...)。
 */
public class OrgTreeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private BitmapUtils imageFetcher;
	private List<Map<String, String>> list;

	public OrgTreeAdapter(Context context, BitmapUtils imageFetcher, List<Map<String, String>> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_contact_list, null);
			holder = new ViewHolder();
			holder.treeText = (TextView) convertView.findViewById(R.id.treetext);
			holder.headImg = (ImageView) convertView.findViewById(R.id.head_img);
			// 搜索结果只显示单个头像，不显示成员数
			convertView.findViewById(R.id.view_icons).setVisibility(View.GONE);
			convertView.findViewById(R.id.number).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.treeText.setText(StringUtil.Object2String(map.get("groupName")));
		holder.headImg.setImageResource(R.drawable.group);
		imageFetcher.loadImage(StringUtil.Object2String(map.get("headImg")), holder.headImg);
		return convertView;
	}

	class ViewHolder {
		TextView treeText;
		ImageView headImg;
	}
}
