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
 * 引导页、轮播图的翻页适配器，同时监听翻页，点亮底部对应的圆点。
 */
public class MainPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private Context context;
	/** 页面 */
	private ArrayList<View> pages;
	/** 圆点个数 */
	private int count;
	private ViewPager viewPager;
	/** 圆点所在的布局 */
	private LinearLayout dotBar;
	private List<ImageView> dots = new ArrayList<ImageView>();
	/** 页面类型，调用方都传0(引导页、轮播图) */
	private int typeFlag;

	public MainPagerAdapter(Context context, ArrayList<View> pages, int count, ViewPager viewPager, LinearLayout dotBar) {
		this.context = context;
		this.pages = pages;
		this.count = count;
		this.viewPager = viewPager;
		this.dotBar = dotBar;
		initDots();
	}

	public void setTypeFlag(int typeFlag) {
		this.typeFlag = typeFlag;
	}

	/**
	 * 按页数生成圆点，当前页点亮
	 */
	private void initDots() {
		dotBar.removeAllViews();
		dots.clear();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			dotBar.addView(dot, params);
			dots.add(dot);
		}
		selectDot(viewPager.getCurrentItem());
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? R.drawable.filled_circle : R.drawable.page_unselected);
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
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
