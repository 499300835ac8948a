/*
 * Shows the relationship categories, such as classmates or teachers, that have at least one
 * contact in the local table, and opens OrgPeopleListActivity for a tapped category with its type
 * code. Labels and codes are tied together by judge, which is used both when filtering and when a
 * row is tapped. initData must run before initView because the adapter is built over orgNameList.
 * A separate text view opens the phone's dialer.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactOrgActivity extends BaseMSCActivity {
	
	private List<Contact> allContactList;
	private List<String> orgNameList;
	private static final String[] ORG_NAMES = { "我的同学", "我的同事", "我的老师", "我的辅导员",
			"我授课的学生", "我辅导的学生", "我的好友", "我的舍友" };
	private ArrayAdapter<String> argAdapter;
	
	ListView orgListView;
	
	private TextView telphoneContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_main);
		initData();
		initView();
	}

	/**
	 * Lists the label of each category that holds a contact. If the query fails, allContactList
	 * stays null, the error is only printed and the list is empty.
	 */
	private void initData() {
		orgNameList = new ArrayList<String>();
		try {
			allContactList = ContactDao.queryAllUserList();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		// Labels are tested in ORG_NAMES order, and the inner loop stops at the first contact
		// whose REF_ID equals the label's code, so each label appears at most once.
		for (String orgName : ORG_NAMES) {
			String orgType = judge(orgName);
			for (Contact contact : allContactList) {
				if (orgType.equals(contact.REF_ID)) {
					orgNameList.add(orgName);
					break;
				}
			}
		}
	}
	
	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.telphoneContact:
				// 打开拨号界面
				Intent intent = new Intent();
				// This is the standard call-button action, which opens the dialing screen without
				// placing a call.
				intent.setAction("android.intent.action.CALL_BUTTON");
				startActivity(intent);
				break;
			}
		}
	};


	public void initView() {
		telphoneContact = (TextView) this.findViewById(R.id.telphoneContact);
		
		orgListView = (ListView) findViewById(R.id.org_list);
		
		argAdapter = new ArrayAdapter<String>(ContactOrgActivity.this.getApplicationContext(), R.layout.layout_contact_list, R.id.treetext,orgNameList);
		orgListView.setAdapter(argAdapter);
		orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The row label is converted back to its code, so the extra matches the REF_ID
				// value used when filtering.
				intent.putExtra("selectOrgID", judge(orgNameList.get(position)));
				intent.setClass(ContactOrgActivity.this.getApplicationContext(),
						OrgPeopleListActivity.class);
				startActivity(intent);
			}
		});

		telphoneContact.setOnClickListener(onClickListener);
		
	}
	
	/**
	 * Maps a label to the type code matched against REF_ID, for example 我的舍友 to Roommate; a label
	 * not in the list gives an empty string.
	 */
	public String judge(String str){
		String orgType = "";
		if(str.equals("我的同学")){
			orgType = "Classmate";
		}
		if(str.equals("我的同事")){
			orgType = "Workmate";
		}
		if(str.equals("我的老师")){
			orgType = "Teacher";
		}
		if(str.equals("我的辅导员")){
			orgType = "Instructor";
		}
		if(str.equals("我授课的学生")){
			orgType = "ClassStudent";
		}
		if(str.equals("我辅导的学生")){
			orgType = "InstruStudent";
		}
		if(str.equals("我的好友")){
			orgType = "Friend";
		}
		if(str.equals("我的舍友")){
			orgType = "Roommate";
		}
		return orgType;
	}
	
}
