/*
 * PopupWindow that lists strings in a ListView, sized to 40% of the activity's display width,
 * focusable and outside-touchable. The constructor inflates the layout, installs the caller's item
 * listener and a PopupwindowAdapter fed with the list; setCount later passes a count to the
 * adapter and refreshes it.
 */
package com.meltano.hnu.ui.extend;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.PopupwindowAdapter;

import java.util.List;

public class MyPopupWindow extends PopupWindow{
	private LayoutInflater inflate;
	private ListView lv;
	private List<String> list;
	private PopupwindowAdapter adapter;
	public MyPopupWindow(Activity context,List<String> list,AdapterView.OnItemClickListener oicl) {
		this.list = list;
		inflate = LayoutInflater.from(context);
		View view = inflate.inflate(R.layout.popupwindow_listview, null);
		this.setContentView(view);
		
		lv = (ListView) view.findViewById(R.id.popupwindow_lv);
		lv.setOnItemClickListener(oicl);
		adapter = new PopupwindowAdapter(context);
		set_lv_adapter();
		
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// For example, a 1080 px wide display gives a 432 px window.
		this.setWidth((int) (w*0.4));
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(R.style.popup_animation);
		this.update();
		if(this.isShowing()){
			this.dismiss();
		}
		
		
	}
	/**
	 * The list itself is unchanged; only the adapter's count is updated before it redraws.
	 */
	public void setCount(int count){
		adapter.setCount(count);
		adapter.notifyDataSetChanged();
	}
	
	private void set_lv_adapter(){
		adapter.setlist(list);
		lv.setAdapter(adapter);
	}
}
