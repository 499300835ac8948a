/*
 * Joined-tasks tab; it only hands the fragment_task_join layout to the base.
 */
package com.meltano.hnu.ui.fragment;

import com.meltano.hnu.R;

/**
 * 任务列表 - 我参与的任务(TaskList的标签页)
 */
public class Task_join extends TaskTabFragment {

	public Task_join() {
		super(R.layout.fragment_task_join);
	}
}
