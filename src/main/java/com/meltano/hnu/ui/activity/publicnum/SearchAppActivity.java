/*
 * Searches public accounts as the user types and shows the matches in two sections: subscribed and
 * unsubscribed. Each text change calls setAppSearchFlag twice, once per subscription state. The
 * results replace the data of the two adapters. The item click listener of each list is then
 * rebound to the same result list, so a tapped position finds the entry that row shows. Leaving
 * through the title's back layout sends CHANGE_APP_TAG_BROADCAST before finishing.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppListViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.ListViewForScroll;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.HnuSSOUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchAppActivity extends BaseMSCActivity {

	private ListViewForScroll app_list;
	private ListViewForScroll app_list2;
	private EditText searchedit;
	//已订阅应用的列表
	private AppListViewAdapter adapter_down;
	/**
	 * Placeholder backing list for both adapters until a search with results hands each adapter
	 * its own list through setDatalist.
	 */
	private List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	//未订阅应用的列表
	private AppListViewAdapter adapter_down2;
	
	protected View convertView = null;

	private TextView tv;
	private TextView tv2;
	private String type = "";
	
	private View returnButton;
	private TextView topTitleTextView;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchapp);
		adapter_down = new AppListViewAdapter(datalist, SearchAppActivity.this,
				getImageFetcherInstance(getApplicationContext()));
		adapter_down2 = new AppListViewAdapter(datalist,
				SearchAppActivity.this, getImageFetcherInstance(getApplicationContext()));
		
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(SearchAppActivity.this);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("应用搜索");
		// Result code 999 is set up front, so the caller receives it however this activity later
		// finishes.
		setResult(999);
		app_list = (ListViewForScroll) findViewById(R.id.app_sub_arrange);
		app_list.setAdapter(adapter_down);
		app_list2 = (ListViewForScroll) findViewById(R.id.app_unsub_arrange);
		app_list2.setAdapter(adapter_down2);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		searchedit = (EditText) findViewById(R.id.app_search);
		// Searching is driven only by text changes, so nothing is queried or shown until the field
		// is edited.
		searchedit.addTextChangedListener(textwacther);
		

	}

	

	/**
	 * Acts only when the clicked view's id is common_top_left_layout; clicks from views with any
	 * other id do nothing.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
            if (v.getId() == R.id.common_top_left_layout) {
                Intent intent_SendBoardcast = new Intent("CHANGE_APP_TAG_BROADCAST");
                // Forwards the "type" extra this activity was started with; it is null if the
                // starter supplied none.
                intent_SendBoardcast.putExtra("type", getIntent().getStringExtra("type"));
                getApplicationContext().sendBroadcast(intent_SendBoardcast);
                finish();
            }
        }

	};
	
	
	/**
	 * Replaces the listener on every search so it captures this search's list; position arg2
	 * indexes that list and matches adapter_down's rows only because both are given the same list
	 * in onTextChanged.
	 */
	private void appClickEvent(final List<PublicAccount> searcherlist) {
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PublicAccount publicAccount = searcherlist.get(arg2);
				// Only type "3" with a non-blank indexUrl opens WebActivity with the URL passed
				// through HnuSSOUtil.encodeURL. Every other entry, including type "3" with a blank
				// URL, opens a p2p message view with appId as both record ids.
				if ("3".equals(publicAccount.type) && !StringUtil.isBlank(publicAccount.indexUrl)) {
					Intent intent = new Intent(SearchAppActivity.this,WebActivity.class);
					intent.putExtra("url", HnuSSOUtil.encodeURL(publicAccount.indexUrl));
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
	 * Unsubscribed entries always open the account's info screen keyed by appId, whatever their
	 * type or URL.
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
	
	private TextWatcher textwacther = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The field is read directly instead of through s. Whitespace-only input leaves
			// appName "", while other input is kept untrimmed, so "  lib " is searched with its
			// spaces.
			String appName="";
			if (null!=searchedit.getText()&&searchedit.getText()
					.toString().trim().length()!=0) {
				 appName = searchedit.getText().toString();
				
			}
			// Records in the shared AppUtil.appMap that a search is the current context; this is
			// written on every keystroke.
			AppUtil.appMap.put("ISHOME_FLAG", "IS_SEARCH");
			final List<PublicAccount> searcherlist = setAppSearchFlag(appName, true);
			final List<PublicAccount> searcherlist2 = setAppSearchFlag(appName, false);
			
			tv = (TextView) findViewById(R.id.tv_searchapp);

			
			// The section shows only for a non-empty result and non-empty appName. When it hides,
			// the adapter keeps its previous data and the old click listener stays bound.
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
	 * Queries the DAO with bo, then keeps rows whose subscribeStatus is "1" when bo is true, or
	 * "0" when false, and marks each with setMyItem(bo). Statuses ["1","0","2"] with bo true keep
	 * only the first row. A SQLException yields an empty list, so the result is never null.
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
