/*
 * Turns a flat list of contacts into a sectioned list for a list view. setDataList sorts the
 * contacts with PinyinComparator and puts a header row before the first contact of each initial
 * letter. getPositionForSection uses the saved header rows to jump from a side-bar letter to its
 * place in the list. Rows are told apart by Contact.isSplit, which decides both the view type and
 * whether the row is clickable. Each contact row's checkbox adds its contact to or removes it from
 * choosedContacts, the set of selected contacts that callers read.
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
import com.meltano.hnu.uitls.PinyinComparator;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 位置显示在头部sideBar 对应属性a 内容显示在list下 对应属性b
 * 初始用hashmap对应不同位数与首字符 加速滚动sideBar时a到b的查找速度。
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
	
	private BitmapUtils imageFetcher;
	private Context mContext;
	private LayoutInflater inflater = null;
	protected List<Contact> list = null;
	private int tyep = 0;
	/**
	 * Maps each initial letter to the list row of its header; it is rebuilt by every dataSort
	 * call.
	 */
	private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();

	/**
	 * Holds every initial letter that has at least one contact in the current data; callers read
	 * it through getIncludeAlaphSet.
	 */
	private HashSet<String> includeMap = new HashSet<String>();
	
	/**
	 * Holds the checked contacts across scrolling. Recycled rows take their checkbox state from
	 * this set, not from the view.
	 */
	private HashSet<Contact> choosedContacts = new HashSet<Contact>();
	
	public ContactsAdapter(Context context, BitmapUtils imageFetcher) {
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

	protected List<Contact> dataSort(List<Contact> tempDefineBeanList) {
		List<Contact> list = new ArrayList<Contact>();

		if (null != tempDefineBeanList) {
			// Sorting an array copy leaves the caller's list in its own order; the result is a new
			// list.
			Object[] objects = tempDefineBeanList.toArray();
			Arrays.sort(objects, new PinyinComparator());
			// Both lookups are cleared so that a second setDataList call keeps no letters from the
			// previous data.
			pyMap.clear();
			includeMap.clear();
			for (int j = 0; j < objects.length; j++) {
				Contact bean1 = (Contact) objects[j];
				String py = "#";
				
				if(!StringUtil.isBlank(bean1.QP))
				{
					// A contact's initial is the upper-cased first character of QP, so "zhang"
					// gives "Z"; a blank QP falls back to "#".
					py =  bean1.QP.substring(0, 1).toUpperCase(Locale.getDefault());
				}
				
				includeMap.add(py);
				
				if (!pyMap.containsKey(py)) {

					// Stores the row of the letter's header: for A,A,B the list is H(A),A,A,H(B),B,
					// so pyMap keeps B→3.
					pyMap.put(py, list.size());
					// A header is a new Contact with NAME set to the letter and isSplit set to
					// true; isEnabled and getItemViewType read isSplit to treat the row as a
					// header.
					Contact defineBean = new Contact();
					defineBean.NAME = py;
					defineBean.isSplit = true;
					list.add(defineBean);
				}
				list.add(bean1);
			}
		}
		return list;
	}

	public void setDataList(List<Contact> conList) {
		this.list = dataSort(conList);
	}

	@Override
	public int getCount() {
		return (null == list) ? 0 : list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return !list.get(position).isSplit;
	}


	@Override
	public int getItemViewType(int position) {
		Contact contact = list.get(position);
		return contact.isSplit ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list view recycle header rows only as headers and contact rows
		// only as contacts.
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
			view = inflater.inflate(R.layout.item_fragment_contact_list, null);
		}

		// The holder is stored in the view's tag, so a recycled row reuses the holder it already
		// has.
		ContactsHolder holder = (ContactsHolder) view.getTag();
		if (holder == null) {
			holder = new ContactsHolder(view, imageFetcher,tyep);
		}
		
		holder.setValue(contact);
		
		view.setTag(holder);
		
        // A new listener is attached before setChecked below. The call then reports to the
        // listener for this row's contact, not the contact the recycled view showed before. Adding
        // to or removing from the set is harmless when the state does not change.
        holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
				if(isCheck)
				{
					choosedContacts.add(contact);//保存选中的记录
					
					// The toast appears once 99 or more contacts are selected; the contact is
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

		// The section is read as a character code, so 66 becomes "B" and gives B's header row, or
		// -1 when no contact starts with B.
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
