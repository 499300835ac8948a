/*
 * Fills one row of the message-session list from a MessageSession: the unread badge, title, last
 * text with inline emoji images, a relative date and a session picture. setValue picks how the
 * picture is shown from sessionType. p2p, friendValidate and cmd sessions use a single image. p2g
 * sessions use a multi-icon IconsView when the local contact record is a "Chat" group. The
 * constructor looks up every view once from the inflated row, and each bind reuses them.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.constant.Constant;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.TextUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DBRecord;
import com.meltano.hnu.uitls.ormLite.MessageSession;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class MainMsgTabViewHolder extends BaseHolder {

    /**
     * 未读数标识
     */
    protected TextView badgeNumberView;

    /**
     * 会话标题
     */
    protected TextView titleView;

    /**
     * 日期
     */
    protected TextView dataView;

    /**
     * 内容
     */
    protected TextView contentView;

    /**
     * 会话图像
     */
    protected ImageView moduleImageView;
    /**
     * 会话图标集view
     */
    protected IconsView iconsView;

    public MainMsgTabViewHolder(Context mContext, View convertView, BitmapUtils imageFetcher) {
        this.context = mContext;

        this.imageFetcher = imageFetcher;

        this.badgeNumberView = (TextView) convertView.findViewById(R.id.tabmsg_badgenumber_imageview);

        this.titleView = (TextView) convertView.findViewById(R.id.msgtab_title_view);

        this.dataView = (TextView) convertView.findViewById(R.id.msgtab_data_view);

        this.contentView = (TextView) convertView.findViewById(R.id.msgtab_content_view);

        this.moduleImageView = (ImageView) convertView.findViewById(R.id.tabmsg_moudle_imageview);
        this.iconsView = (IconsView) convertView.findViewById(R.id.view_icons);
    }

    /**
     * 替换表情
     */
    private String formatText(String x) {
        // Searches the original string x for "${...}" tokens while replacing in a separate copy,
        // so earlier replacements never shift the search positions.
        int startPos = 0;
        String formatString = x;
        while ((startPos = x.indexOf("${", startPos)) != -1) {
            int endPos = x.indexOf("}", startPos);
            if (endPos == -1) {
                break;
            }
            String emoString = x.substring(startPos, endPos + 1);
            // Tokens with no entry in Constant.getEmoji() stay in the text unchanged. A mapped
            // token is replaced at every occurrence, so if "${a}" is mapped, "${a} ${a}" gets both
            // replaced on the first match.
            String emoResource = (String) Constant.getEmoji().get(emoString);
            if (emoResource != null) {
                formatString = formatString.replace(emoString, "<img src='" + emoResource + "'/>");
            }
            // Resuming at the closing brace moves the search past the current token; an unclosed
            // "${" ends the scan and leaves the rest as typed.
            startPos = endPos;
        }
        return formatString;
    }

    public void setValue(DBRecord ormrecord) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        MessageSession mess = (MessageSession) ormrecord;

        // INVISIBLE keeps the badge's space, so read and unread rows lay out the same way.
        if (mess.badgeNumber == 0) {
            badgeNumberView.setVisibility(View.INVISIBLE);
        } else {
            badgeNumberView.setVisibility(View.VISIBLE);
            badgeNumberView.setText(mess.badgeNumber + "");
        }

        titleView.setText(mess.title == null
                ? context.getResources().getString(R.string.app_name) + "系统消息" : mess.title);

        contentView.setText(mess.text == null ? "" : TextUtil.getSmallHtmlCharSequence(context.getResources(),
                formatText(mess.text)));

        String betweenDay = "";
        if (mess.getUpdateTime() == null) {
            betweenDay = "";
        } else {
            // The update time is first formatted as yyyy-MM-dd HH:mm:ss, the string form DateUtil
            // takes to produce the displayed date text.
            String strTime = sdf.format(mess.getUpdateTime());
            betweenDay = DateUtil.getChinaDateStringByDateString(strTime);
        }

        dataView.setText(betweenDay);

        if ("p2p".equals(mess.sessionType)) {//点对点
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            imageFetcher.loadImage(mess.sessionPic, moduleImageView);
        } else if ("p2g".equals(mess.sessionType)) {//点对群
            try {
                // A lookup failure only prints the stack trace; the views keep their previous
                // visibility and the session picture below is still loaded.
                Contact group = ContactDao.getContactById(mess.oppositeId);
                if (group != null && "Chat".equals(group.ORG_TYPE)) {
                    moduleImageView.setVisibility(View.GONE);
                    iconsView.setVisibility(View.VISIBLE);
                    iconsView.setImageIcons(ContactDao.getChatIcons(group.ID));
                } else {
                    moduleImageView.setVisibility(View.VISIBLE);
                    iconsView.setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The picture is loaded into moduleImageView even when the icon set is showing;
            // relative paths are prefixed with the file host.
            if (mess.sessionPic != null && mess.sessionPic.length() > 0) {
                String url = mess.sessionPic;
                if (!url.startsWith("http")) {
                    url = CloudEngine.getfileHostURL() + url;
                }
                imageFetcher.loadImage(url, moduleImageView);
            }
        } else if ("friendValidate".equals(mess.sessionType)) {//好友验证消息
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            if ("cmd_sendJoinGrpRequest".equals(mess.sess_id)) {
                imageFetcher.loadImage(mess.sessionPic, moduleImageView);
            } else {
                imageFetcher.loadImage(mess.sessionPic, moduleImageView);
            }
        } else if ("cmd".equals(mess.sessionType)) {//系统消息
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            // System sessions use the bundled icon and ignore sessionPic; any other sessionType
            // leaves both image views as the recycled row had them.
            moduleImageView.setImageResource(R.drawable.system_message_icon);
        }

    }
}
