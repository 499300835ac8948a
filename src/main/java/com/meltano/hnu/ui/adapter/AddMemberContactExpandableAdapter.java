/*
 * Backs an expandable list for picking group members: each group row is a Contact whose
 * childContacts are the people under it, and each child row carries a checkbox. Ticking or
 * unticking a child adds or removes that contact in the shared DE.getAddedMembers() collection,
 * matched by ID, and then calls the OnMemberChangedListener so the screen can refresh. Every child
 * view re-syncs its checkbox with that collection when it is bound, so recycled rows show the
 * right state. It also drives a pinned group header, reporting header state from the position and
 * the ExpandableListView's expansion state, and keeps a click status per group.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.adapter.holder.ContactsHolder;
import com.meltano.hnu.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

/**
 * @ClassName: AddMemberContactExpandableAdapter
 * @Description: 添加成员时显示整个人员
 */
public class AddMemberContactExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Contact> list;
    private BitmapUtils bitmapUtils;
    private OnMemberChangedListener onMemberChangedListener;
    /**
     * Kept only to ask whether a group is expanded when the pinned header state is computed.
     */
    private ExpandableListView listView;
    /**
     * Per-group click status written by setGroupClickStatus; a group that was never written reads
     * back as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();

    public AddMemberContactExpandableAdapter(Context context, List<Contact> list, BitmapUtils bitmapUtils, ExpandableListView listView, OnMemberChangedListener onMemberChangedListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.list = list;
        this.listView = listView;
        this.onMemberChangedListener = onMemberChangedListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Contact contact = list.get(groupPosition);

        // A group without a childContacts list yields null here instead of throwing.
        if (contact != null && contact.childContacts != null) {
            return contact.childContacts.get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, e.g. group 2, child 5 gives 2005; hasStableIds reports
        // these position-derived ids as stable.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Contact bean = (Contact) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_contact_expandable_list, null);
        }
        ContactsHolder holder;
        Object tag = convertView.getTag();

        // A recycled row keeps its holder in the tag, so a new ContactsHolder is built only for a
        // freshly inflated or untagged view.
        if (tag == null) {
            holder = new ContactsHolder(convertView, bitmapUtils, 1);
        } else {
            holder = (ContactsHolder) tag;
        }
        holder.setValue(bean);
        convertView.setTag(holder);
        // The listener is replaced on every bind so it closes over this row's contact; it must be
        // set before the sync below, otherwise toggling a recycled checkbox would run the previous
        // row's listener and change the wrong contact.
        holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (!isCheck) {// 移除已经选中的人员
                    // Removes the first entry with the same ID and stops at once, so the loop
                    // never continues over the collection it has just changed; if no entry
                    // matches, nothing is removed and the listener is not called.
                    for (Contact contact : DE.getAddedMembers()) {
                        if (contact.ID.equals(bean.ID)) {
                            DE.getAddedMembers().remove(contact);
                            onMemberChangedListener.onChanged();
                            break;

                        }
                    }
                    return;
                }
                // With 99 members already chosen, a further tick is refused with a toast and
                // nothing is added.
                if (DE.getAddedMembers().size() >= 99) {
                    ToastManager.getInstance(context).showToast("群组成员不能超过100，当前已经选择了99人!");
                    return;
                }
                // Guards against adding the same ID twice when the box is ticked for a contact
                // already in the collection.
                if (!isMemberAdded(bean)) {
                    DE.getAddedMembers().add(bean);
                    onMemberChangedListener.onChanged();

                }

            }
        });

        // Flips the box only when it disagrees with the collection; the flip runs the listener
        // above, which then adds or removes nothing because the collection already matches.
        if (holder.itemCkbBox.isChecked() != isMemberAdded(bean)) {
            holder.itemCkbBox.setChecked(holder.itemCkbBox.isChecked() ? false : true);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative group position counts as a group with no children.
        if (groupPosition < 0) return 0;
        return list.get(groupPosition).childContacts.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Contact contact = (Contact) getGroup(groupPosition);
        GroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_group, null);
            viewHolder = new GroupViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.ivHeadImg = ((ImageView) convertView.findViewById(R.id.iv_head_img));
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // The group label is the name followed by its number in parentheses, e.g. NAME Sales with
        // number 12 shows Sales(12).
        viewHolder.tvName.setText(contact.NAME + "(" + contact.number + ")");
        viewHolder.ivHeadImg.setImageResource(contact.imageRId);
        // The arrow icon is set in both branches because a recycled view may still carry the other
        // icon.
        if (isExpanded) {
            viewHolder.ivExpand.setImageResource(R.drawable.expanded);
        } else {
            viewHolder.ivExpand.setImageResource(R.drawable.unexpand);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
        // 2: header pushed up, 0: header gone, 1: header visible
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        Contact group = (Contact) getGroup(groupPosition);
        TextView tv = (TextView) header.findViewById(R.id.groupto);
        // The pinned header shows only the group name, without the number used in the group row.
        tv.setText(group.NAME);
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    private class GroupViewHolder {
        public ImageView ivHeadImg;
        public TextView tvName;
        public ImageView ivExpand;
    }

    public interface OnMemberChangedListener {
        void onChanged();
    }

    /**
     * Linear scan comparing ID values, so a different Contact object with the same ID counts as
     * already added.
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
