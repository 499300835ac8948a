/*
 * Shows the task center screen with a title, a back control that finishes the activity, and a tab
 * host whose tabs are handled by a TabManager tied to the task content container. The title bar is
 * set up first, then the tab host, then one tab is added. That tab uses an inflated label view as
 * its indicator, with the TaskList class and a bundle whose "type" is "0".
 */
package com.meltano.hnu.ui.activity.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.TabManager;
import com.meltano.hnu.ui.base.BaseFragmentActivity;
import com.meltano.hnu.ui.fragment.TaskList;
import com.meltano.hnu.uitls.WindowTitleUtil;

public class MyTask extends BaseFragmentActivity{

	private View right_info_btn;
    private Bundle bundle;
    private TabHost tabHost;
    private TabManager tabManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_task_center);
         // Runs after setContentView because it looks up the title views in that layout.
         initview();
         tabHost =(TabHost)findViewById(android.R.id.tabhost);
         tabManager = new TabManager(this, tabHost, R.id.taskcontent);
        tabHost.setup();
        
        View spec1 = LayoutInflater.from(this).inflate(R.layout.fragment_workapp_weight, null);
        ((TextView)spec1.findViewById(R.id.app_text_work)).setText("列表");
        View spec2 = LayoutInflater.from(this).inflate(R.layout.fragment_workapp_weight, null);
        ((TextView)spec2.findViewById(R.id.app_text_work)).setText("日历");
        bundle = new Bundle();
        bundle.putString("type","0");
     	// Adds the only tab, with spec1 as its indicator, and passes the TaskList class and the
     	// bundle holding type "0" to the tab manager.
     	tabManager.addTab(
                tabHost.newTabSpec("zero").setIndicator(spec1),
                new TaskList().getClass(),bundle);
         bundle = new Bundle();
         bundle.putString("type","1");

	}
	private View returnButton;

	private void initview() {

		TextView t = (TextView) findViewById(R.id.common_title_view);
		t.setText("任务中心");
		right_info_btn = WindowTitleUtil.getRightLayout(this, 0);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		// The back control only finishes this activity, which returns to the previous screen.
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyTask.this.finish();
			}
		});

	}

	

}
