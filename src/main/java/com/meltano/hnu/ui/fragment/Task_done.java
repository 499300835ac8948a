/*
 * Finished-tasks tab; it only hands the fragment_task_done layout to the base.
 */
package com.meltano.hnu.ui.fragment;

import com.meltano.hnu.R;

/**
 * 任务列表 - 已完成的任务(TaskList的标签页)
 */
public class Task_done extends TaskTabFragment {

	public Task_done() {
		super(R.layout.fragment_task_done);
	}
}
