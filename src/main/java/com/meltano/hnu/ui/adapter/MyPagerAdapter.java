package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltano.hnu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用格子分页(GridViewPager)的适配器，翻页时点亮底部对应的圆点。
 */
public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private Context context;
	private List<View> views;
	/** 圆点所在的布局 */
	private LinearLayout bottomBar;
	private List<ImageView> dots = new ArrayList<ImageView>();

	public MyPagerAdapter(Context context, List<View> views, LinearLayout bottomBar) {
		this.context = context;
		this.views = views;
		this.bottomBar = bottomBar;
	}

	/**
	 * 每页一个圆点，第一页点亮
	 */
	public void initBottomBar() {
		bottomBar.removeAllViews();
		dots.clear();
		for (int i = 0; i < views.size(); i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			bottomBar.addView(dot, params);
			dots.add(dot);
		}
		selectDot(0);
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? R.drawable.filled_circle : R.drawable.page_unselected);
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = views.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onPageSelected(int position) {
		selectDot(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
