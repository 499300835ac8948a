package com.meltano.hnu.ui.fragment;

import com.meltano.hnu.R;

/**
 * 任务列表 - 我发起的任务(TaskList的标签页)
 */
public class Task_my_suggest extends TaskTabFragment {

	public Task_my_suggest() {
		// The tab shows only fragment_task_mysuggest.
		super(R.layout.fragment_task_mysuggest);
	}
}
