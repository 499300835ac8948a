/*
 * Page adapter for the guide and banner pagers. The constructor passes the pages and the dot bar
 * to MyPagerAdapter and then calls initBottomBar to build the dots.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 引导页、轮播图的翻页适配器：每页一个圆点（调用方给出的页数即页面个数），翻页时点亮对应的圆点。
 */
public class MainPagerAdapter extends MyPagerAdapter {

	/** 页面类型，调用方都传0(引导页、轮播图) */
	private int typeFlag;

	public MainPagerAdapter(Context context, ArrayList<View> pages, int count, ViewPager viewPager, LinearLayout dotBar) {
		super(context, pages, dotBar);
		initBottomBar();
	}

	public void setTypeFlag(int typeFlag) {
		this.typeFlag = typeFlag;
	}
}
