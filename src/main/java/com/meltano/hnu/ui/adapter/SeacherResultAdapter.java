/*
 * Shows search results as a flat list of contacts with three row kinds: header rows for items
 * flagged isSplit, group rows for TYPE "O", and person rows for everything else. getItemViewType
 * picks the kind, and getView sends each item to the matching builder, which reuses the recycled
 * view handed to it. Header rows are disabled so they cannot be clicked. The data list is set from
 * outside; getCount reports 0 when StringUtil.isObjEmpty says it is empty.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.holder.ContactsHolder;
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

public class SeacherResultAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private BitmapUtils bitmapUtils;
    private List<Contact> dataList;

    public SeacherResultAdapter(Context context, BitmapUtils bitmapUtils) {
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
    }

    public void setDataList(List<Contact> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return StringUtil.isObjEmpty(dataList) ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * isSplit is checked first, so a header row with TYPE "O" is still drawn as a header. For
     * example, isSplit false with TYPE "U" gives type 2.
     */
    @Override
    public int getItemViewType(int position) {
        Contact contact = dataList.get(position);
        int type = 0;
        if (contact.isSplit) {
            type = 0;
        } else {
            if ("O".equals(contact.TYPE)) {
                type = 1;
            } else {
                type = 2;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Three types let the list view pass each builder only recycled views of its own layout,
        // which the tag casts in the builders depend on.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = dataList.get(position);
        int type = getItemViewType(position);
        View view = null;
        switch (type) {
            case 0:
                view = getSplitView(convertView, contact);
                break;
            case 1:
                view = getOrgView(convertView, contact);
                break;
            case 2:
                view = getUserView(convertView, contact);
                break;
            default:
                break;
        }
        return view;
        
    }
    
    /**
     * Reuses the ContactsHolder from the tag, or makes one with 0 as its last argument, and binds
     * the contact to it on every call. Setting the tag again is harmless when the holder was
     * already there.
     */
    private View getUserView(View convertView, Contact contact) {
    	if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.item_fragment_contact_list, null);
        }
    	 Object tag = convertView.getTag();
         ContactsHolder holder;
         if (tag == null) {
             holder = new ContactsHolder(convertView, bitmapUtils,0);

         } else {
             holder = (ContactsHolder) tag;
         }
         holder.setValue(contact);
         convertView.setTag(holder);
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
		// A group with a non-empty headImages value shows the combined IconsView; otherwise the
		// single head image is loaded from HEAD_IMG. Both branches set both views' visibility so a
		// recycled row does not keep the other state.
		if (bean.headImages != null && bean.headImages.length() > 0) {
			// 更新群组头像
			viewHolder.ivHeadImg.setVisibility(View.GONE);
			viewHolder.iconsView.setVisibility(View.VISIBLE);
			viewHolder.iconsView.setImageIcons(bean.headImages);
		}else {
			viewHolder.ivHeadImg.setVisibility(View.VISIBLE);
			bitmapUtils.loadImage(bean.HEAD_IMG, viewHolder.ivHeadImg);
			viewHolder.iconsView.setVisibility(View.GONE);
		}
    	return convertView;
	}

    // 分割界面
    private View getSplitView(View convertView, Contact contact) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_group_title, null);
        }

        // Header rows store no holder, so the text view is found on every call.
        TextView treeText = (TextView) convertView.findViewById(R.id.treetext);
        treeText.setText(contact.NAME);
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        Contact contact = dataList.get(position);
        // Header rows return false, so taps on them are ignored.
        return !contact.isSplit;
    }
    
    /**
     * Holds the group row's views so getOrgView does not look them up again for a recycled row.
     */
    private class ViewHolder {
        public TextView tvName;
        public ImageView ivHeadImg;
        public IconsView iconsView;
    }
}
