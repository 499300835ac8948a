/*
 * Binds DictDataAccount entries to rows that show the entry's value text, its other field and up
 * to four icons. With no icons the single image shows a gray placeholder. With one icon that image
 * is loaded. With two or more icons a four-slot grid is shown instead: the first two slots are
 * loaded, and slots three and four are loaded if those icons exist or set to gray if not. The
 * ViewHolder is kept in the view's tag so the child views are looked up once per inflated row.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;

import java.util.List;

public class DictDataViewAdapter extends BaseAdapter{
	 private List<DictDataAccount> list = null;
	 private LayoutInflater mInflater;
	 private BitmapUtils imageFetcher;
	 public DictDataViewAdapter(List<DictDataAccount> list,Context context, BitmapUtils imageFetcher) {
		  this.list = list;
		  mInflater = LayoutInflater.from(context);
		  this.imageFetcher = imageFetcher;
	 }

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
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
		Log.d("", "sort getview --> "+ position);
		DictDataAccount dict=list.get(position);
		ViewHolder holder ;
		// Only a newly inflated view gets a new holder; a recycled view's tag already holds one.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.ltem_app_type, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.app_type_name.setText(dict.getDictdataValue());
		holder.app_type_num.setText(dict.other);
		// The number of icons decides the layout: 0 gives the gray placeholder, 1 a single image,
		// and 2 or more the grid. Each branch sets both visibilities because a recycled row may
		// have shown the other layout.
		if(dict.getIcons().size()==0){
			holder.app_type_pic.setVisibility(View.VISIBLE);
			holder.layoutIcons.setVisibility(View.GONE);
			holder.app_type_pic.setImageResource(R.color.common_gray);
		}else if(dict.getIcons().size()==1){
			holder.app_type_pic.setVisibility(View.VISIBLE);
			holder.layoutIcons.setVisibility(View.GONE);
			imageFetcher.loadImage((String) dict.getIcons().get(0), holder.app_type_pic);
		}else{
			holder.app_type_pic.setVisibility(View.GONE);
			holder.layoutIcons.setVisibility(View.VISIBLE);
			// Icon entries are cast to String and given to the image loader as image sources.
			imageFetcher.loadImage((String) dict.getIcons().get(0), holder.ivIcon1);
			imageFetcher.loadImage((String) dict.getIcons().get(1), holder.ivIcon2);
			if(dict.getIcons().size()>2){
				imageFetcher.loadImage((String) dict.getIcons().get(2), holder.ivIcon3);
			}else{
				// Slots without an icon are reset to gray. Otherwise a recycled row would still
				// show an image from an earlier entry, for example a 4-icon row reused for a
				// 3-icon entry.
				holder.ivIcon3.setImageResource(R.color.common_gray);
			}
			if(dict.getIcons().size()>3){
				imageFetcher.loadImage((String) dict.getIcons().get(3), holder.ivIcon4);
			}else{
				holder.ivIcon4.setImageResource(R.color.common_gray);
			}
		}
		return convertView;
	}
	 /**
	  * Caches the row's child views. layoutIcons is the grid container that is switched against
	  * app_type_pic.
	  */
	 public class ViewHolder {
	    private TextView app_type_name;
	    private TextView app_type_num;
	    private ImageView app_type_pic;
	    
	    private View layoutIcons;
	    private ImageView ivIcon1;
	    private ImageView ivIcon2;
	    private ImageView ivIcon3;
	    private ImageView ivIcon4;
	    public  ViewHolder(View convertView){
			app_type_name = (TextView)convertView.findViewById(R.id.app_type_text);
			app_type_num = (TextView)convertView.findViewById(R.id.app_type_num);
			app_type_pic = (ImageView)convertView.findViewById(R.id.app_type_pic);
			layoutIcons = convertView.findViewById(R.id.layout_icons);
			ivIcon1 = (ImageView)convertView.findViewById(R.id.iv_icon1);
			ivIcon2 = (ImageView)convertView.findViewById(R.id.iv_icon2);
			ivIcon3 = (ImageView)convertView.findViewById(R.id.iv_icon3);
			ivIcon4 = (ImageView)convertView.findViewById(R.id.iv_icon4);
		}
	 }
}
