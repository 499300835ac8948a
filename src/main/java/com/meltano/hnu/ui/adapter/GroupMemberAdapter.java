/*
 * Shows group members with the same two row types and checkbox selection as the contacts list, but
 * uses the given list as it is. Nothing is sorted and no header rows are inserted, so any header
 * must already be a Contact with isSplit true. getView sends each row to a header or member
 * builder depending on isSplit. Checked members are collected in choosedContacts for callers to
 * read.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.holder.ContactsHolder;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter implements SectionIndexer {
	
	private BitmapUtils imageFetcher;
	private Context mContext;
	private LayoutInflater inflater = null;
	protected List<Contact> list = null;
	private int tyep = 0;
	private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();

	private HashSet<String> includeMap = new HashSet<String>();
	
	private HashSet<Contact> choosedContacts = new HashSet<Contact>();
	
	public GroupMemberAdapter(Context context, BitmapUtils imageFetcher) {
		super();
		this.imageFetcher = imageFetcher;
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	public List<Contact> getList() {
		return list;
	}

	public void setType(int type) {
		this.tyep = type;
	}
	
	
	public HashSet<Contact> getChoosedContact() {
		return choosedContacts;
	}

	public HashSet<String> getIncludeAlaphSet() {
		return includeMap;
	}


	/**
	 * The list is stored without copying or sorting; header rows must already be in it.
	 */
	public void setDataList(List<Contact> conList) {
		this.list = conList;
	}

	@Override
	public int getCount() {
		return (null == list) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows, marked by isSplit, cannot be clicked.
		return !list.get(position).isSplit;
	}


	@Override
	public int getItemViewType(int position) {
		Contact contact = list.get(position);
		// Type 0 is a header and type 1 is a member; getViewTypeCount returns 2 so each type is
		// recycled only as its own kind.
		return contact.isSplit ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}


	/**
	 * 视图
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View convertView = null;
		Contact bean = list.get(position);
		final int type = getItemViewType(position);
		switch (type) {
		case 0:
			convertView = getSplitView(view,bean);
			break;
		case 1:
			convertView = getListView(view,bean);
			break;
		}
		return convertView;
	}

	private View getListView(View view,final Contact contact) {
		
		if (view == null) {
			// Member rows use the group-members layout; ContactsHolder binds it just as it binds a
			// contacts row.
			view = inflater.inflate(R.layout.item_activity_group_members, null);
		}

		// The holder is created once per inflated view and then reused through the tag.
		ContactsHolder holder = (ContactsHolder) view.getTag();
		if (holder == null) {
			holder = new ContactsHolder(view, imageFetcher,tyep);
		}
		
		holder.setValue(contact);
		
		view.setTag(holder);
		
        // The listener is replaced before setChecked. The resulting callback then changes the set
        // for this row's member, not the one the recycled view showed before.
        holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
				if(isCheck)
				{
					choosedContacts.add(contact);//保存选中的记录
					
					// From the 99th selected member on, a warning toast is shown; the member is
					// still added.
					if(choosedContacts.size() >= 99)
					{
						ToastManager.getInstance(mContext).showToast("群组成员不能超过100，当前已经选择了99人!");
					}
				}
				else
				{
					choosedContacts.remove(contact);//取消选中的记录
				}
				
			}
		});
		
		// The checkbox state comes from the selection set, so it stays correct after scrolling.
		holder.itemCkbBox.setChecked(choosedContacts.contains(contact));

		return view;
	}

	private View getSplitView(View view,final Contact bean) {

		if (view == null) {
			view = inflater.inflate(R.layout.layout_group_title, null);
		}

		TextView treeText = (TextView) view.findViewById(R.id.treetext);

		treeText.setText(bean.NAME);

		return view;
	}
	
	/**
	 * 根据字符判断索引位置
	 */
	public int getPositionForSection(int section) {

		// The section's character code is turned into a one-letter key, so 65 is looked up as "A";
		// a letter with no entry returns -1.
		String alphabet = String.valueOf((char) section);

		if(pyMap.containsKey(alphabet)) {
			return pyMap.get(alphabet);
		} else {
			return -1;
		}
	}
	
	public Object[] getSections() {

		return null;
	}
	

	public int getSectionForPosition(int position) {

		return 0;
	}
}
