/*
 * Lists the user's subscribed public accounts from the local database and opens the matching
 * screen when one is tapped. initView looks up the views and registers a receiver for
 * "APP_REFRESH_BROADCAST". initData then loads the list and attaches the adapter and click
 * routing, so it depends on the views initView found. The broadcast makes refreshListView reload
 * the data into the same adapter, and onDestroy unregisters the receiver. Tapping the search box
 * slides the content up, then starts the search screen, and a result code of 999 slides it back.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppNewListViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.List;

/**
 * 我的应用界面
 */
public class MyPublicNumActivity extends BaseMSCActivity {

	private AppNewListViewAdapter adapter_down;
	private ListView app_list;
	/**
	 * Replaced on each reload and passed to the adapter through setDatalist rather than by
	 * building a new adapter.
	 */
	private List<PublicAccount> datalist = null;

	/** -----------------search-------------------- **/
	private View backBtn, seacherView, seacherTitle, searchFragmentLayout;
	/**
	 * Upward slide distance in pixels, taken when the search box is tapped and reused in
	 * onActivityResult for the reverse slide.
	 */
	private int seacherOffsetY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_app);

		// initView must come first because initData sets the adapter and listener on app_list.
		initView();
		initData();
	}

	private void initData() {
		try {
			// Every loaded entry is flagged isMyItem before being handed to the adapter.
			datalist = PublicAccountDao.getSubscribePublicAccount(true);
			for(PublicAccount pa : datalist){
				pa.isMyItem = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		adapter_down = new AppNewListViewAdapter(datalist, this, getImageFetcherInstance(this));
		app_list.setAdapter(adapter_down);
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PublicAccount pa = (PublicAccount) parent.getItemAtPosition(position);
				// Subscribed accounts ("1") with an indexUrl open WebActivity with that url and
				// the appId. Subscribed accounts without one open MessageDetailViewActivity as a
				// "p2p" session, using appId for both record ids. Any other status opens
				// PublicNumInfoActivity.
				if (pa.subscribeStatus.equals("1")) {
					if(!StringUtil.isBlank(pa.indexUrl)) {
						Intent it = new Intent(MyPublicNumActivity.this,WebActivity.class);
						it.putExtra("url", pa.indexUrl);
						it.putExtra("publicId", pa.appId);
						MyPublicNumActivity.this.startActivity(it);
					} else {
						Intent intentMess = new Intent();
						intentMess.putExtra("sessionType", "p2p");
						intentMess.putExtra("messtype", "3");
						intentMess.putExtra("record_DB_ID", pa.appId);
						intentMess.putExtra("recordID", pa.appId);
						intentMess.setClass(MyPublicNumActivity.this,MessageDetailViewActivity.class);
						startActivity(intentMess);
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("public_id", pa.appId);
					intent.setClass(MyPublicNumActivity.this,PublicNumInfoActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private void initView() {
		app_list = (ListView) this.findViewById(R.id.app_list);
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setOnClickListener(onClickAvoidForceListener);
		TextView tv = (TextView) findViewById(R.id.common_title_view);
		tv.setText("我的应用");
		/** ----------------search----------------- **/
		seacherView = findViewById(R.id.contact_seacher_layout);
		seacherView.setOnClickListener(onClickAvoidForceListener);
		seacherTitle = findViewById(R.id.contact_seacher_windowtitle);
		searchFragmentLayout = findViewById(R.id.fragment_market);
		
		// 应用列表刷新广播绑定
		IntentFilter intentFilter3 = new IntentFilter("APP_REFRESH_BROADCAST");
		// Registered here and unregistered in onDestroy. HomeAppSortActivity sends this action
		// after a successful save.
		registerReceiver(PublicAttentionBrodcastReceiver, intentFilter3);
	}

	private BroadcastReceiver PublicAttentionBrodcastReceiver = new BroadcastReceiver() {
		// 应用列表刷新广播
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshListView();
		}
	};

	/**
	 * If the query throws, datalist keeps its previous contents and the adapter is refreshed with
	 * that list.
	 */
	public void refreshListView() {
		try {
			datalist = PublicAccountDao.getSubscribePublicAccount(true);
			for(PublicAccount pa : datalist){
				pa.isMyItem = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (adapter_down != null) {
			adapter_down.setDatalist(datalist);
			adapter_down.notifyDataSetChanged();
		}
	}

	// 按钮点击事件
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(final View v) {
			int i = v.getId();
			if (i == R.id.contact_seacher_layout) {
				// The title's bottom edge sets the slide distance; if it is 120, the layout moves
				// up 120 pixels.
				seacherOffsetY = seacherTitle.getBottom();
				TranslateAnimation translateAnimation = new TranslateAnimation(
						0.0f, 0.0f, 0.0f, -seacherOffsetY);
				translateAnimation.setDuration(200); // 设置动画显示周期
				// fillAfter keeps the layout in its moved position while the search screen is
				// shown, until onActivityResult runs the reverse animation.
				translateAnimation.setFillAfter(true);
				translateAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent intent = new Intent();
						intent.setClass(MyPublicNumActivity.this, SearchHnuAppActivity.class);
						// Request code 1000 is passed, but onActivityResult checks only the result
						// code.
						MyPublicNumActivity.this.startActivityForResult(intent,1000);
						MyPublicNumActivity.this.overridePendingTransition(R.anim.seacher_in, R.anim.seacher_out);
					}
				});

				searchFragmentLayout.startAnimation(translateAnimation);
			} else if (i == R.id.common_top_left_layout) {
				MyPublicNumActivity.this.finish(); // back
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 999 slides the layout back down from -seacherOffsetY to 0; any other
		// result leaves it shifted.
		if (resultCode == 999) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -seacherOffsetY, 0.0f);
			translateAnimation.setDuration(200); // 设置动画显示周期
			translateAnimation.setFillAfter(true);
			searchFragmentLayout.startAnimation(translateAnimation);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(PublicAttentionBrodcastReceiver);
	}
}
