/*
 * Shows friend entries given as maps with the keys "headImg", "type", "dept", "userName" and
 * "profName". getView loads the head image, then builds the two text lines depending on whether
 * "type" is "T" or anything else. A missing or null value gives empty text rather than the string
 * "null". The ViewHolder is kept in the view's tag and reused on recycled rows.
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

import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter{
	 private LayoutInflater mInflater;
	 private List<Map<String, Object>> list = null;
	 private BitmapUtils imageFetcher;
	 
	 public FriendAdapter(Context context, BitmapUtils imageFetcher) {
		  mInflater = LayoutInflater.from(context);
		  this.imageFetcher = imageFetcher;
	 }
	 
	 /**
	  * The list is stored as given; getCount returns 0 until it is set.
	  */
	 public void setDatalist(List<Map<String, Object>> list){
		 this.list = list;
	 }

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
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
			convertView = mInflater.inflate(R.layout.item_fragment_friend, null);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder(convertView);
		}
        
		imageFetcher.loadImage(StringUtil.Object2String(list.get(position).get("headImg")), holder.imgview_friend);
		// The "type" value must be present because equals is called on it. "T" gives the staff
		// layout; every other value gives the student layout.
		if (list.get(position).get("type").equals("T")) {
			holder.friendSchoolProfessional.setText(list.get(position).get("dept") == null ? "" : list.get(position).get("dept").toString());
			// When userName is null the whole line is empty and the staff suffix is left out too;
			// otherwise the name is followed by "(教职工)".
			holder.friend_username.setText(list.get(position).get("userName") == null ? "" : list.get(position).get("userName").toString() + "(教职工)");
		} else {
			String str;
			if (list.get(position).get("profName") == null) {
				str = "";
			} else {
				str = list.get(position).get("profName").toString();
			}
			// The ternary covers the whole concatenation. A null dept gives empty text; dept "CS"
			// with no profName gives "CS/".
			holder.friendSchoolProfessional.setText(list.get(position).get("dept") == null ? "" : list.get(position).get("dept").toString() + "/" + str);
			holder.friend_username.setText(list.get(position).get("userName") == null ? "" : list.get(position).get("userName").toString() + "(学生)");
		}
		
		convertView.setTag(holder);
		
		return convertView;
	}
	 public class ViewHolder {
		 
		    private TextView friend_username;
			private ImageView imgview_friend;
			private TextView friendSchoolProfessional;
		    
	 public  ViewHolder(View convertView){
		   
            friend_username = (TextView)convertView.findViewById(R.id.friend_username);
            imgview_friend= (ImageView)convertView.findViewById(R.id.imgview_friend_item);
            friendSchoolProfessional = (TextView)convertView.findViewById(R.id.friend_school_professional);
		 }
	 }
}
