/*
 * Backs an expandable contact list in which each top-level Contact is a group and its
 * childContacts are the rows. It also implements the pinned-header contract: getHeaderState
 * decides how the floating header is shown for the current scroll position, configureHeader puts
 * the group name on it, and a SparseIntArray records a click status for each group. getHeaderState
 * asks the ExpandableListView passed to the constructor whether a group is expanded.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.holder.ContactsHolder;
import com.meltano.hnu.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

public class ContactExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    private List<Contact> list;
    private ExpandableListView listView;
    /**
     * Click status by group position; a group never set reads as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();

    public ContactExpandableAdapter(Context context, List<Contact> list, BitmapUtils bitmapUtils, ExpandableListView listView) {
        this.inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.list = list;
        this.listView = listView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group or its child list is null, rather than throwing.
        Contact group = list.get(groupPosition);
        if (group != null) {
            if (group.childContacts != null) {
                return group.childContacts.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, for example group 2 child 5 gives 2005; ids stay
        // distinct only while every group has fewer than 1000 children.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Contact contact = (Contact) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_contact_expandable_list, null);
        }
        ContactsHolder viewHolder;
        Object tag = convertView.getTag();
        // A freshly inflated row has no tag yet, so its ContactsHolder is built once here and
        // stored below.
        if (tag == null) {
            viewHolder = new ContactsHolder(convertView, bitmapUtils, 0);
        } else {
            viewHolder = (ContactsHolder) tag;
        }
        viewHolder.setValue(contact);
        convertView.setTag(viewHolder);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative group position reports no children instead of indexing the list.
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Contact contact = (Contact) getGroup(groupPosition);
        GroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_group, null);
            viewHolder = new GroupViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.ivHeadImg = (ImageView) convertView
                    .findViewById(R.id.iv_head_img);
            viewHolder.tvName = (TextView) convertView
                    .findViewById(R.id.tv_name);
            viewHolder.ivExpand = (ImageView) convertView
                    .findViewById(R.id.iv_expand);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Shows the name followed by the contact's number in parentheses.
        viewHolder.tvName.setText(contact.NAME + "(" + contact.number + ")");
        viewHolder.ivHeadImg.setImageResource(contact.imageRId);
        // The arrow icon follows the expand state passed in on each bind.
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

    private class GroupViewHolder {
        public TextView tvName;
        public ImageView ivExpand;
        public ImageView ivHeadImg;
    }

    // Header states: 0 = gone, 1 = visible, 2 = pushed up
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Example: with 3 children, child 2 is the last row and gives 2, so the next group's
        // header pushes this one up. Position -1 on a collapsed group gives 0. If a group has no
        // children, childCount - 1 is -1, so the group row itself returns 2.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1
                && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(View header, int groupPosition,
                                int childPosition, int alpha) {
        // Only the group name is bound; the alpha argument is not applied.
        Contact group = (Contact) getGroup(groupPosition);
        ((TextView) header.findViewById(R.id.groupto)).setText(group.NAME);
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);

    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        // indexOfKey tells a missing entry from a stored one, so groups that were never set
        // default to 0.
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }
}
