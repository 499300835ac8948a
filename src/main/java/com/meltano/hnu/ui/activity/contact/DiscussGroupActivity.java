/*
 * Shows the user's discussion-group chats in a list. It loads the chat contacts from ContactDao,
 * fills in each one's head icons, and binds the list to a CategoryOrgAdapter. Tapping a row opens
 * that chat in MessageDetailViewActivity. The search box and the title-bar menu start the search,
 * create and scan screens. A receiver for the ContactChangeMessage broadcast reloads the list
 * through refresh() from the end of initView until onDestroy unregisters it.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.zzxing.CaptureActivity;
import com.meltano.hnu.ui.adapter.CategoryOrgAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

public class DiscussGroupActivity extends BaseMSCActivity {
	private TextView title;
	private ListView listView;
	private CategoryOrgAdapter orgAdapter;
	/**
	 * Each load replaces this with a new list rather than changing the old one in place.
	 */
	private List<Contact> dataList;  //数据源

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discuss_group);
		// initData must run before initView, because initView hands dataList to the adapter;
		// swapped, the adapter would receive the unset field.
		initData();
		initView();

	}

	/**
	 * Runs one queryChats call plus one getChatIcons query per chat, so 4 chats cost 5 queries. If
	 * queryChats throws, dataList stays unset (null on the first call). If the loop throws, the
	 * remaining contacts keep no icons.
	 */
	private void initData() {
		try {
			dataList = ContactDao.queryChats();
			for (Contact c : dataList) {
				c.headImages = ContactDao.getChatIcons(c.ID);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does the same load as initData and then gives the new list to the adapter, so the ListView
	 * redraws. It relies on orgAdapter existing, which holds because the receiver that calls it is
	 * registered only after the adapter is built.
	 */
	private void refresh() {
		try {
			dataList = ContactDao.queryChats();
			for (Contact c : dataList) {
				c.headImages = ContactDao.getChatIcons(c.ID);
			}

			orgAdapter.setDataList(dataList);
			orgAdapter.notifyDataSetChanged();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	
	private void initView() {
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title = (TextView) findViewById(R.id.common_title_view);
		listView = (ListView) findViewById(R.id.discuss_listView);

		
		orgAdapter = new CategoryOrgAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));

		orgAdapter.setDataList(dataList);
		
		title.setVisibility(View.VISIBLE);
		listView.setAdapter(orgAdapter);
		title.setText("讨论组");
		
		EditText seacherEdit = (EditText) findViewById(R.id.comm_search_edit);
		seacherEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DiscussGroupActivity.this,ContactSearchActivity.class);
				startActivity(intent);
			}
		});

		View linBtn = WindowTitleUtil.getRightLayout(this,0);
		linBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {   
				// The menu positions 0, 1 and 2 match the three titles in order. Only the two
				// create entries set DE's add-member type before launching, and the scan entry
				// leaves it untouched.
				getPopupWindow(new String[] {"创建群组","创建讨论组","扫一扫进群"}, 
						new int[]{R.drawable.creategroup,R.drawable.createchat,R.drawable.scan},
						findViewById(R.id.windowtitle), 
						new PopupWindowListener() {
					@Override
					public void onClick(int position, String menuTitle) {
						switch (position) {
						case 0:
							Intent intent = new Intent();
							DE.setAddMemberType("createGroup");
							intent.setClass(getApplicationContext(), CreateGroupActivity.class);
							startActivity(intent);
							break;
						case 1:
							Intent intent2 = new Intent();
							DE.setAddMemberType("createChat");
							intent2.setClass(getApplicationContext(), AddMemberContactActivity.class);
							startActivity(intent2);
							break;
						case 2:
							Intent intent3 = new Intent();
							intent3.setClass(getApplicationContext(), CaptureActivity.class);
							startActivity(intent3);
							break;
						}
					}
				});
				
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter's item at the tapped position is cast to Contact. The intent carries
				// the contact's local key PK_ID and its chat ID, plus fixed messtype and
				// sessionType strings.
				Contact selectContrat = (Contact)orgAdapter.getItem(position);
				Intent intentMess = new Intent();
				intentMess.putExtra("record_DB_ID",selectContrat.PK_ID);
				intentMess.putExtra("recordID", selectContrat.ID);
				intentMess.putExtra("messtype","5");
				intentMess.putExtra("sessionType", "p2g");
				intentMess.setClass(DiscussGroupActivity.this, MessageDetailViewActivity.class);
				startActivity(intentMess);
			}
		});
		
		// reload the chat list whenever contacts change
		IntentFilter intentFilter2 = new IntentFilter("ContactChangeMessage");
		// Registration happens last, after orgAdapter is set, so a broadcast can never reach
		// refresh() while the adapter is null.
		registerReceiver(ContactChangeBroadcastReceiver, intentFilter2);
	}
	
	/**
	 * Created by a field initializer when the activity is constructed, so it is already set when
	 * initView registers it.
	 */
	private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	refresh();
        }  
    };
    
    @Override
	protected void onDestroy() {
		if (ContactChangeBroadcastReceiver != null) {
			unregisterReceiver(ContactChangeBroadcastReceiver);
		}
		super.onDestroy();
	}
}
