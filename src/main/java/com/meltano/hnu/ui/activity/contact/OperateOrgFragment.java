/*
 * Shows the organization contacts in a list and reports the tapped contact to the host activity.
 * onCreateTaskLoadData stores the query result in orgContactList. onEndTaskAddView then builds the
 * list over that same list object. onAttach captures the host as an OnOrgItemChoosedListener. The
 * click handler reads the contact at the tapped position and passes it to that listener.
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.ContactOrgAdapter;
import com.meltano.hnu.ui.fragment.BaseContactFragment;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

public class OperateOrgFragment extends BaseContactFragment{
	
	private ContactOrgAdapter argAdapter;
	private List<Contact> orgContactList;
	private ListView listview;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity has to implement OnOrgItemChoosedListener. If it does not, the
			// exception is only printed and onChoosedListener stays null.
			onChoosedListener = (OnOrgItemChoosedListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		try {
			// The result goes into the field, not the return value. On SQLException the field
			// keeps its previous value, which is null on a first load.
			orgContactList = ContactDao.queryAllOrgWithCountNoStranger();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected Object onEndTaskAddView(Object result) {
		// When the fragment has no root view, nothing is built and the loaded list goes unused.
		if (getView() != null) {
			convertView = inflater.inflate(R.layout.layout_organization_listview, null);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			listview = (ListView) convertView.findViewById(R.id.organization_list_view_slidemenu_beack);
			// The create-group and activity sections of the shared layout are hidden, so only the
			// list is left.
			convertView.findViewById(R.id.organization_create_gruop).setVisibility(View.GONE);
			convertView.findViewById(R.id.organization_activie_layout).setVisibility(View.GONE);
			argAdapter = new ContactOrgAdapter(getActivity(), getImageFetcherInstance(getActivity()));
			// The adapter gets the same list instance that the click handler indexes by position,
			// so rows and positions line up.
			argAdapter.setDataList(orgContactList);
			listview.setAdapter(argAdapter);
			listview.setOnItemClickListener(onItemClickAvoidForceListener);
		}
		return null;
	}
	
	/**
	 * 更新组织界面的回调接口
	 */
	public interface OnOrgItemChoosedListener {
		void onOrgChoosedResponse(Contact orgContact);
	}

	private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

				String orgId = orgContactList.get(position).ID;
				Contact selectContrat = orgContactList.get(position);
				onChoosedListener.onOrgChoosedResponse(selectContrat);
				argAdapter.notifyDataSetChanged();
		}
	};

	private OnOrgItemChoosedListener onChoosedListener;

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
