/*
 * Builds the app-market work screen once the base fragment's task ends: onEndTaskAddView swaps a
 * freshly inflated layout into the root view, sets up the header's search button and registers one
 * tab hosting AllWorkFragment through TabManagerForWork. The bundle field is shared: it becomes
 * that tab's arguments and also supplies "type" to the search intent, so a search click depends on
 * onEndTaskAddView having run. refreshList finds the tab's fragment by the ISRECOMMEND tag and
 * asks it to refresh its list.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.publicnum.SearchAppActivity;
import com.meltano.hnu.ui.adapter.AppListViewAdapter;
import com.meltano.hnu.ui.adapter.PopWindowPlusAdapter;
import com.meltano.hnu.ui.adapter.TabManagerForWork;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;

public class WorkFragment extends BaseMSCFragment {

	private TabHost tabHost;
	private PopWindowPlusAdapter adapter;

	private PopupWindow popupWindow;
	private AppListViewAdapter adapter_down;
	private ListView listview;
	private String[] str;
	private Bundle bundle;

	private static final String ISRECOMMEND = "ISRECOMMEND";
	private static final String SUNSCRIBEAPP = "SUNSCRIBEAPP";
	private static final String UNSUNSCRIBEAPP = "UNSUNSCRIBEAPP";
	private static final String IS = "SUNSCRIBEAPP";
	
	private View lin_searchButton;
	private ImageView searchButton;
	private EditText searchedit;

	/**
	 * Handles only the header's right function area; it forwards the bundle's "type" (holding "0"
	 * after setup) to SearchAppActivity. The listener is attached in onEndTaskAddView right after
	 * bundle is assigned there, so by the time a click arrives bundle is non-null.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.lin_common_right_function:
				Intent intent = new Intent();
				intent.putExtra("type", bundle.getString("type"));
				intent.setClass(getActivity(), SearchAppActivity.class);
				startActivity(intent);

				break;
			
			}

		}
	};

	/**
	 * Created anew on each onEndTaskAddView call, bound to this fragment, the TabHost and the
	 * work_main_content container.
	 */
	private TabManagerForWork tabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Returns null; no data is loaded in the background for this screen.
	 */
	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		return null;
	}

	/**
	 * Runs only while the fragment has a root view; the root's children are cleared before the new
	 * layout is added, so repeated calls replace the screen instead of stacking layouts. Always
	 * returns null.
	 */
	@Override
	protected Object onEndTaskAddView(Object result) {

		if (getView() != null) {
			convertView = inflater.inflate(R.layout.fragment_main_work, null);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.common_title_view)).setText("应用市场");
			lin_searchButton = convertView.findViewById(R.id.lin_common_right_function);
			searchButton = (ImageView) convertView.findViewById(R.id.iv_add);
			lin_searchButton.setVisibility(View.VISIBLE);
			lin_searchButton.setOnClickListener(onClickAvoidForceListener);
			searchButton.setImageResource(R.drawable.search);
			searchButton.setVisibility(View.VISIBLE);
			// The TabHost must use android.R.id.tabhost, and setup() below must run before any tab
			// is added.
			tabHost = (TabHost) convertView.findViewById(android.R.id.tabhost);

			tabManager = new TabManagerForWork(this,tabHost, R.id.work_main_content);

			tabHost.setup();

			tabHost.getTabWidget().setDividerDrawable(  
					null);
			View down = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
			((TextView)down.findViewById(R.id.app_text_work)).setText("我的");
			View undown = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
			((TextView)undown.findViewById(R.id.app_text_work)).setText("分类");
			View isrecommend = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
			((TextView)isrecommend.findViewById(R.id.app_text_work)).setText("全部");
			
			// The single tab's indicator is hidden, so no tab label shows above the content.
			isrecommend.setVisibility(View.GONE);
			bundle = new Bundle();
			bundle.putString("type", "2");
			bundle = new Bundle();
			bundle.putString("type", "0");
			// Registers the tab under ISRECOMMEND with the bundle holding type "0"; refreshList
			// relies on this same tag to find the fragment.
			tabManager.addTab(
					tabHost.newTabSpec(ISRECOMMEND).setIndicator(isrecommend),
					new AllWorkFragment().getClass(), bundle);
			

		}
		return null;
	}
	
	/**
	 * Looks the fragment up in the child fragment manager; if it has not been added yet the lookup
	 * gives null and nothing is refreshed.
	 */
	public void refreshList(){
		AllWorkFragment isrecomend = (AllWorkFragment) getChildFragmentManager().findFragmentByTag(ISRECOMMEND);
		if(isrecomend!=null){
			isrecomend.refreshListView();
		}
	}

	/**
	 * Returns false in every case, so this fragment never reports the back press as handled.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
