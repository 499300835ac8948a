package com.meltano.hnu.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TabHost;

/**
 * 同TabManager，但宿主是Fragment：子Fragment用宿主的getChildFragmentManager()管理，
 * 放进宿主布局里的containerId，以标签名作为tag。须在tabHost.setup()之前创建。
 */
public class TabManagerForWork extends TabManager {

	private final Fragment mHost;

	public TabManagerForWork(Fragment host, TabHost tabHost, int containerId) {
		super(tabHost, containerId);
		mHost = host;
	}

	@Override
	protected FragmentManager fragmentManager() {
		return mHost.getChildFragmentManager();
	}
}
