/*
 * Lists the contacts that ContactDao returns for the "groupid" extra of the launching intent, with
 * a SideBar letter index beside the list. onCreate loads the contacts, sets up the title bar and
 * back button, and binds a ContactsAdapter to the ListView. It then calls initIndexBar, which
 * gives the SideBar the list, the adapter's letter set and a hidden floating TextView that the bar
 * can show.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.ContactsAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.SideBar;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

public class GroupPeopleInfoActivity extends BaseMSCActivity {

	private ListView listview;
	protected SideBar indexBar;
	protected ContactsAdapter contractAdapter;
	/**
	 * Stays null if the query throws, and that null is what setDataList then receives.
	 */
	private List<Contact> contactList = null;
	private String groupid = null;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_people_info);
		groupid = this.getIntent().getStringExtra("groupid");
		try {
			contactList = ContactDao.getLeftNodeContact(groupid);
		} catch (SQLException e) {
			// A failed query is only logged, and the screen still opens.
			e.printStackTrace();
		}

		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.common_title_view)).setText("群组人员");
		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				GroupPeopleInfoActivity.this.finish();
			}
		});
		
		listview = (ListView) findViewById(R.id.listview_contacts_grouppeoplename);
		contractAdapter = new ContactsAdapter(this,getImageFetcherInstance(this));
		contractAdapter.setDataList(contactList);
		listview.setAdapter(contractAdapter);
		// Runs last because it reads both listview and contractAdapter, and it takes the letter
		// set only after setDataList.
		initIndexBar();
	}

	protected void initIndexBar() {
		mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		indexBar = (SideBar) this.findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
		indexBar.setListView(listview,contractAdapter.getIncludeAlaphSet());
		mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// The overlay takes neither focus nor touches, so key and touch events still reach the
		// activity window below it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		// This adds the letter overlay straight to the window manager, outside the layout; it is
		// removed again in onDestroy.
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		indexBar.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Removes the overlay only when both fields were assigned, so no removeView is made for a
		// view that was never added.
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		super.onDestroy();
	}

}
