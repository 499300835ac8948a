/*
 * Builds the app-market screen: a list of app categories whose header view holds a horizontal
 * strip of recommended accounts and a search box. onCreateTaskLoadData loads the categories
 * (dictionary type "6") and the recommended accounts. onEndTaskAddView then inflates the layout
 * and calls initView before initData, because initData uses the views and header that initView
 * finds. Tapping the search box slides the screen up before opening the search activity, and
 * recoverTitle slides it back by the same distance.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.publicnum.MyPublicNumActivity;
import com.meltano.hnu.ui.activity.publicnum.SearchHnuAppActivity;
import com.meltano.hnu.ui.adapter.AppSortAdapter;
import com.meltano.hnu.ui.adapter.RecommendHorizontalstAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.MySpecialListview;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用市场 1.下面以列表显示应用分类 2.上面显示部分 推荐的应用列表
 * 
 */
public class MarketplaceFragment extends BaseMSCFragment {

	private List<DictDataAccount> appTypes;
	private RecommendHorizontalstAdapter adapter;
	private HorizontalListView horizontallistview;
	private MySpecialListview sortlist;
	private AppSortAdapter type_adapter;
	private View seacherTitle;
	private View seacherView;
	private View headview;
	private View backBtn;
	private View lin_searchButton;
	private View searchFragmentLayout;
	/**
	 * Stores the slide distance from the last search tap so recoverTitle can reverse exactly that
	 * offset.
	 */
	private int y = 0;
	private List<PublicAccount> datalist = null;

	/**
	 * One listener serves both the title bar's right button and the search box in the list header,
	 * dispatching on the clicked view's id.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			int i = v.getId();
			switch (i) {
			case R.id.lin_common_right_function:
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyPublicNumActivity.class);
				startActivity(intent);
				break;
			case R.id.contact_seacher_layout:
				// The slide distance is the bottom edge of the search title bar; if it sits at 48
				// px, the layout moves from 0 to -48 and recoverTitle later moves it from -48 back
				// to 0.
				y = seacherTitle.getBottom();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-y);
				animation.setDuration(200);
				// fillAfter keeps the layout in its shifted spot once the animation ends, until
				// recoverTitle animates it back.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								SearchHnuAppActivity.class);
						// The search screen starts only after the slide finishes, with request
						// code 1000 and a custom enter/exit transition.
						startActivityForResult(intent, 1000);
						getActivity().overridePendingTransition(
								R.anim.seacher_in, R.anim.seacher_out);

					}
				});
				searchFragmentLayout.startAnimation(animation);
				break;

			}
		}
	};

	/**
	 * Needs initView to have run first, because it uses horizontallistview, sortlist and headview;
	 * categories and recommended accounts both come from onCreateTaskLoadData.
	 */
	private void initData() {
		adapter = new RecommendHorizontalstAdapter(datalist, getActivity(),
				getImageFetcherInstance(getActivity()));
		horizontallistview.setAdapter(adapter);
		type_adapter = new AppSortAdapter(appTypes, getActivity(),
				getImageFetcherInstance(getActivity()));
		// The header is attached before the adapter is set, so the recommended strip scrolls as
		// the first row of the category list.
		sortlist.addHeaderView(headview);
		sortlist.setAdapter(type_adapter);
	}

	/**
	 * Finds views inside the freshly inflated convertView, so it has to run after onEndTaskAddView
	 * replaces the layout.
	 */
	private void initView() {
		sortlist = (MySpecialListview) convertView
				.findViewById(R.id.sort_app_listview);

		headview = View.inflate(getActivity(), R.layout.headview_market_app,
				null);
		horizontallistview = (HorizontalListView) headview
				.findViewById(R.id.recommend_public_account);
		seacherView = headview.findViewById(R.id.contact_seacher_layout);

		seacherView.setOnClickListener(onClickAvoidForceListener);

		seacherTitle = convertView
				.findViewById(R.id.contact_seacher_windowtitle);
		searchFragmentLayout = (View) convertView
				.findViewById(R.id.fragment_market);
		((TextView)convertView.findViewById(R.id.common_title_view)).setText("应用市场");
		View rightLayout = convertView.findViewById(R.id.lin_common_right_function);
		rightLayout.setVisibility(View.VISIBLE);
		((TextView)convertView.findViewById(R.id.tv_common_right_function_btn)).setText("我的");
		rightLayout.setOnClickListener(onClickAvoidForceListener);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Uses the y from the last search tap and needs searchFragmentLayout from initView; before any
	 * tap, y is 0 and the animation does not move the layout.
	 */
	public void recoverTitle() {
		TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
		animation.setDuration(200);
		animation.setFillAfter(true);
		searchFragmentLayout.startAnimation(animation);
	}

	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		// If the category query throws, appTypes stays as this empty list, while datalist stays
		// null when the recommendation query never runs or fails.
		appTypes = new ArrayList<DictDataAccount>();
		try {
			// 6 为应用市场的类型分类
			appTypes = DictDataAccountDao.queryDictDataAccount("6");
			// 推荐的应用列表
			datalist = PublicAccountDao.getRecomendPublicAccount();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		if (getView() != null) {
			convertView = inflater.inflate(R.layout.activity_market, null);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			initView();
			initData();
		}
		return null;
	}
}
