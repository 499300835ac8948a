package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * 公众号底部菜单的子菜单：每行显示菜单项的name，getItem返回该菜单项的Map。
 */
public class PopWindowAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;

	public PopWindowAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_pubic_popup_listview, null);
			// 子菜单没有图标
			convertView.findViewById(R.id.iv_menu_icon).setVisibility(View.GONE);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		tv.setText(StringUtil.Object2String(list.get(position).get("name")));
		return convertView;
	}
}
