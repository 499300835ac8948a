/*
 * ViewPager that shows a list of PublicAccount items eight per page. setApps first cuts the list
 * with splitApps, then inflates one GridView page per slice, each with its own adapter and the
 * shared click listeners. It hands the pages and the bottomIndex layout to MyPagerAdapter, which
 * also listens for page changes.
 */
package com.meltano.hnu.ui.extend;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.AppGridViewAdapter;
import com.meltano.hnu.ui.adapter.MyPagerAdapter;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.PublicAccount;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ViewPager {
	/**
	 * splits holds subList views of apps, so the slices depend on that list staying unchanged.
	 */
	private List<PublicAccount> apps;
	private List<List<PublicAccount>> splits;

	public GridViewPager(Context context) {
		super(context);
	}
	
	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setApps(List<PublicAccount> apps,LinearLayout bottomIndex,AdapterView.OnItemClickListener onItemClickListener,AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.apps = apps;
		splitApps();
		List<View> viewList = new ArrayList<View>();
		for(int i=0;i<splits.size();i++){
			View inflateView = inflate(getContext(), R.layout.layout_app_grid_view,null);
			GridView gridView = (GridView) inflateView.findViewById(R.id.gv_apps);
			AppGridViewAdapter adapter = new AppGridViewAdapter(getContext(), splits.get(i),BitmapUtils.getInstance(getContext()));
			gridView.setAdapter(adapter);
			viewList.add(inflateView);
			gridView.setOnItemClickListener(onItemClickListener);
			gridView.setOnItemLongClickListener(onItemLongClickListener);
		}
		MyPagerAdapter adapter = new MyPagerAdapter(getContext(),viewList,bottomIndex);
		// The adapter is also the page-change listener, and initBottomBar is called only after
		// page 0 is selected.
		setAdapter(adapter);
		setOnPageChangeListener(adapter);
		setCurrentItem(0);
		adapter.initBottomBar();
	}
	
	public void splitApps(){

		int size = apps.size();
		// pageNum is the index of the last page, not the count. 20 items give 2 (slices 0–8, 8–16,
		// 16–20). 16 items give 1 after the decrement. 0 items give -1, so no page is built and
		// the pager is empty.
		int pageNum = size/8;	// 页数
		if(size%8 == 0) {
			pageNum--;
		}
		splits = new ArrayList<List<PublicAccount>>();
		for(int i=0; i<=pageNum; i++){
			List<PublicAccount> tmp = new ArrayList<PublicAccount>();
			int endPos = (i+1)*8;//结束位置
			// Clamps the last slice to the end of the list.
			if(endPos>=size){
				endPos = size;
			}
			// The empty list made above is replaced; each slice is a subList view, not a copy.
			tmp = apps.subList(i*8, endPos);

			splits.add(tmp);
		}
	}

}
