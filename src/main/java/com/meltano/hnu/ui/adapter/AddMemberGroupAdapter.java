/*
 * Lists contact entries such as departments, with divider rows (isSplit) drawn as titles and other
 * rows showing a name plus either an IconsView of several head images or a single loaded avatar.
 * The view type separates the two kinds so a recycled row always has the matching layout.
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
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.List;

/**
 * @ClassName: AddMemberGroupAdapter
 * @Description: 添加成员时显示组织机构部门名称
 */
public class AddMemberGroupAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    protected List<Contact> list = null;
    private Context mContext;
    private BitmapUtils imageFetcher;

    public AddMemberGroupAdapter(Context context, BitmapUtils imageFetche, List<Contact> list) {
        imageFetcher = imageFetche;
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
        // Type 1 for dividers and 0 for entries; with getViewTypeCount of 2 the list reuses a view
        // only for a row of the same kind, which getView depends on when it skips inflating.
        return list.get(position).isSplit ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Contact bean = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            if (bean.isSplit) {
                convertView = inflater.inflate(R.layout.layout_group_title, null);
            } else {
                convertView = inflater.inflate(R.layout.layout_contact_list, null);
            }
            viewHolder = new ViewHolder();
            // Both layouts are searched with the same ids; for a divider only treetext is used,
            // and the image fields are touched only for non-divider rows.
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.treetext);
            viewHolder.ivHeadImg = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.iconsView = (IconsView) convertView.findViewById(R.id.view_icons);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvText.setText(bean.NAME);
        if (!bean.isSplit) {
            // Visibility of both image views is set in each branch because a recycled row may
            // still show the other one.
            if (bean.headImages != null && bean.headImages.length() > 0) {
                viewHolder.ivHeadImg.setVisibility(View.GONE);
                viewHolder.iconsView.setVisibility(View.VISIBLE);
                viewHolder.iconsView.setImageIcons(bean.headImages);
            } else {
                viewHolder.ivHeadImg.setVisibility(View.VISIBLE);
                viewHolder.iconsView.setVisibility(View.GONE);
                imageFetcher.loadImage(bean.HEAD_IMG, viewHolder.ivHeadImg);
            }

        }
        return convertView;
    }

    class ViewHolder {
        public TextView tvText;
        public ImageView ivHeadImg;
        public IconsView iconsView;
    }
}
