/*
 * Shows a list of public accounts chosen by the "type" argument: recommended accounts for "0", the
 * user's subscribed accounts for "2". For "0" it also builds an image carousel from banner
 * accounts. onCreateTaskLoadData reads the type and fills datalist from PublicAccountDao.
 * onEndTaskAddView relies on those two fields to build the list adapter and the banner, so it
 * needs the load step to have run first. The list rows and the banner images share one click rule:
 * subscribed accounts open a web page or a message session, and the rest open the account's info
 * page.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppListViewAdapter;
import com.meltano.hnu.ui.adapter.MainPagerAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.views.viewpage.MyViewPager;
import com.meltano.hnu.uitls.HnuSSOUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InWorkFragment extends BaseMSCFragment{

	private ListView app_list;

	private AppListViewAdapter adapter_down;
	/**
	 * Every banner account returned by the DAO, including those with an empty bannerPic that never
	 * reach the carousel.
	 */
	private List<PublicAccount> accountList=null;
	
	/**
	 * Only the banner accounts that have a picture; entry i matches ImageView i in pagerContents
	 * and carousel page i.
	 */
	List<PublicAccount> bannerApps=null;
	LinearLayout bottomIndex;
	private MyViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private List<PublicAccount> datalist = null;
	/**
	 * Reassigned from the fragment arguments on each load; a value other than "0" or "2" loads no
	 * data and shows no banner.
	 */
	private String type = "";
	/**
	 * Created once with the fragment and appended to on each banner build, holding one ImageView
	 * per entry in bannerApps.
	 */
	private ArrayList<View> pagerContents = new ArrayList<View>();

	/**
	 * Runs the DAO query for the current type and keeps the rows in datalist; it returns null, and
	 * the result is carried only through fields.
	 */
	protected Object onCreateTaskLoadData(Object... params) {
		Bundle bundle = getArguments();
		type = bundle.getString("type");
		try {
			if (type.equals("0")) {
				datalist = PublicAccountDao.getRecomendPublicAccount();
			} else if (type.equals("2")) {
				datalist = PublicAccountDao.getSubscribePublicAccount(true);
				// Subscribed rows are flagged as the user's own before the adapter sees them.
				for (PublicAccount pa : datalist) {
					pa.isMyItem = true;
				}
			}
		} catch (SQLException e) {
			// On a query failure datalist keeps its earlier value, which is null on the first
			// load.
			e.printStackTrace();
		}
		return null;
	}

	protected Object onEndTaskAddView(Object result) {
		if (getView() != null) {
			// Inflates a fresh layout and swaps it in as the only child of the fragment's root,
			// replacing whatever the previous load put there.
			convertView = inflater.inflate(R.layout.fragment_common_app, null);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			
			app_list=(ListView) convertView.findViewById(R.id.app_list);
			

			if (type.equals("0")) {
				/*******banner图*********/
				View layoutAppBanner = inflater.inflate(R.layout.layout_app_banner, null);
				viewPager= (MyViewPager) layoutAppBanner.findViewById(R.id.splash_banner);
				layoutAppBanner.setVisibility(View.GONE);
				bottomIndex = (LinearLayout) layoutAppBanner.findViewById(R.id.app_bottomIndex);
				bannerApps=new ArrayList<PublicAccount>();
				try {
					accountList = PublicAccountDao.getAllBannerPublic();
					for (final PublicAccount publicAccount : accountList) {
						// Accounts without a banner image are skipped, so bannerApps can be
						// shorter than accountList; with 5 accounts of which 3 have pictures, the
						// pager gets 3 pages.
						if (StringUtil.isNotEmpty(publicAccount.bannerPic)) {
							bannerApps.add(publicAccount);
							// 添加广告界面
							ImageView imageView = new ImageView(getActivity());
							imageView.setOnClickListener(new View.OnClickListener() {
								
								
								@Override
								public void onClick(View v) {
									// The listener ignores its own captured account and maps the
									// pager's current page back to bannerApps, which only works
									// while both lists stay index-aligned.
									int page=viewPager.getCurrentItem();
									 PublicAccount publicAccount=bannerApps.get(page);
									 if(publicAccount.subscribeStatus.equals("1")){//Y
										//判断类型是否是链接类型
										Intent intentMess = new Intent();
										// The constant comes first so that a null type simply
										// fails the test; link-type accounts need a non-blank
										// indexUrl or they fall through to the message screen.
										if("3".equals(publicAccount.type)&&!StringUtil.isBlank(publicAccount.indexUrl)){
											Intent intent = new Intent(getActivity(), WebActivity.class);
											
											// The URL passes through HnuSSOUtil.encodeURL before
											// WebActivity receives it as the "url" extra.
											String name = HnuSSOUtil.encodeURL(publicAccount.indexUrl);
											
											intent.putExtra("url", name);
											startActivity(intent);
										}else{
											intentMess.putExtra("sessionType", "p2p");
											intentMess.putExtra("messtype", "3");
											// The same appId fills both record extras for the
											// message screen.
											intentMess.putExtra("record_DB_ID", publicAccount.appId);
											intentMess.putExtra("recordID", publicAccount.appId);
											intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
											startActivity(intentMess);	
										}
									}else{//未关注
										Intent intent = new Intent();
								        intent.putExtra("public_id", publicAccount.appId);
								        intent.setClass(getActivity(),PublicNumInfoActivity.class);
								        startActivity(intent);
									}
								}
							});
							getImageFetcherInstance(getActivity()).loadImage(
									publicAccount.bannerPic, imageView);
							pagerContents.add(imageView);
						}
					}
				} catch (SQLException e) {

					e.printStackTrace();
				}

				// 初始化轮播数据
				pagerAdapter = new MainPagerAdapter(getActivity(), pagerContents,bannerApps.size(), viewPager, bottomIndex);
				pagerAdapter.setTypeFlag(0);
				// The pager adapter is registered as both the page-change listener and the
				// adapter, and it gets the banner count and the index strip so it can track the
				// current page itself.
				viewPager.setOnPageChangeListener(pagerAdapter);
				viewPager.setAdapter(pagerAdapter);
				pagerAdapter.notifyDataSetChanged();				
			}
			

			// datalist can be null here when the type matched neither branch or the query failed.
			adapter_down = new AppListViewAdapter(datalist,
					(MainActivity) getActivity(),
					getImageFetcherInstance(getActivity()));
			app_list.setAdapter(adapter_down);
			
			app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Uses the adapter's item at the clicked position, so it shows whatever list
					// setDatalist last supplied.
					PublicAccount app = (PublicAccount) parent.getItemAtPosition(position);
					if(app.subscribeStatus.equals("1")){//Y
						//判断类型是否是链接类型
						Intent intentMess = new Intent();
						if("3".equals(app.type)&&!StringUtil.isBlank(app.indexUrl)){
							Intent intent = new Intent(getActivity(), WebActivity.class);
							
							String name = HnuSSOUtil.encodeURL(app.indexUrl);
							intent.putExtra("url", name);
							startActivity(intent);
						}else{
							intentMess.putExtra("sessionType", "p2p");
							intentMess.putExtra("messtype", "3");
							intentMess.putExtra("record_DB_ID", app.appId);
							intentMess.putExtra("recordID", app.appId);
							intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
							startActivity(intentMess);	
						}
					}else{//未关注
						Intent intent = new Intent();
				        intent.putExtra("public_id", app.appId);
				        intent.setClass(getActivity(),PublicNumInfoActivity.class);
				        startActivity(intent);
					}
				}
			});
			
			adapter_down.notifyDataSetChanged();
			
		}
		return null;
	}
	
	/**
	 * Re-runs the same per-type query as onCreateTaskLoadData and pushes the result into the
	 * existing adapter without rebuilding views.
	 */
	public void refreshListView() {
		try {
			if (type.equals("2")) {
				datalist = PublicAccountDao.getSubscribePublicAccount(true);
				for (PublicAccount pa : datalist) {
					pa.isMyItem = true;
				}
			} else if (type.equals("0")) {
				datalist = PublicAccountDao.getRecomendPublicAccount();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The adapter exists only after onEndTaskAddView has run with an attached view; before
		// that, the new rows stay in datalist until the next view build.
		if (adapter_down != null) {
			adapter_down.setDatalist(datalist);
			adapter_down.notifyDataSetChanged();
		}
	}


	@Override
	public boolean onBackPressed() {
		return false;
	}
}
