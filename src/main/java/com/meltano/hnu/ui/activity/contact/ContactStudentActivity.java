/*
 * Lists students of one grade from the local contact database and lets the user narrow the list by
 * grade, then profession, then class. initData picks the starting grade and loads the first list,
 * and initView wires the views. Each filter tap opens ContactSelectActivity with request code
 * 1001. Its reply comes back in onActivityResult, which re-runs ContactDao.searchStudent with the
 * three filter fields and refreshes the adapter. Tapping a student opens a one-to-one message
 * screen, and the top-right menu can pass the whole current list to AddMemberContactActivity
 * through the shared DE added-members list.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.StudentAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

/**
 * 学生
 */
public class ContactStudentActivity extends BaseMSCActivity {

	private ListView listView;
	private View discussRtn;
	private StudentAdapter adapter;
	private TextView title;
	private TextView profession;
	private TextView clickClass;
	private TextView expand_text;
	/**
	 * Rows now shown by the adapter. Each filter change replaces this list rather than changing
	 * it, and it stays null if the first database query throws.
	 */
	private List<Contact> dataList;
	/**
	 * profName and className use "" to mean no filter, and a "全部" choice is mapped to "" before
	 * any query.
	 */
	private String profName = "";
	private String className = "";
	private String expand_show;
	private String gradeName = "";
	private String selectOrgID;
	private List<String> gradesName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_student);
		initData();
		initView();
	}

	private void initData() {
		selectOrgID = getIntent().getStringExtra("selectOrgID");
		try {
			gradesName = ContactDao.getListByKey("NJ");
			// The grade is taken as the largest "NJ" key, as stored, for every later query; only
			// the labels pass it through StringUtil.remove. If the lookup throws SQLException,
			// gradeName stays "" and dataList stays null.
			gradeName = gradesName.isEmpty() ? "" : getMax(gradesName);
			dataList = ContactDao.searchStudent("InstruStudent", "", "", gradeName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		expand_show = "我的学生" + ">" + StringUtil.remove(gradeName) + "级";
	}

	private void initView() {

		View windowTitle = findViewById(R.id.windowtitle);
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setVisibility(View.VISIBLE);
		commonLeftReturnView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		EditText seacherEdit = (EditText) findViewById(R.id.comm_search_edit);
		seacherEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ContactStudentActivity.this, ContactSearchActivity.class);
				startActivity(intent);
			}
		});

		// The adapter opens the dialer and SMS app itself, which needs an activity context.
		adapter = new StudentAdapter(this, BitmapUtils.getInstance(getApplicationContext()));
		// Gets the list from initData, which may be null; every later filter result replaces it.
		adapter.setDataList(dataList);
		profession = (TextView) findViewById(R.id.click_contact_profession);
		clickClass = (TextView) findViewById(R.id.click_contact_class);
		expand_text = (TextView) findViewById(R.id.expand_text);
		title = (TextView) findViewById(R.id.common_title_view);
		listView = (ListView) findViewById(R.id.student_listView);
		discussRtn = WindowTitleUtil.getRightLayout(this, 0);
		listView.setAdapter(adapter);
		title.setText(StringUtil.remove(gradeName) + "级");
		expand_text.setText(expand_show);

		title.setOnClickListener(onClickListener);
		profession.setOnClickListener(onClickListener);
		clickClass.setOnClickListener(onClickListener);
		listView.setOnItemClickListener(onItemClickListener);

		discussRtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Menu position 0 creates a discussion group from exactly the students now listed,
				// and position 1 opens contact search.
				getPopupWindow(new String[] { "快速创建讨论组", "搜索用户" }, new int[] { R.drawable.createchat,
						R.drawable.search_app }, windowTitle, new PopupWindowListener() {

					@Override
					public void onClick(int position, String menuTitle) {
						switch (position) {
						case 0: {
							// Counts the filtered list, not the whole grade: 0 rows shows a toast,
							// 201 or more shows a toast with the count, and 1 to 200 proceeds.
							if (dataList.size() == 0) {
								showToast("当前没有成员，不能创建讨论组！");
							} else if (dataList.size() > 200) {
								showToast("讨论组人数不能超过200，无法创建！当前成员数为" + dataList.size() + "。");
							} else {
								Intent intent = new Intent();
								// Appends the listed students to the shared added-members list,
								// which CreateGroupActivity also reads, and sets the add-member
								// mode to "createChat".
								DE.getAddedMembers().addAll(dataList);
								DE.setAddMemberType("createChat");
								intent.setClass(getApplicationContext(), AddMemberContactActivity.class);
								startActivity(intent);
							}
							break;
						}
						case 1:
							Intent intent = new Intent();
							intent.setClass(ContactStudentActivity.this, ContactSearchActivity.class);
							startActivity(intent);
							break;
						}
					}
				});

			}
		});

	}

	/**
	 * Returns the largest entry by String.compareTo, which compares by character code, not by
	 * numeric value. With ["2019","2021","2020"] Max starts at "0" and ends at "2021", but a
	 * shorter "999" would beat "2021" because '9' > '2'. A single entry is returned as is without
	 * comparison, and if every entry sorts at or before "0" the result is "0". The list must not
	 * be empty, which initData checks first.
	 */
	private String getMax(List<String> list) {

		String Max = "0";
		if (list.size() > 1) {
			for (String compare : list) {
				int comparison = compare.compareTo(Max); // 大于0表示compare排在Max之后
				if (comparison > 0)
					Max = compare;
			}
		} else {
			Max = list.get(0);
		}
		return Max;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = data == null ? null : data.getExtras();
		// Handles only picker replies (request 1001) that carry extras, and skips a null Intent.
		// The result code tells which filter answered: 1 for profession, 2 for class and 0 for
		// grade.
		if (requestCode == 1001 && bundle != null) {
			// 专业
			if (resultCode == 1) {
				profName = bundle.getString("selectName");
				profName = "全部".equals(profName) ? "" : profName;
				profession.setText(profName.length() == 0 ? "专业" : profName);
				// A new profession clears the class, because the class picker is queried with
				// profName.
				className = "";
				clickClass.setText("班级");
				// Example: picking profession "X" under grade G queries ("InstruStudent", "X", "",
				// G).
				dataList = ContactDao.searchStudent("InstruStudent", profName, className, gradeName);
				adapter.setDataList(dataList);
				adapter.notifyDataSetChanged();
			}
			// 班级
			if (resultCode == 2) {
				className = bundle.getString("selectName");
				className = "全部".equals(className) ? "" : className;
				clickClass.setText(className.length() == 0 ? "班级" : className);
				dataList = ContactDao.searchStudent("InstruStudent", profName, className, gradeName);
				adapter.setDataList(dataList);
				adapter.notifyDataSetChanged();
			}
			// 年级
			if (resultCode == 0) {
				// The selected grade is stored as is, as initData stores it; only the labels strip
				// it. A grade change resets both profession and class.
				gradeName = bundle.getString("selectName");
				expand_show = "我的学生" + ">" + gradeName + "级";
				title.setText(StringUtil.remove(gradeName) + "级");
				expand_text.setText(StringUtil.remove(expand_show));
				className = "";
				clickClass.setText("班级");
				profName = "";
				profession.setText("专业");
				dataList = ContactDao.searchStudent("InstruStudent", profName, className, gradeName);
				adapter.setDataList(dataList);
				adapter.notifyDataSetChanged();
			}

		}
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
			// position indexes the adapter's current list, so it follows the latest filter. The
			// chat opens as "p2p" with the contact's database key and its ID.
			Contact cUser = (Contact) adapter.getItem(position);
			Intent intentMess = new Intent();
			intentMess.putExtra("sessionType", "p2p");
			intentMess.putExtra("messtype", "2");
			intentMess.putExtra("record_DB_ID", cUser.PK_ID);
			intentMess.putExtra("recordID", cUser.ID);
			intentMess.setClass(ContactStudentActivity.this, MessageDetailViewActivity.class);
			startActivity(intentMess);
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.click_contact_profession: {
				Intent profIntent = new Intent();
				profIntent.setClass(getApplicationContext(), ContactSelectActivity.class);
				profIntent.putExtra("key", "1");
				profIntent.putExtra("gradeName", gradeName);
				profIntent.putExtra("selectName", profName);
				// The picker gets the current grade and profession, and its reply comes back under
				// result code 1.
				startActivityForResult(profIntent, 1001);
				break;
			}
			case R.id.click_contact_class: {
				// A class can only be picked once a profession is set, because the class picker is
				// sent profName; without one, only a toast shows.
				if (StringUtil.isNotEmpty(profName)) {
					Intent classIntent = new Intent();
					classIntent.setClass(getApplicationContext(), ContactSelectActivity.class);
					classIntent.putExtra("key", "2");
					classIntent.putExtra("selectName", className);
					classIntent.putExtra("gradeName", gradeName);
					classIntent.putExtra("profName", profName);
					startActivityForResult(classIntent, 1001);
				} else {
					ToastManager.getInstance(getApplicationContext()).showToast("请先选择专业");
				}
				break;
			}
			case R.id.common_title_view: {
				Intent gradeIntent = new Intent();
				gradeIntent.setClass(getApplicationContext(), ContactSelectActivity.class);
				// The grade picker gets no profession or class, since choosing a grade resets
				// both.
				gradeIntent.putExtra("key", "0");
				gradeIntent.putExtra("selectName", gradeName);
				startActivityForResult(gradeIntent, 1001);
				break;
			}
			default:
				break;
			}

		}
	};

}
