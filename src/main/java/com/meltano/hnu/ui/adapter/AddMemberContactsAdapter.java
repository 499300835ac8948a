/*
 * Backs a flat, alphabetically indexed contact list for picking group members. When sorting is
 * requested, dataSort orders the contacts with PinyinComparator and inserts a divider Contact
 * before the first contact of each initial, recording that divider's row in pyMap so
 * getPositionForSection can jump to a letter. getView picks one of three row layouts: divider,
 * entries whose TYPE is O, and people with a checkbox. Ticking a person adds it to the shared
 * DE.getAddedMembers() collection by ID and notifies the OnMemberChangedListener, and each bind
 * re-syncs the checkbox with that collection.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.adapter.holder.ContactsHolder;
import com.meltano.hnu.ui.views.IconsView;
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
 * @ClassName: AddMemberContactsAdapter
 * @Description: 添加群组成员通讯录
 */
public class AddMemberContactsAdapter extends BaseAdapter implements SectionIndexer {

    private LayoutInflater inflater = null;
    // 获取数据
    protected List<Contact> list = null;
    // 索引提
    private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
    // 下标
    private HashSet<String> includeMap = new HashSet<String>();
    private BitmapUtils bitmapUtils;
    private Context mContext;
    private OnMemberChangedListener onMemberChangedListener;

    public AddMemberContactsAdapter(Context context, BitmapUtils imageFetche, List<Contact> list, OnMemberChangedListener onMemberChangedListener, boolean isSort) {
        bitmapUtils = imageFetche;
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.onMemberChangedListener = onMemberChangedListener;
        // When isSort is false the list is shown as given and pyMap and includeMap stay empty, so
        // getPositionForSection returns -1 for every letter.
        if (isSort)
            this.list = dataSort(list);
        else
            this.list = list;
    }

    public AddMemberContactsAdapter(Context context, BitmapUtils imageFetche, List<Contact> list, OnMemberChangedListener onMemberChangedListener) {
        this(context, imageFetche, list, onMemberChangedListener, true);
    }

    /**
     * 获取数据项下标
     */
    public HashSet<String> getIncludeAlaphSet() {
        // Returns the live set filled by dataSort, not a copy, holding each initial that has at
        // least one contact.
        return includeMap;
    }

