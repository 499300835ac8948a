/*
 * Shows the locally stored public accounts as two lists: subscribed accounts (status "1") and
 * unsubscribed ones (status "0"). When the base load task ends, onEndTaskAddView builds the
 * screen, replaces the fragment's own children with it, fills both adapters through
 * setAppSearchFlag and registers the item clicks. refreshListView reloads both lists and updates
 * the adapters, which exist only once onEndTaskAddView has run with a view. Tapping a subscribed
 * account opens a web page or a message screen; tapping an unsubscribed one opens its info screen.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppListAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.ListViewForScroll;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.HnuSSOUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用
 */
public class AllWorkFragment extends BaseMSCFragment {

	private EditText searchedit;// 搜索框
	private TextView topTitleTextView;
	private View returnButton;
	private ListViewForScroll app_list;//我的应用
	private ListViewForScroll app_list2;//应用中心
	private TextView tv;
	private TextView tv2;
	/**
	 * Empty starting list for both adapters; each adapter is given its own list through
	 * setDatalist right after it is built.
	 */
	private List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	private AppListAdapter adapter_down;
	private AppListAdapter adapter_down2;
	protected View convertView = null;
	/**
	 * Latest subscribed and unsubscribed results; null until onEndTaskAddView or refreshListView
	 * has run.
	 */
	List<PublicAccount> searcherlist = null;
	List<PublicAccount> searcherlist2 = null;

