/*
 * Lists the members of one contact category or group, chosen by the intent extras "selectOrgID",
 * "title", "type" and "groupName". onCreate runs initData, which reads the extras, queries the
 * contacts and picks a title. It then runs initView, which binds the list, the search field, the
 * back button and the alphabet side bar. Tapping a row opens MainActivity for the user's own entry
 * and a p2p message screen for anyone else. initIndexBar adds a floating letter TextView to the
 * WindowManager, and onDestroy removes it.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.ContactsAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.SideBar;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织人员列表
 */
public class OrgPeopleListActivity extends BaseMSCActivity {
	private Button noticeRtn;
	private View discussRtn;
	private View returnLtn;
	private TextView title;
	/**
	 * 翻页指示的view
	 */
	private TextView mDialogText;
	/**
	 * WindowManager
	 */
	private WindowManager mWindowManager;
	private SideBar indexBar;
	private ListView orgPeopleListView;
	private List<Contact> orgContactList;
	private ContactsAdapter contractAdapter;
	private String selectOrgID;
	private String titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_org_people);
		// initData has to come first, because initView hands orgContactList to the adapter and
		// initData is what fills it.
		initData();
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}


	private void initData() {
		// keyWord has to be filled before the title lookup further down reads it.
		addKeyWord();
		Intent intent = getIntent();
		selectOrgID = intent.getStringExtra("selectOrgID");
		String titlename= intent.getStringExtra("title");
		title = (TextView) findViewById(R.id.common_title_view);
		title.setText(titlename);
		try {
			// selectOrgID is used as the contact type key. On SQLException orgContactList stays
			// null.
			orgContactList = ContactDao.queryContactsByType(selectOrgID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A "type" of "1" takes the title from "groupName". Otherwise the id is mapped through
		// keyWord, so "Teacher" gives "我的老师", and an unknown id gives null.
		if("1".equals(intent.getStringExtra("type"))){
			titleText = intent.getStringExtra("groupName");
		}else{
			titleText = keyWord.get(selectOrgID);
		}
		// 调用方不传"title"时显示上面算出的标题
		title.setText(titlename == null ? titleText : titlename);
	
	}

	private void initView() {
		EditText seacherEdit= (EditText) findViewById(R.id.comm_search_edit);
		// Tapping the search field does not filter this list. It opens ContactSearchActivity
		// instead.
		seacherEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(OrgPeopleListActivity.this,ContactSearchActivity.class);
				startActivity(intent);
			}
		});
		returnLtn = WindowTitleUtil.getLeftBackLayout(this);
		returnLtn.setVisibility(View.VISIBLE);
		orgPeopleListView = (ListView) findViewById(R.id.listview_contacts_slideMenu_above);
		contractAdapter = new ContactsAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
		contractAdapter.setDataList(orgContactList);
		orgPeopleListView.setAdapter(contractAdapter);
		// onClickListener switches on the view id. finish() runs only if the back layout's id is
		// R.id.common_top_left_layout.
		returnLtn.setOnClickListener(onClickListener);
		initIndexBar();
		
		orgPeopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is read through contractAdapter.getList(), the list the adapter
				// displays, so the position indexes the same data.
				Contact cUser = contractAdapter.getList().get(position);
				
				// A row whose ID equals DE.getUserId() opens MainActivity with "personal" set to
				// "info", not a chat.
				if(cUser.ID.equals(DE.getUserId())){
					//属于自己
					Intent i= new Intent(OrgPeopleListActivity.this,MainActivity.class);
					i.putExtra("personal", "info");
					startActivity(i);
				}else{		
					Intent intentMess= new Intent();
					// These extras open a p2p session: "record_DB_ID" carries the contact's PK_ID
					// and "recordID" carries its ID.
					intentMess.putExtra("sessionType", "p2p");
					intentMess.putExtra("messtype", "2");
					intentMess.putExtra("record_DB_ID", cUser.PK_ID);
					intentMess.putExtra("recordID", cUser.ID);
					intentMess.setClass(OrgPeopleListActivity.this, MessageDetailViewActivity.class);
					startActivity(intentMess);
				}
				
				}
		});

	}

	private void initIndexBar() {
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setVisibility(View.VISIBLE);
		// The side bar is given the list and the adapter's set of included initials, so it can
		// scroll the list by letter.
		indexBar.setListView(orgPeopleListView, contractAdapter.getIncludeAlaphSet());
		mDialogText = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.fragment_main_contact_index_view, null);
		// The letter view starts hidden and is handed to the side bar through setTextView below.
		mDialogText.setVisibility(View.INVISIBLE);
		// The overlay wraps its content and is translucent. FLAG_NOT_FOCUSABLE and
		// FLAG_NOT_TOUCHABLE let key and touch input reach the activity beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, 
		ViewGroup.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_APPLICATION, 
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		PixelFormat.TRANSLUCENT); 
		// The view is attached straight to the WindowManager, outside the activity layout, so
		// onDestroy has to remove it.
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		indexBar.invalidate();
	}
	
	/**
	 * keyWord maps a type key such as "Friend" to the Chinese title shown when no "title" extra is
	 * given.
	 */
	private Map<String,String> keyWord= new HashMap<String, String>(); 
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
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

	@Override
	protected void onDestroy() {
		// Both fields are set only in initIndexBar, so removal is skipped if that method never
		// ran.
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		super.onDestroy();
	}
}
