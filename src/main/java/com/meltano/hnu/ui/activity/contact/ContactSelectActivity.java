/*
 * Shows a single-choice list of grade, major or class names from ContactDao and returns the tapped
 * name to the caller with setResult. The "key" extra picks the list and the result code: "0" gives
 * grades (code 0), "1" gives the majors of gradeName (code 1), and any other value gives the
 * classes of gradeName and profName (code 2). The last two lists get "全部" added at the front.
 * initData runs before initView because the title and adapter read titleName and selectsName. The
 * back arrow and the back key both return code 4 with no selection.
 */
package com.meltano.hnu.ui.activity.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSelectActivity extends BaseMSCActivity {

	private ListView listView;
	private LayoutInflater inflater;
	private studentDetailAdapter adapter;
	/**
	 * Maps each row index to its checked flag. initData fills it, and the row equal to the
	 * incoming selectName starts checked.
	 */
	private Map<Integer, Boolean> selectedMap;
	private String titleName;
	private TextView title;
	private String key = "";// 0 为查年级 1为查专业 其他为查班级
	private List<String> selectsName = new ArrayList<String>();
	private String selectName = "";
	private String profName = "";
	private String gradeName = "";
	/**
	 * The result code (0, 1 or 2) sent back with the chosen name.
	 */
	private int result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_select);
		initData();
		initView();
	}

	private void initView() {
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setVisibility(0);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Code 4 with an empty intent tells the caller that nothing was chosen.
				setResult(4, intent);
				finish();
			}
		});
		title = (TextView) findViewById(R.id.common_title_view);
		adapter = new studentDetailAdapter();
		inflater = LayoutInflater.from(getApplicationContext());
		listView = (ListView) findViewById(R.id.student_detail_list);
		title.setText(titleName);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	/** item点击事件 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clears all checks and marks the tapped row, then returns its text and finishes at
			// once.
			removeAllCheck();
			selectedMap.put(position, true);
			adapter.notifyDataSetChanged();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("selectName", (String) adapter.getItem(position));
			intent.putExtras(bundle);
			setResult(result, intent);
			finish();
		}
	};

	/** 初始化数据 */
	@SuppressLint("UseSparseArrays")
	private void initData() {
		Intent intent = getIntent();
		selectName = intent.getStringExtra("selectName");
		key = intent.getStringExtra("key");
		selectedMap = new HashMap<Integer, Boolean>();
		if ("0".equals(key)) {// 年级
			titleName = "年级";
			result = 0;
			try {
				selectsName = ContactDao.getListByKey("NJ");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if ("1".equals(key)) {// 专业
			gradeName = intent.getStringExtra("gradeName");
			titleName = "专业 ";
			result = 1;
			try {
				selectsName = ContactDao.getProfByGrade(gradeName);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Adding "全部" at index 0 moves every database name down one place; selectedMap is
			// built after this, so its indexes match.
			selectsName.add(0, "全部");
		} else {// 班级
			gradeName = intent.getStringExtra("gradeName");
			profName = intent.getStringExtra("profName");
			titleName = "班级";
			result = 2;
			try {
				selectsName = ContactDao.getClassByKey(gradeName, profName);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			selectsName.add(0, "全部");
		}
		if (!StringUtil.isObjEmpty(selectsName)) {
			for (int i = 0; i < selectsName.size(); i++) {
				selectedMap.put(i, false);
				// Example: if selectName equals the third list entry, only key 2 is set to true
				// and every other key stays false.
				if (selectName.equals(selectsName.get(i))) {
					selectedMap.put(i, true);
				}
			}
		}
	}

	/** 清除所有选中状态 */
	private void removeAllCheck() {
		// Relies on the keys running from 0 to size-1 without gaps, as initData creates them.
		for (int i = 0; i < selectedMap.size(); i++) {
			selectedMap.put(i, false);
		}
	}

	class studentDetailAdapter extends BaseAdapter {

		public studentDetailAdapter() {
		}

		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			return StringUtil.isObjEmpty(selectsName) ? 0 : selectsName.size();
		}

		@Override
		public Object getItem(int position) {
			return selectsName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when there is one, but looks up both child views again each
			// time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_multi_option, null);
			}

			ImageView selectImg = (ImageView) convertView.findViewById(R.id.iv_choosed);
			TextView textView = (TextView) convertView.findViewById(R.id.tv_option_name);
			textView.setText(selectsName.get(position));
			// Unboxes the flag directly, so every position must have a key in selectedMap.
			selectImg.setVisibility(selectedMap.get(position) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		setResult(4, intent);
		finish();
	}

}
