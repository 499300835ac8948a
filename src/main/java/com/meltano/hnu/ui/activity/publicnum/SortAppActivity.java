/*
 * Shows the public accounts of one category and sends a tapped row to a web page, a message thread
 * or an account info screen. onCreate first calls initData. initData reads the category from the
 * launching intent, loads the list through AppUtil.calculation and sets the title. Only after that
 * is the adapter built over the list. Row taps look up the same list by position and pick the
 * target screen from the account's id prefix, subscription state, type and index URL. The left
 * back layout finishes the activity.
 */
package com.meltano.hnu.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.adapter.AppNewListViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.HnuSSOUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;

import java.util.ArrayList;
import java.util.List;

public class SortAppActivity extends BaseMSCActivity {
	/**
	 * Replaced in initData; the adapter is created afterwards so that it holds the loaded list,
	 * not this empty one.
	 */
	private List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	private AppNewListViewAdapter adapter_down;
	private ListView app_list;
	private String type = "";
	private View returnButton;
	private TextView topTitleTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_arrange_app);
		this.findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		// Must run before the adapter is created, because it swaps datalist for a new list; an
		// adapter built earlier would keep showing the empty initial list.
		initData();
		adapter_down = new AppNewListViewAdapter(datalist,this,getImageFetcherInstance(getApplicationContext()));
		app_list = (ListView) findViewById(R.id.app_arrange);
		app_list.setAdapter(adapter_down);
		returnButton = WindowTitleUtil.getLeftBackLayout(SortAppActivity.this);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		returnButton.setVisibility(0);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				PublicAccount publicAccount = datalist.get(position);
					// Only ids containing "PUB_" go through the subscription check; any other id
					// opens the info screen directly. For example, a subscribed "PUB_a" of type
					// "3" with a non-blank indexUrl opens WebActivity, while the same account with
					// a blank URL opens its message thread.
					if(publicAccount.appId.contains("PUB_")){
				
                    //如果公共号已订阅
                    if(publicAccount.subscribeStatus.equals("1")){
                        //如果是应用号并且url不为空，则跳转至url
                        if("3".equals(publicAccount.type)&&!StringUtil.isBlank(publicAccount.indexUrl)){
                            Intent intent = new Intent(SortAppActivity.this.getApplicationContext(), WebActivity.class);
                            intent.putExtra("url", HnuSSOUtil.encodeURL(publicAccount.indexUrl));
                            SortAppActivity.this.startActivity(intent);
                        }else{
                            // Any subscribed account not opened as a web page, including type "3"
                            // with a blank URL, lands in its p2p message thread with messtype "3"
                            // and its appId as both record keys.
                            Intent intentMess = new Intent();
                            intentMess.putExtra("sessionType", "p2p");
                            intentMess.putExtra("messtype", "3");
                            intentMess.putExtra("record_DB_ID", publicAccount.appId);
                            intentMess.putExtra("recordID", publicAccount.appId);
                            intentMess.setClass(SortAppActivity.this.getApplicationContext(), MessageDetailViewActivity.class);
                            SortAppActivity.this.startActivity(intentMess);
                        }
                    }else{
                        //未订阅，跳转至公共号详情界面
                        Intent intent = new Intent();
                        intent.putExtra("public_id", datalist.get(position).appId);
                        intent.setClass(SortAppActivity.this.getApplicationContext(), PublicNumInfoActivity.class);
                        SortAppActivity.this.startActivity(intent);
                    }
					}else{
						Intent intent = new Intent();
						intent.putExtra("public_id",publicAccount.appId);
						intent.setClass(SortAppActivity.this, PublicNumInfoActivity.class);
						startActivity(intent);
					}
			}
		});
		adapter_down.notifyDataSetChanged();
	}

	private void initData() {
		Intent intent = getIntent();
		// typeName selects which accounts are loaded; typeValue is used only as the text shown in
		// the title.
		String typeName = intent.getStringExtra("typeName");
		String typeValue = intent.getStringExtra("typeValue");
		datalist = AppUtil.calculation(typeName);
		TextView topTitleTextView=(TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText(typeValue);
	  }

	private OnClickAvoidForceListener onClickAvoidForceListener=new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View view) {
			if(view.getId()==R.id.common_top_left_layout){
				finish();
			}
		}
	};
}
