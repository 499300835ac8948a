/*
 * Base of the task list's tabs: a subclass passes its layout resource in, and onCreateView
 * inflates it without attaching it to the container.
 */
package com.meltano.hnu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltano.hnu.ui.base.BaseMSCFragment;

/**
 * 任务列表(TaskList)的标签页：显示各自的布局，TaskList以参数"type"传入类型
 */
abstract class TaskTabFragment extends BaseMSCFragment {

	private final int layout;

	TaskTabFragment(int layout) {
		this.layout = layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layout, container, false);
	}

	/**
	 * Back presses and both task hooks get fixed answers, false and null, for every tab.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		return null;
	}
}
