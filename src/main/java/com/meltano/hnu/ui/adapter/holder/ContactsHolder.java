/*
 * Caches the views of one contact row and fills them from a Contact through setValue. The type
 * passed at construction fixes whether the row is selectable. Type 0 hides the checkbox; type 1
 * shows it and lets a tap anywhere on the row toggle it.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

/**
 * 
 * <h3>描述: 通讯录条目Holder，方便处理内容显示<br>
 * 
 */
public class ContactsHolder {

    /**
     * 可选状态
     */
    private int type;// 0:不可选，1:可选择

    /**
     * 图片
     */
    public ImageView iconImgView;
    /**
     * 用户名
     */
    public TextView nameTextView;
    /**
     * 用户ID
     */
    public TextView idTextView;
    /**
     * 组织
     */
    public TextView orgTextView;

    /**
     * 复选框
     */
    public CheckBox itemCkbBox;

    /**
     * 当前view
     */
    private View convertView;
    /**
     * 图片加载器
     */
    private BitmapUtils imageFetcher;

    /**
     * 
     * 描述 : 构造函数<br>
     * 
     * @param type 0:不可选，1:可选择
     */
    public ContactsHolder(View convertView, BitmapUtils imageFetcher, int type) {
        // Kept for setValue, which reads it on every bind to decide checkbox visibility and click
        // handling.
        this.type = type;
        this.convertView = convertView;
        this.iconImgView = (ImageView) convertView.findViewById(R.id.imgview_contact_item);
        this.nameTextView = (TextView) convertView.findViewById(R.id.text_contact_linkman_name);
        this.idTextView = (TextView) convertView.findViewById(R.id.text_contact_id);
        this.orgTextView = (TextView) convertView.findViewById(R.id.text_contact_group);
        this.itemCkbBox = (CheckBox) convertView.findViewById(R.id.ckb_contact_item_select);
        this.imageFetcher = imageFetcher;
    }

    /**
     * 
     * 描述 : 填充数据<br>
     * 
     */
    public void setValue(Contact bean) {
        // 是否选择
        itemCkbBox.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        // 图片
        String url = bean.HEAD_IMG;
        // Relative head-image paths are resolved against the file host: for "/a.jpg" the loaded
        // url is the host URL followed by "/a.jpg". Values that start with "http" are used as they
        // are.
        if (!url.startsWith("http")) {
            url = CloudEngine.getfileHostURL() + url;
        }
        imageFetcher.loadImage(url, iconImgView);
        // 用户名
        nameTextView.setText(bean.NAME);
        // 组织
        orgTextView.setText(bean.DEPT);

        // 可选时点击整行切换选中状态
        if (type == 1) {
            // The listener is set on the whole row view, so a tap anywhere on the row flips the
            // checkbox.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    itemCkbBox.setChecked(!itemCkbBox.isChecked());
                }
            });
        }

    }
}
