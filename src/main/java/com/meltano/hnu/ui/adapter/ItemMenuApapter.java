/*
 * Shows one page of a menu grid. The constructor copies the map's keys and values into two
 * parallel lists in insertion order. The adapter then reports count cells, and cell p shows the
 * value at startIndex + p, used as the name of a drawable resource.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.hnu.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemMenuApapter extends BaseAdapter {
	private ArrayList<String> keyList;
	private ArrayList<String> vauleList;
	private Context context;

	private int count = 0;
	private int startIndex = 0;

	public ItemMenuApapter(Context context, LinkedHashMap<String, String> menuBeans, int startIndex, int count) {
		super();
		this.count = count;
		this.startIndex = startIndex;
		this.context = context;
		keyList = new ArrayList<String>();
		vauleList = new ArrayList<String>();
		// A LinkedHashMap keeps insertion order, so keys and values stay matched by index.
		for(Map.Entry<String, String> entry : menuBeans.entrySet()) {
			keyList.add(entry.getKey());
			vauleList.add(entry.getValue());
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String getItem(int position) {
		return keyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Example: with startIndex 8, cell 2 reads value index 10; cells past the last value get
		// no view.
		if(startIndex + position < vauleList.size()) {
			String bean = vauleList.get(startIndex + position);
			view = LayoutInflater.from(context).inflate(R.layout.layout_work_grid_item, null);
			// The name is resolved at runtime as "package:drawable/value"; getIdentifier returns 0
			// when no such drawable exists.
			int imageId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + bean, null, null);
			view.findViewById(R.id.icon_manager_gridview_img).setBackgroundResource(imageId);
		}
		return view;
	}
}
