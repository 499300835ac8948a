/*
 * Lists the group administrators passed in as a serialized Contact list under "grouplist"; tapping
 * one opens ContactDetailActivity with flag "1" and that contact's ID. initData must run before
 * initView, because the adapter takes the list that initData reads, and the title bar is set to a
 * fixed "管理员".
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.GroupMemberAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组管理员列表，根据管理员名字显示详情
 */

public class GroupManagerlistActivity extends BaseMSCActivity {

	private View returnLtn,discussRtn;
	private TextView title;
	private ListView membersListView;
	private String titleText,selectOrgID;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private Button noticeRtn;
	private List<Contact> orgContactList;
	private Map<String,String> keyWord = new HashMap<String,String>();
	private GroupMemberAdapter contractAdapter;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_members_list);
        initData();
        initView();
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces the stored intent; the list and title stay as read in onCreate.
		setIntent(intent);
	}
	private void initData() {
		addKeyWord();
		Intent intent = this.getIntent();
		// An unchecked cast of the serialized extra; getSerializableExtra returns null when
		// "grouplist" is absent.
		orgContactList = (List<Contact>)intent.getSerializableExtra("grouplist");
        // Type "1" takes the title from the "groupName" extra; any other type looks selectOrgID up
        // in keyWord.
        if ("1".equals(intent.getStringExtra("type"))) {
        	titleText = intent.getStringExtra("groupName");
		}
		else{
	        titleText = keyWord.get(selectOrgID);
		}
	}
	private void initView() {
    	returnLtn = WindowTitleUtil.getLeftBackLayout(this);
    	discussRtn = WindowTitleUtil.getRightLayout(this, R.drawable.img_discuss_rtn);
        title = (TextView)findViewById(R.id.common_title_view);
        title.setText("管理员");
        returnLtn.setVisibility(View.VISIBLE);
        membersListView = (ListView)findViewById(R.id.listview_contacts_slideMenu_above);
        // bitmapUtils is inherited from the base activity and supplies the image loader the
        // adapter uses.
        contractAdapter = new GroupMemberAdapter(getApplicationContext(),bitmapUtils.getInstance(getApplicationContext()));
        contractAdapter.setDataList(orgContactList);
        membersListView.setAdapter(contractAdapter);
        //监听器
        returnLtn.setOnClickListener(onClickListener);
        membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1,
					int position, long arg3) {
					Contact cUser = (Contact) adapterView.getItemAtPosition(position);
					Intent intentMess = new Intent();
					intentMess.putExtra("flag", "1");
					intentMess.putExtra("id", cUser.ID);
					intentMess.setClass(GroupManagerlistActivity.this,ContactDetailActivity.class);
					startActivity(intentMess);
			}
        	
        });
	}
    private View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.common_top_left_layout:
				finish();
				break;
			default:
				break;
			}
		}
    };
    /**
     * Maps contact category codes to their display labels for the keyWord lookup in initData.
     */
    private void addKeyWord(){
	    keyWord.put("Classmate","我的同学");
	    keyWord.put("Workmate","我的同事");
	    keyWord.put("Teacher","我的老师");
	    keyWord.put("Instructor","我的辅导员");
	    keyWord.put("ClassStudent","我授科的学生");
	    keyWord.put("InstruStudent","我辅导的学生");
	    keyWord.put("Friend","我的好友");
	    keyWord.put("Roommate","我的舍友");
    }
}
