/*
 * Shows schedule entries from maps of string keys, with the name on one line and a start-end range
 * on the other. The range format depends on isWholeDay: whole-day entries show dates, and others
 * show hour and minute. formatTime reads both from fixed character offsets of the stored time
 * strings.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.hnu.R;

import java.util.List;
import java.util.Map;

public class CalendarListAdapter extends BaseAdapter {
	private List<Map<String, Object>> list;
	private Context con;

	public CalendarListAdapter(List<Map<String, Object>> list, Context con) {
		this.list = list;
		this.con = con;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Viewholder vh;
		if (convertView == null) {
			vh = new Viewholder();

			// The holder is stored as the tag so recycled rows skip findViewById.
			convertView = View.inflate(con, R.layout.item_calenadar_list, null);
			vh.tv1 = (TextView) convertView.findViewById(R.id.calendar_title);

			vh.tv2 = (TextView) convertView.findViewById(R.id.calendar_time);
			convertView.setTag(vh);
		} else {
			vh = (Viewholder) convertView.getTag();
		}

		vh.tv1.setText((String) list.get(position).get("scheduleName"));

		// The value must equal the string "1" for the whole-day date format; anything else uses
		// the clock format.
		if (list.get(position).get("isWholeDay").equals("1")) {
			String s1 = formatTime(list.get(position).get("startTime")
					.toString(), true);
			String s2 = formatTime(list.get(position).get("endTime").toString(),
					true);
			vh.tv2.setText(s1 + "-" + s2);
		} else {
			String s1 = formatTime(list.get(position).get("startTime")
					.toString(), false);
			String s2 = formatTime(list.get(position).get("endTime").toString(),
					false);
			vh.tv2.setText(s1 + "-" + s2);
		}

		return convertView;
	}

	class Viewholder {
		public TextView tv1;
		public TextView tv2;

	}

	/**
	 * Slices a digit string by position. Whole-day needs at least 8 characters and gives
	 * yyyy年MM月dd日 from characters 0-8. Otherwise characters 8-12 give hour and minute, so a
	 * 12-digit string ending 0930 gives "09:30分". Shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public String formatTime(String str, boolean iswholeday) {
		String time;
		if (iswholeday) {
			time = str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
					+ str.substring(6, 8) + "日";
		} else {
			time = str.substring(8, 10) + ":" + str.substring(10, 12) + "分";
		}
		return time;
	}



}
