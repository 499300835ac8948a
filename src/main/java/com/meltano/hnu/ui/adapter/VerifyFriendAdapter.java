/*
 * Shows pending verification messages, each carrying a JSON "detail" payload. The sessionId given
 * at construction decides whether they are shown as group-join requests or as friend requests.
 * Each row parses the payload and fills a ViewHolder cached in the row's tag. The accept button
 * reads "通过", or "已添加" when a local friend record already exists. Presses go to the
 * OnAddButtonClickListner with the requester's userId, the Message, the row position and whether
 * the button still read "通过".
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.constant.BusinessId;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.Message;

import java.util.List;
import java.util.Map;

public class VerifyFriendAdapter extends BaseAdapter {

    private List<Message> list = null;
    private LayoutInflater mInflater;
    private BitmapUtils imageFetcher;
    private String sessionId;
    private OnAddButtonClickListner onAddButtonClickListner;

    public VerifyFriendAdapter(List<Message> list, String sessionId, Context context, BitmapUtils imageFetcher,
            OnAddButtonClickListner listener) {
        this.list = list;
        this.sessionId = sessionId;
        this.mInflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        this.onAddButtonClickListner = listener;
    }
	public void setDatalist(List<com.meltano.hnu.uitls.ormLite.Message> list2) {
		this.list = list2;
	}

    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setDatalist is
        // called.
        return list == null ? 0 : list.size();
    }

    public Object getItem(int position) {
        // Returns the position index rather than the Message; the Message reaches callers through
        // the listener instead.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final Message message = list.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_verify_friend_list, null);
        }
        // The tag is null only on a freshly inflated view; the holder is stored back at the end of
        // getView, so later reuses skip the findViewById lookups.
        Object tag = convertView.getTag();
        final ViewHolder holder;
        if (tag == null) {
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) tag;
        }
        // The detail value is parsed again on every bind; a missing "detail" key fails at toString
        // before any view is filled.
        final Map<String, Object> content_map = (Map<String, Object>) DE.fromJson(message.getValue("detail").toString(), Map.class);
        if (isSendJoinGrpRequest()) {
            holder.friend_username.setText((String) content_map.get("groupName"));
            holder.friend_content.setText(message.text);
            imageFetcher.loadImage(StringUtil.Object2String(content_map.get("headImg")), holder.imgview_friend);
        } else {
            // The label is userName plus a suffix: type "T" gives "教职工）", and any other or missing
            // type gives "学生）".
            holder.friend_username.setText(StringUtil.Object2String(content_map.get("userName")) + "（"
                    + ("T".equals(content_map.get("type")) ? "教职工）" : "学生）"));

            // Joins department, profession, class and sex with "/" in that fixed order to form the
            // second line.
            String row1 = StringUtil.Object2String(content_map.get("dept")) + "/"
                    + StringUtil.Object2String(content_map.get("profName")) + "/"
                    + StringUtil.Object2String(content_map.get("className")) + "/"
                    + StringUtil.Object2String(content_map.get("sex"));

            holder.friend_content.setText(row1);
            imageFetcher.loadImage(StringUtil.Object2String(content_map.get("headImg")), holder.imgview_friend);
        }
        holder.add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accept flag comes from the button's current text, so a row already showing
                // "已添加" reports false.
                boolean isAccpet = ((TextView)v).getText().equals("通过");
                onAddButtonClickListner.onAddButtonClick(StringUtil.Object2String(content_map.get("userId")),
                        message, position, isAccpet);
            }
        });

        // The friend record id has the form me_other_friend_me; for user "u1" and requester "u2"
        // it is "u1_u2_friend_u1".
        String id = DE.getUserId() + "_" + content_map.get("userId") + "_friend_" + DE.getUserId();
        if (ContactDao.isMyFriend(id)) {
            holder.add_btn.setText("已添加");
            holder.add_btn.setTextColor(Color.GRAY);
        } else {
            holder.add_btn.setText("通过");
        }
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * 判断是否为验证加群请求
     */
    private boolean isSendJoinGrpRequest() {
        // Group-join mode holds only when sessionId is exactly "cmd_" followed by
        // BusinessId.SEND_JOIN_GRP_REQUEST.
        return ("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId);
    }

    public class ViewHolder {
        private TextView friend_username;
        private ImageView imgview_friend;
        private TextView friend_content;
        private TextView add_btn;

        public ViewHolder(View convertView) {
            friend_username = (TextView) convertView.findViewById(R.id.vertify_friend_name);
            imgview_friend = (ImageView) convertView.findViewById(R.id.vertify_friend_img);
            friend_content = (TextView) convertView.findViewById(R.id.vertify_friend_prompt);
            add_btn = (TextView) convertView.findViewById(R.id.acccept);
        }
    }
    
    /**
     * The host implements this to act on the accept button; isAccept is true only when the button
     * read "通过".
     */
    public interface OnAddButtonClickListner {
    	public void onAddButtonClick(String userId, Message msg, int position, boolean isAccept);
    }

}
