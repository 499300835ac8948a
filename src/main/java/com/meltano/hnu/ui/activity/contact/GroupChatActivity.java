/*
 * Builds a three-tab group screen through TabManager. The first tab hosts GroupFragment with type
 * "0", and the other two host GroupSeacherFragment with types "1" and "2", each passed in its own
 * Bundle. The search box and the title-bar popup launch the search, create-group,
 * create-discussion and scan screens. Both the ContactChangeMessage receiver and onNewIntent find
 * the first tab's fragment by its MYGROUP tag and call getData() on it. They do nothing when no
 * fragment carries that tag.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.zzxing.CaptureActivity;
import com.meltano.hnu.ui.adapter.TabManager;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.fragment.GroupFragment;
import com.meltano.hnu.ui.fragment.GroupSeacherFragment;
import com.meltano.hnu.uitls.WindowTitleUtil;

/**
 * Hosts the tabs of group lists (mine, official, interest) and reloads "my groups" on contact
 * changes or on a new intent flagged "CHANGE".
 */
public class GroupChatActivity extends BaseMSCActivity {
	private View lin_btn;
	private TextView title;
	private Bundle bundle;
	private TabHost tabHost;
	private TabManager tabManager;
	/**
	 * These are the tab spec tags. The reload code looks up the first tab's fragment by this same
	 * MYGROUP string.
	 */
	private String MYGROUP = "MYGROUP";
	private String ORGGROUP = "ORGGROUP";
	private String HOBBYGROUP = "HOBBYGROUP";
	private Button addBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_chat);
		initView();
		
	}
	private void initView() {
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
        EditText seacherEdit = (EditText) findViewById(R.id.comm_search_edit);
		
		seacherEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupChatActivity.this,ContactSearchActivity.class);
				startActivity(intent);
			}
		});
		
		title = (TextView) findViewById(R.id.common_title_view);
		lin_btn = WindowTitleUtil.getRightLayout(this,0);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The TabManager is built around the host, and then tabHost.setup() runs before any tab is
        // added, as TabHost needs for tabs added outside a TabActivity. The null drawable removes
        // the dividers between indicators.
        tabManager = new TabManager(this, tabHost, android.R.id.tabcontent);
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(null);
        
		// All three indicators come from the same layout and differ only in their label text.
		View v1 = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) v1.findViewById(R.id.app_text_work)).setText("我的群");
		
		View v2 = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) v2.findViewById(R.id.app_text_work)).setText("行政群");
		
		View v3 = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.fragment_workapp_weight, null);
		((TextView) v3.findViewById(R.id.app_text_work)).setText("兴趣群");
		
		Bundle bundle = new Bundle();
		bundle.putString("type", "0");
		// new GroupFragment().getClass() evaluates to GroupFragment.class. The bundle here is a
		// local that hides the field of the same name.
		tabManager.addTab(tabHost.newTabSpec(MYGROUP).setIndicator(v1),
				new GroupFragment().getClass(), bundle);
		// 行政群 (GroupSeacherFragment type "1": official groups) and 兴趣群 (type "2": other groups).
		Bundle orgBundle = new Bundle();
		orgBundle.putString("type", "1");
		tabManager.addTab(tabHost.newTabSpec(ORGGROUP).setIndicator(v2), GroupSeacherFragment.class, orgBundle);
		Bundle hobbyBundle = new Bundle();
		hobbyBundle.putString("type", "2");
		tabManager.addTab(tabHost.newTabSpec(HOBBYGROUP).setIndicator(v3), GroupSeacherFragment.class, hobbyBundle);
		
		title.setText("群组");
		lin_btn.setVisibility(View.VISIBLE);
		// Made final so the anonymous click listener can pass it to the popup as the anchor view.
		final View windowTitle = this.findViewById(R.id.windowtitle);
	    lin_btn.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View arg0) {
				// This is the same three-entry menu as on the discussion-group screen: positions 0
				// and 1 set DE's add-member type before launching, and 2 opens the scanner.
				getPopupWindow(new String[] {"创建群组","创建讨论组","扫一扫进群"}, 
						new int[]{R.drawable.creategroup,R.drawable.createchat,R.drawable.scan},
						windowTitle, 
						new PopupWindowListener() {
					@Override
					public void onClick(int position, String menuTitle) {
						switch (position) {
						case 0:
							Intent intent = new Intent();
							DE.setAddMemberType("createGroup");
							intent.setClass(getApplicationContext(), CreateGroupActivity.class);
							startActivity(intent);
							break;
						case 1:
							Intent intent2 = new Intent();
							DE.setAddMemberType("createChat");
							intent2.setClass(getApplicationContext(), AddMemberContactActivity.class);
							startActivity(intent2);
							break;
						case 2:
							Intent intent3 = new Intent();
							intent3.setClass(getApplicationContext(), CaptureActivity.class);
							startActivity(intent3);
							break;
						}
					}
				});
				
	        }
	    });
	    // reload "my groups" whenever contacts change
	    IntentFilter intentFilter2 = new IntentFilter("ContactChangeMessage");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(ContactChangeBroadcastReceiver, intentFilter2);
	}
	
	private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	// findFragmentByTag returns null when no fragment has the MYGROUP tag. The check skips
        	// the reload in that case instead of throwing. The cast assumes that tag only ever
        	// holds a GroupFragment.
        	GroupFragment myGroupFragment = (GroupFragment) getSupportFragmentManager()
   				 	.findFragmentByTag(MYGROUP);
        	if (myGroupFragment != null) {
        		myGroupFragment.getData();
   			}
        }  
    };
    
    @Override  
	protected void onDestroy() {  
	  if (ContactChangeBroadcastReceiver != null) {
		  unregisterReceiver(ContactChangeBroadcastReceiver);  
      } 
	  super.onDestroy();  
	}
    @Override
	protected void onNewIntent(Intent intent) {
		// Called when an intent is delivered to this existing instance. getIntent() is not updated
		// here, so it still returns the intent that created the activity.
		String FLAG = intent.getStringExtra("FLAG");
		// The constant comes first, so a missing FLAG extra gives false instead of a
		// NullPointerException.
		if ("CHANGE".equals(FLAG)) {
			GroupFragment myGroupFragment = (GroupFragment) getSupportFragmentManager()
	   				 	.findFragmentByTag(MYGROUP);
			if (myGroupFragment != null) {
				myGroupFragment.getData();
			}
		}
	}
}
