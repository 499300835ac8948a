/*
 * Hosts four task tabs in a TabHost managed by TabManagerForWork, all in onCreateView rather than
 * in the two task-loading hooks, which do nothing here. Each tab gets one inflated indicator view
 * with its label and its own argument Bundle carrying a "type" value from "0" to "3", paired with
 * a task fragment class.
 */
package com.meltano.hnu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.TabManagerForWork;
import com.meltano.hnu.ui.base.BaseMSCFragment;

public class TaskList extends BaseMSCFragment {

	private TabHost tabHost;
	private TabManagerForWork tabManager;
	private Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fragment_tasklist, null);
		tabHost = (TabHost) convertView.findViewById(android.R.id.tabhost);
		tabManager = new TabManagerForWork(this, tabHost, R.id.tasklistcontent);
		// setup() is called before any tab is added, because a TabHost taken from a layout needs
		// it before addTab.
		tabHost.setup();
		View one = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView)one.findViewById(R.id.app_text_work)).setText("我参与的");
		View two = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) two.findViewById(R.id.app_text_work)).setText("我发起的");
		View three = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) three.findViewById(R.id.app_text_work)).setText("进行中");
		View four = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) four.findViewById(R.id.app_text_work)).setText("已完成");

		
		
		// 建立四个标签页
		bundle=new Bundle();
		// A new Bundle is made for each tab, so every tab holds its own arguments object with its
		// own type value.
		bundle.putString("type", "0");
		// Each task fragment is created only to get its Class; the manager receives the class and
		// the bundle.
		tabManager.addTab(tabHost.newTabSpec("zero").setIndicator(one),
				new Task_join().getClass(),bundle);
		bundle=new Bundle();
		bundle.putString("type", "1");
		tabManager.addTab(tabHost.newTabSpec("first").setIndicator(two),
				new Task_my_suggest().getClass(), bundle);
		bundle=new Bundle();
		bundle.putString("type", "2");
		tabManager.addTab(tabHost.newTabSpec("second").setIndicator(three),
				new Task_processing().getClass(), bundle);
		bundle=new Bundle();
		bundle.putString("type", "3");
		tabManager.addTab(tabHost.newTabSpec("third").setIndicator(four),
				new Task_done().getClass(),bundle);

		return convertView;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Both hooks return null and load nothing, because all of the view setup happens in
	 * onCreateView.
	 */
	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		return null;
	}

}
