package com.meltano.hnu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.base.BaseMSCFragment;

/**
 * 任务列表 - 我发起的任务(TaskList的标签页)
 */
public class Task_my_suggest extends BaseMSCFragment {

	/** TaskList传入的类型 */
	private String type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			type = getArguments().getString("type");
		}
		return inflater.inflate(R.layout.fragment_task_mysuggest, container, false);
	}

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