    /**
     * 数据排序
     */
    protected List<Contact> dataSort(List<Contact> conList) {
        // Builds a new list, so the caller's list keeps its own order; a null input gives an empty
        // list and leaves both maps as they were.
        List<Contact> list = new ArrayList<Contact>();
        if (conList != null) {
            Object[] linkContacts = conList.toArray();
            // Dividers are added only the first time an initial is seen, so the comparator must
            // keep contacts with the same initial next to each other; otherwise a later run of
            // that initial would fall under another letter's divider.
            Arrays.sort(linkContacts, new PinyinComparator());
            pyMap.clear();
            includeMap.clear();
            for (int i = 0; i < linkContacts.length; i++) {
                Contact cont = (Contact) linkContacts[i];
                // Contacts with a blank QP are grouped under #.
                String alphabet = "#";
                if (!StringUtil.isBlank(cont.QP)) {
                    // Only the first character of QP, upper-cased, picks the section, e.g. QP
                    // zhangsan goes under Z.
                    alphabet = cont.QP.substring(0, 1).toUpperCase(Locale.getDefault());
                }
                includeMap.add(alphabet);
                if (!pyMap.containsKey(alphabet)) {
                    // The stored index is the row of the letter's divider in the result.
                    pyMap.put(alphabet, list.size());
                    // If the sorted contacts are an, bo, bai, the result is [A, an, B, bo, bai]
                    // with pyMap A to 0 and B to 2; each divider is a bare Contact whose NAME is
                    // the letter and whose isSplit is true.
                    Contact contact = new Contact();
                    contact.NAME = alphabet;
                    contact.isSplit = true;
                    list.add(contact);
                }
                list.add(cont);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
    public int getItemViewType(int position) {
        Contact contact = list.get(position);
        // Types are 0 for dividers, 1 for entries whose TYPE is O and 2 for everyone else;
        // getViewTypeCount must stay 3 so the list only hands back a recycled view of the same
        // type.
        if (contact.isSplit) {
            return 0;
        } else {
            if ("O".equals(contact.TYPE)) {
                return 1;
            }
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Contact bean = list.get(position);
        // Each helper assumes a non-null convertView was built by itself, which the view-type
        // split ensures, so its tag cast holds.
        switch (getItemViewType(position)) {
            case 0:
                v = getSplitView(convertView, bean);
                break;
            case 1:
                v = getOrgView(convertView, bean);
                break;
            case 2:
                v = getUserView(convertView, bean);
                break;
        }
        return v;
    }

    private View getUserView(View convertView, final Contact bean) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_contact_list, null);
        }
        // The holder is created and tagged only once per inflated view; later binds reuse it.
        ContactsHolder holder = (ContactsHolder) convertView.getTag();
        if (holder == null) {
            holder = new ContactsHolder(convertView, bitmapUtils, 1);
            convertView.setTag(holder);
        }
        holder.setValue(bean);
        // Re-attached on every bind so it closes over the current contact, and set before the sync
        // below so toggling a recycled box never runs a listener bound to the previous contact.
        holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (!isCheck) {// 移除已经选中的人员
                    // Stops after removing the first match so iteration does not continue over the
                    // changed collection; no match means no callback.
                    for (Contact contact : DE.getAddedMembers()) {
                        if (contact.ID.equals(bean.ID)) {
                            DE.getAddedMembers().remove(contact);
                            onMemberChangedListener.onChanged();
                            break;
                        }
                    }
                    return;
                }
                // At 99 chosen members a new tick is refused with a toast.
                if (DE.getAddedMembers().size() >= 99) {
                    ToastManager.getInstance(mContext).showToast("群组成员不能超过100，当前已经选择了99人!");
                    return;
                }
                if (!isMemberAdded(bean)) {
                    DE.getAddedMembers().add(bean);
                    onMemberChangedListener.onChanged();

                }

            }
        });
        // 判断状态
        if (holder.itemCkbBox.isChecked() != isMemberAdded(bean)) {
            // Flips only on mismatch; the flip goes through the listener above, which adds or
            // removes nothing since the collection already agrees.
            holder.itemCkbBox.setChecked(holder.itemCkbBox.isChecked() ? false : true);
        }
        return convertView;
    }

    private View getOrgView(View convertView, Contact bean) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_add_member_search_group, null);

            viewHolder = new ViewHolder();
            viewHolder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
            viewHolder.iconsView = (IconsView) convertView.findViewById(R.id.view_icons);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(bean.NAME);
        // A non-empty headImages string is drawn by IconsView in place of the single avatar,
        // otherwise HEAD_IMG is loaded into the ImageView; both views get a visibility in each
        // branch because a recycled row may have been left in the other state.
        if (bean.headImages != null && bean.headImages.length() > 0) {
            viewHolder.ivHeadImg.setVisibility(View.GONE);
            viewHolder.iconsView.setVisibility(View.VISIBLE);
            viewHolder.iconsView.setImageIcons(bean.headImages);
        } else {
            viewHolder.ivHeadImg.setVisibility(View.VISIBLE);
            bitmapUtils.loadImage(bean.HEAD_IMG, viewHolder.ivHeadImg);
            viewHolder.iconsView.setVisibility(View.GONE);

        }
        return convertView;
    }

    private View getSplitView(View convertView, Contact bean) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Divider rows only need the title text, so the holder's image fields stay null for
            // them.
            convertView = inflater.inflate(R.layout.layout_group_title, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.treetext);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(bean.NAME);
        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
        public ImageView ivHeadImg;
        public IconsView iconsView;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section number is read as a character code, e.g. 66 becomes B, and looked up in
        // pyMap; -1 means no contact starts with that letter.
        String alpha = String.valueOf((char) section);
        if (pyMap.containsKey(alpha)) {
            return pyMap.get(alpha);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    public interface OnMemberChangedListener {
        void onChanged();
    }

    /**
     * Matches by ID value, so any Contact with the same ID counts as already chosen.
     */
    private boolean isMemberAdded(Contact bean) {
        for (Contact contact : DE.getAddedMembers()) {
            if (contact.ID.equals(bean.ID)) {
                return true;
            }
        }
        return false;
    }

}
