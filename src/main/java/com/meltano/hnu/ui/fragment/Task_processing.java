/*
 * In-progress tasks tab; it only hands fragment_task_processing to the base.
 */
package com.meltano.hnu.ui.fragment;

import com.meltano.hnu.R;

/**
 * 任务列表 - 进行中的任务(TaskList的标签页)
 */
public class Task_processing extends TaskTabFragment {

	public Task_processing() {
		super(R.layout.fragment_task_processing);
	}
}
