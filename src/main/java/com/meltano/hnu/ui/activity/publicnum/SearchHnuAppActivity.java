/*
 * Searches public accounts as the user types, like SearchAppActivity, but in three sections:
 * subscribed, unsubscribed and accounts outside the app centre. The third section comes unfiltered
 * from searcherOutPublicAccount. Each text change also toggles a clear icon and switches the two
 * search backgrounds between an empty-field look and a typing look. After each search, every
 * list's adapter data and click listener are replaced together from one result list. The cancel
 * view or the back layout broadcasts CHANGE_APP_TAG_BROADCAST and finishes with a fade transition.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppNewListViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.ListViewForScroll;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHnuAppActivity extends BaseMSCActivity {
	private ListViewForScroll app_list;
	private ListViewForScroll app_list2;
	private ListViewForScroll app_list3;
	private EditText searchedit;
	private View appSeacherBac;
	private View app_seacher_secbac;
	private ImageView clearImg;
	//已订阅应用的列表
	private AppNewListViewAdapter adapter_down;
	/**
	 * Empty placeholder shared by all three adapters until each receives its own search result.
	 */
	private List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	//未订阅应用的列表
	private AppNewListViewAdapter adapter_down2;
	private AppNewListViewAdapter adapter_down3;
	protected View convertView = null;

	private TextView tv;
	private TextView tv2;
	private TextView tv3;
	private String type = "";
	
	private View returnButton;
	private TextView topTitleTextView;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_searchhnuapp);
		adapter_down = new AppNewListViewAdapter(datalist, SearchHnuAppActivity.this,
				getImageFetcherInstance(getApplicationContext()));
		adapter_down2 = new AppNewListViewAdapter(datalist,
				SearchHnuAppActivity.this, getImageFetcherInstance(getApplicationContext()));
		//应用中心外的应用
		adapter_down3 = new AppNewListViewAdapter(datalist,
				SearchHnuAppActivity.this, getImageFetcherInstance(getApplicationContext()));
		
		
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(SearchHnuAppActivity.this);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("应用搜索");
		appSeacherBac = findViewById(R.id.app_seacher_bac);
		app_seacher_secbac = findViewById(R.id.app_seacher_secbac);
		// Starts with the same empty-field background that onTextChanged restores when the input
		// becomes blank.
		appSeacherBac.setBackgroundColor(Color.parseColor("#86222222"));
		findViewById(R.id.app_seacher_cancel)
		.setOnClickListener(onClickAvoidForceListener);
		app_list = (ListViewForScroll) findViewById(R.id.app_sub_arrange);
		app_list.setAdapter(adapter_down);
		app_list2 = (ListViewForScroll) findViewById(R.id.app_unsub_arrange);
		app_list2.setAdapter(adapter_down2);
		app_list3 = (ListViewForScroll) findViewById(R.id.app_sub_outarrange);
		app_list3.setAdapter(adapter_down3);
		// Result code 999 is returned to the caller however the screen is closed.
		setResult(999);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		clearImg = (ImageView) findViewById(R.id.app_edit_clear);
		searchedit = (EditText) findViewById(R.id.app_search);
		searchedit.addTextChangedListener(textwacther);
		// Setting empty text fires the watcher, which hides every section, hides this icon and
		// restores the empty-field backgrounds.
		clearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchedit.setText("");
			}
		});
	}

	

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
            // The cancel view and the title's back layout both leave the search.
            if (v.getId() == R.id.app_seacher_cancel || v.getId() == R.id.common_top_left_layout) {
                Intent intent_SendBoardcast = new Intent("CHANGE_APP_TAG_BROADCAST");
                intent_SendBoardcast.putExtra("type", getIntent().getStringExtra("type"));
                getApplicationContext().sendBroadcast(intent_SendBoardcast);
                finish();
                // Applies the fade animations as the exit transition of the finish just requested.
                overridePendingTransition(R.anim.my_alpha_fade, R.anim.my_alpha_action);
            } 
        }

	};
	
	
	/**
	 * Rebound per search so positions index the same list adapter_down was given.
	 */
	private void appClickEvent(final List<PublicAccount> searcherlist) {
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PublicAccount publicAccount = searcherlist.get(arg2);
				// Unlike SearchAppActivity, any entry with a non-blank indexUrl opens WebActivity,
				// whatever its type. The URL is passed unencoded, and appId goes along as
				// publicId.
				if (!StringUtil.isBlank(publicAccount.indexUrl)) {
					Intent intent = new Intent(SearchHnuAppActivity.this,WebActivity.class);
					intent.putExtra("url", publicAccount.indexUrl);
					intent.putExtra("publicId", publicAccount.appId);
					startActivity(intent);
					}else {
						Intent intentMess = new Intent();
						intentMess.putExtra("sessionType", "p2p");
						intentMess.putExtra("messtype", "3");
						intentMess.putExtra("record_DB_ID", publicAccount.appId);
						intentMess.putExtra("recordID", publicAccount.appId);
						intentMess.setClass(getApplicationContext(),MessageDetailViewActivity.class);
						intentMess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentMess);
					}
				}
		});
	}
	
	/**
	 * Unsubscribed entries open the account info screen keyed by appId.
	 */
	private void appClick2Event(final List<PublicAccount> searcherlist) {
		app_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PublicAccount publicAccount = searcherlist.get(arg2);
				Intent intent = new Intent();
				intent.putExtra("public_id",
						publicAccount.appId);
				intent.setClass(getApplicationContext(),
						PublicNumInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
		});
	}
	
	/**
	 * Same target as the unsubscribed list, but started without FLAG_ACTIVITY_NEW_TASK.
	 */
	private void appClick3Event(final List<PublicAccount> searcherlist) {
		app_list3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PublicAccount publicAccount = searcherlist.get(arg2);
					Intent intent = new Intent();
					intent.putExtra("public_id",
							publicAccount.appId);
					intent.setClass(getApplicationContext(),
							PublicNumInfoActivity.class);
					startActivity(intent);
			}
		});
	}
	
	private TextWatcher textwacther = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String appName="";
			// Besides choosing appName, this branch sets the typing or empty-field look.
			// Whitespace-only text counts as empty, so the clear icon hides even though the field
			// is not blank.
			if (null!=searchedit.getText()&&searchedit.getText()
					.toString().trim().length()!=0) {
				 appName = searchedit.getText().toString();
				 clearImg.setVisibility(View.VISIBLE);
				 appSeacherBac.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
				 app_seacher_secbac.setBackgroundColor(getResources().getColor(R.color.white));
			}else{
				clearImg.setVisibility(View.GONE);
				appSeacherBac.setBackgroundColor(Color.parseColor("#86222222"));
				app_seacher_secbac.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			// Marks the shared AppUtil.appMap with the search context on every change.
			AppUtil.appMap.put("ISHOME_FLAG", "IS_SEARCH");
			final List<PublicAccount> searcherlist = setAppSearchFlag(appName, true);
			final List<PublicAccount> searcherlist2 = setAppSearchFlag(appName, false);
			// Unlike the other two lookups, this can return null when the query throws; the null
			// check at the third section covers that case.
			final List<PublicAccount> searcherlist3 = setOutAppSearchFlag(appName);
			
			tv = (TextView) findViewById(R.id.tv_searchapp);

			
			// Each section is shown only for a non-null, non-empty result and non-empty appName.
			// Hidden sections keep their old adapter data and listener.
			if (searcherlist != null && searcherlist.size() != 0 && StringUtil.isNotEmpty(appName)) {
					app_list.setVisibility(View.VISIBLE);
					tv.setVisibility(View.VISIBLE);
					appClickEvent(searcherlist);
					adapter_down.setDatalist(searcherlist);
					adapter_down.notifyDataSetChanged();
				
			}else{
					app_list.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
			}
			
			tv2 = (TextView) findViewById(R.id.tv_searchapp2);
			
			if (searcherlist2 != null && searcherlist2.size() != 0 && StringUtil.isNotEmpty(appName)) {
				app_list2.setVisibility(View.VISIBLE);
				tv2.setVisibility(View.VISIBLE);
				appClick2Event(searcherlist2);
				adapter_down2.setDatalist(searcherlist2);
				adapter_down2.notifyDataSetChanged();
			}else{
				app_list2.setVisibility(View.GONE);
				tv2.setVisibility(View.GONE);
			}
			
			tv3 = (TextView) findViewById(R.id.tv_outapp);
			// The third section follows the same rule, so a null result from setOutAppSearchFlag
			// simply hides it.
			if (searcherlist3 != null && searcherlist3.size() != 0 && StringUtil.isNotEmpty(appName)) {
				app_list3.setVisibility(View.VISIBLE);
				tv3.setVisibility(View.VISIBLE);
				appClick3Event(searcherlist3);
				adapter_down3.setDatalist(searcherlist3);
				adapter_down3.notifyDataSetChanged();
			}else{
				app_list3.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
 

		}

	};
	
	/**
	 * Returns the DAO's rows as-is, with no subscription filtering and no setMyItem marking, or
	 * null after a SQLException.
	 */
	private List<PublicAccount> setOutAppSearchFlag(String appName) {
		List<PublicAccount> searcherlist3 = null;
		try {
			searcherlist3 = PublicAccountDao.searcherOutPublicAccount(appName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return searcherlist3;
	}

	/**
	 * Runs the DAO query for bo and keeps only subscribeStatus "1" rows when true, or "0" rows
	 * when false, marking each with setMyItem(bo). A SQLException gives an empty list rather than
	 * null.
	 */
	private List<PublicAccount> setAppSearchFlag(String appName,Boolean bo) {
		List<PublicAccount> listapp = new ArrayList<PublicAccount>();
		try {
			List<PublicAccount> apps = PublicAccountDao.searcherNodePublicAccount(appName,bo);
				if (apps!=null&&apps.size()>0) {
					for (PublicAccount  app : apps) {
						if (bo) {
							if (app.getSubscribeStatus().equals("1")) {
								app.setMyItem(true);
								listapp.add(app);
							}
						}else if(app.getSubscribeStatus().equals("0")) {
							app.setMyItem(false);
							listapp.add(app);
						}
					}
				}
		} catch (SQLException e) {
			listapp = new ArrayList<PublicAccount>();
			e.printStackTrace();
		}
		return listapp;
	}
}