	private String type = "";

	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		// Nothing is loaded here; both lists are queried in onEndTaskAddView.
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {

		// With no fragment view nothing is built, so the adapters and list views stay null.
		if (null != getView()) {
			convertView = inflater.inflate(R.layout.activity_searchapp, null);
			//搜索UI隐藏
			convertView.findViewById(R.id.serach_layout).setVisibility(View.GONE);
			//标题隐藏
			convertView.findViewById(R.id.windowtitle).setVisibility(View.GONE);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			adapter_down = new AppListAdapter(datalist, getActivity(), getImageFetcherInstance(getActivity()));
			adapter_down2 = new AppListAdapter(datalist, getActivity(), getImageFetcherInstance(getActivity()));

			convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
			// The text watcher below writes the same value to this shared map.
			AppUtil.appMap.put("ISHOME_FLAG", "IS_SEARCH");//设置搜索标识

			// 初始化搜索的数据
			//已关注和未关注都查询出来
			searcherlist = setAppSearchFlag("", true);
			// An empty name is passed to the query; the split into the two lists comes from the
			// status filter in setAppSearchFlag.
			searcherlist2 = setAppSearchFlag("", false);

			app_list = (ListViewForScroll) convertView.findViewById(R.id.app_sub_arrange);
			app_list2 = (ListViewForScroll) convertView.findViewById(R.id.app_unsub_arrange);
			tv = (TextView) convertView.findViewById(R.id.tv_searchapp);
			tv2 = (TextView) convertView.findViewById(R.id.tv_searchapp2);

			tv.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);

			//注册事件

			appClickEvent(searcherlist);
			adapter_down.setDatalist(searcherlist);
			appClick2Event(searcherlist2);
			adapter_down2.setDatalist(searcherlist2);

			app_list.setAdapter(adapter_down);
			app_list2.setAdapter(adapter_down2);
		}
		return null;

	}

	private void appClickEvent(List<PublicAccount> searcherlist) {
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The subscribed list is queried again at click time, so the position indexes the
				// current database rows rather than the list passed in.
				List<PublicAccount> searcherlist = setAppSearchFlag("", true);
				//类型为3且有首页地址时跳转web
				//否则进入消息详情
				PublicAccount publicAccount = searcherlist.get(arg2);
				// Only type "3" with a non-blank index URL opens the web screen; a type "3"
				// account with a blank URL goes to the message screen.
				if("3".equals(publicAccount.type) && !StringUtil.isBlank(publicAccount.indexUrl)){

					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("url", HnuSSOUtil.encodeURL(publicAccount.indexUrl));
					startActivity(intent);

				}else{
					Intent intentMess = new Intent();
					intentMess.putExtra("sessionType", "p2p");
					intentMess.putExtra("messtype","3");
					// The account's appId is sent as both record extras.
					intentMess.putExtra("record_DB_ID", publicAccount.appId);
					intentMess.putExtra("recordID", publicAccount.appId);
					intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
					intentMess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentMess);
				}



			}
		});
	}

	private void appClick2Event(List<PublicAccount> searcherlist) {
		app_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Uses the list captured when the listener was set; refreshListView sets a new
				// listener so positions match the reloaded list.
				PublicAccount publicAccount = searcherlist.get(arg2);
				Intent intent = new Intent();
				intent.putExtra("public_id", publicAccount.appId);
				intent.setClass(getActivity(), PublicNumInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View view) {
			if (view.getId() == R.id.common_top_left_layout) {

			}
		}
	};
	// 搜索监听事件
	private TextWatcher textwacther = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
			String appName = "";
			// Text that is only whitespace leaves appName empty, which hides both lists below.
			if (AllWorkFragment.this.searchedit.getText() != null
					&& AllWorkFragment.this.searchedit.getText().toString().trim().length() != 0) {
				appName = AllWorkFragment.this.searchedit.getText().toString();
			}

			AppUtil.appMap.put("ISHOME_FLAG", "IS_SEARCH");
			AllWorkFragment.this.tv = (TextView)
					AllWorkFragment.this.convertView.findViewById(R.id.tv_searchapp);
			// 设置ListView显示数据
			if (null != searcherlist && searcherlist.size() != 0 && com.meltano.hnu.uitls.StringUtil.isNotEmpty(appName)) {
				AllWorkFragment.this.app_list.setVisibility(View.VISIBLE);
				AllWorkFragment.this.tv.setVisibility(View.VISIBLE);
				appClickEvent(searcherlist);
				AllWorkFragment.this.adapter_down.setDatalist(searcherlist);
				AllWorkFragment.this.adapter_down.notifyDataSetChanged();
			} else {
				AllWorkFragment.this.app_list.setVisibility(View.GONE);
				AllWorkFragment.this.tv.setVisibility(View.GONE);
			}
			AllWorkFragment.this.tv2 = (TextView)
					AllWorkFragment.this.convertView.findViewById(R.id.tv_searchapp2);
			// 设置ListView显示数据
			if (null != searcherlist2 && searcherlist2.size() != 0 && com.meltano.hnu.uitls.StringUtil.isNotEmpty(appName)) {
				AllWorkFragment.this.app_list2.setVisibility(View.VISIBLE);
				AllWorkFragment.this.tv2.setVisibility(View.VISIBLE);
				appClick2Event(searcherlist2);
				AllWorkFragment.this.adapter_down2.setDatalist(searcherlist2);
				AllWorkFragment.this.adapter_down2.notifyDataSetChanged();
			} else {
				AllWorkFragment.this.app_list2.setVisibility(View.GONE);
				AllWorkFragment.this.tv2.setVisibility(View.GONE);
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
	 * 刷新List数据
	 */
	public void refreshListView(){
		// Both lists are queried again even before any view exists; the adapters are only touched
		// when onEndTaskAddView has created them.
		searcherlist = setAppSearchFlag("", true);
		searcherlist2 = setAppSearchFlag("", false);
		if(null != adapter_down){
			adapter_down.setDatalist(searcherlist);
			adapter_down.notifyDataSetChanged();
		}
		if(null != adapter_down2){
			appClick2Event(searcherlist2);
			adapter_down2.setDatalist(searcherlist2);
			adapter_down2.notifyDataSetChanged();
		}
	}

	/**
	 * Queries accounts by name and subscription flag, then keeps only status "1" when isAttion is
	 * true or "0" when false, marking myItem to match; rows with any other status are dropped. On
	 * SQLException it returns whatever was collected so far, so the result is never null but may
	 * be empty.
	 */
	private List<PublicAccount> setAppSearchFlag(String appName, Boolean isAttion) {
		List<PublicAccount> listapp = new ArrayList<PublicAccount>();
		try {
			List<PublicAccount> apps = PublicAccountDao.searcherNodePublicAccount(appName, isAttion);
			if (apps != null && apps.size() > 0) {
				for (PublicAccount app : apps) {
					if(isAttion){
						if(app.getSubscribeStatus().equals("1")){
							app.setMyItem(true);
							listapp.add(app);
						}
					}else{
						if(app.getSubscribeStatus().equals("0")){
							app.setMyItem(false);
							listapp.add(app);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return listapp;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
