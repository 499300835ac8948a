/*
 * Puts tabs into a TabHost where every tab's content is an empty view, and records each tab's tag
 * and Bundle arguments in a map keyed by tag. addTab wires a tab spec to the shared content
 * factory before adding it to the host. clear empties the host and drops the factory, the map and
 * the context, so addTab cannot be used after clear.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class PopupTabAdapter 
{
	private HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	private DummyTabFactory factory;
	private Context mActivity;
	private TabHost mTabHost;
	
	public PopupTabAdapter(Context activity, TabHost tabHost) {
		this.mActivity = activity;
		mTabHost = tabHost;
		factory = new DummyTabFactory(mActivity);
	}

	/**
	 * A second tab with the same tag replaces the earlier TabInfo in the map, while the host still
	 * gets both tabs.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Bundle args) {
		tabSpec.setContent(factory);
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, args);
		mTabs.put(tag, info);
		mTabHost.addTab(tabSpec);
	}
	
	public void clear(){
		factory = null;
		if (null != mTabHost) {
			mTabHost.clearAllTabs();
		}
		mTabs = null;
		if (null != mActivity)
		mActivity = null;
	}

	class TabInfo {
		public String tag;
		public Bundle args;

		TabInfo(String _tag, Bundle _args) {
			tag = _tag;
			args = _args;
		}
	}

	class DummyTabFactory implements TabHost.TabContentFactory {

		private Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}
}
