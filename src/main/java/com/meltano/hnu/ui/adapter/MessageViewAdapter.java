/*
 * Shows a chat or public-account message list, picking one of five row layouts per message from
 * its mediaType and, for "news", its article count. getItemViewType decides the type, and getView
 * both inflates a new row with its holder and fills it on every call, so a recycled row is always
 * re-bound to the current message. The message list, public id, session and image loader are set
 * from outside and handed on to the holders. Sign rows are filled here directly and report taps
 * through OnAddButtonClickListner.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.hnu.R;
import com.meltano.hnu.constant.Constant;
import com.meltano.hnu.ui.adapter.holder.BaseHolder;
import com.meltano.hnu.ui.adapter.holder.MessageViewHolder;
import com.meltano.hnu.ui.adapter.holder.MultipleMessageHolder;
import com.meltano.hnu.ui.adapter.holder.SignMessageHolder;
import com.meltano.hnu.ui.adapter.holder.SingleMessageHolder;
import com.meltano.hnu.ui.adapter.holder.UrlMessageHolder;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Message;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.google.gson.internal.StringMap;

import java.util.Date;
import java.util.List;

public class MessageViewAdapter extends BaseAdapter {
	private static final int MESSAGE_TYPE_TEXT = 1;
	private static final int MESSAGE_SINGLE_PICTURE = 2;
	private static final int MESSAGE_MULITY_PICTURE = 3;
	private static final int MESSAGE_TYPE_URL = 4;
	private static final int MESSAGE_TYPE_SIGN = 5;

	private LayoutInflater inflater = null;

	/**
	 * Read directly by position in getItemViewType and getView, so it must not be null when the
	 * list view asks for rows; getCount reports 0 while it is null.
	 */
	private List<Message> list = null;
	private String publicId;
	private MessageSession msgSession;
	private BitmapUtils imageFetcher;
	private Context context;

	private OnAddButtonClickListner onAddButtonClickListner;

	public void setOnAddButtonClickListner(
			OnAddButtonClickListner onAddButtonClickListner) {
		this.onAddButtonClickListner = onAddButtonClickListner;
	}

	public MessageViewAdapter(Context context, BitmapUtils imageFetcher) {
		this.imageFetcher = imageFetcher;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setMessageSession(MessageSession msgSession) {
		this.msgSession = msgSession;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getPublicId() {
		return publicId;
	}

	/**
	 * 设置数据源
	 *
	 * @param list
	 */
	public void setDataList(List<Message> list) {
		this.list = list;
	}

	public List<Message> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return this.list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the current time for a null or empty list; otherwise passes the last message's
	 * update_time and 1 to DateUtil.getNextSecondDate.
	 */
	public Date getLastItemTime() {
		if (this.list == null || this.list.size() == 0) {
			return new Date();
		}
		return DateUtil.getNextSecondDate(
				this.list.get(this.list.size() - 1).update_time, 1);
	}

	@Override
	public int getItemViewType(int position) {
		// Defaults to the text type, so any mediaType other than news, url or sign, and a "news"
		// message with no "news" value, are all drawn as text rows.
		int result = 1;
		Message map = list.get(position);
		if ("news".equals(map.mediaType)) {
			if (map.getValue("news") != null) {
				Object oo = map.getValue("news");
				@SuppressWarnings("unchecked")
				List<Object> listtt = (List<Object>) ((StringMap<Object>) oo)
						.get("Articles");
				if (listtt != null && listtt.size() > 1) {
					result = MESSAGE_MULITY_PICTURE;
				} else {
					result = MESSAGE_SINGLE_PICTURE;
				}
			}
		} else if ("url".equals(map.mediaType)) {
			result = MESSAGE_TYPE_URL;
		} else if ("sign".equals(map.mediaType)) {
			result = MESSAGE_TYPE_SIGN;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		// The five types used run from 1 to 5, all below this count as the list view requires.
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message map = list.get(position);
		// Stays null for the first row; only text rows use the previous message.
		Message preMap = null;
		if (position > 0) {
			preMap = list.get(position - 1);
		}
		int type = getItemViewType(position);

		BaseHolder holder = null;
		// A holder is made only with a fresh row and stored as its tag; a recycled row already
		// carries the holder for this type, because the list view only hands back views of the
		// same type.
		if (convertView == null) {
			switch (type) {
			case MESSAGE_TYPE_TEXT:
				convertView = inflater.inflate(
						R.layout.item_p2p_message_list, null);
				holder = new MessageViewHolder(convertView, context,
						imageFetcher, msgSession);
				break;
			case MESSAGE_SINGLE_PICTURE:
				convertView = inflater.inflate(
						R.layout.item_message_public_news_single, null);
				holder = new SingleMessageHolder(convertView, context,
						imageFetcher, this.publicId);
				break;
			case MESSAGE_MULITY_PICTURE:
				convertView = inflater.inflate(
						R.layout.item_message_public_news_multiple, null);
				holder = new MultipleMessageHolder(context,
						(ViewGroup) convertView, imageFetcher, this.publicId);
				break;
			case MESSAGE_TYPE_URL:
				convertView = inflater.inflate(R.layout.item_message_public_url, null);
				holder = new UrlMessageHolder(convertView, context, this.publicId);
				break;
			case MESSAGE_TYPE_SIGN:
				convertView = inflater.inflate(R.layout.item_message_sign, null);
				holder = new SignMessageHolder((ViewGroup) convertView, context);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		}
		switch (type) {
		case MESSAGE_TYPE_TEXT:
			MessageViewHolder holder1 = (MessageViewHolder) convertView
					.getTag();
			// Text rows get the previous message, this message, whether it is the user's own, and
			// the position.
			holder1.setValue(preMap, map, map.isMine(), position);
			break;
		case MESSAGE_SINGLE_PICTURE:
			SingleMessageHolder holder2 = (SingleMessageHolder) convertView
					.getTag();
			holder2.setValue(map);
			break;
		case MESSAGE_MULITY_PICTURE:
			MultipleMessageHolder holder3 = (MultipleMessageHolder) convertView
					.getTag();
			holder3.setValue(map);
			break;
		case MESSAGE_TYPE_URL:
			UrlMessageHolder holder0 = 
				(UrlMessageHolder) convertView.getTag();
			holder0.setValue(map);
			break;
		case MESSAGE_TYPE_SIGN:
			SignMessageHolder holder4 = (SignMessageHolder) convertView
					.getTag();
			// The signed and unsigned states each set the background, text and click listener, so a
			// recycled row never keeps the other state's look or listener.
			if ("1".equals(map.getValue("signState"))) {
				holder4.singBtn
						.setBackgroundResource(R.drawable.btn_unclickable_bg);
				holder4.singBtn.setText("已签收");
				holder4.singBtn.setOnClickListener(null);
			} else {
				holder4.singBtn
						.setBackgroundResource(R.drawable.exit_btn_fan_selector);
				holder4.singBtn.setText("点击签收");
				// The listener must be set before an unsigned row is tapped; the tap sends the
				// message's "insCode" value as a string and its ID.
				holder4.singBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onAddButtonClickListner.onAddButtonClick(StringUtil
								.Object2String(map.getValue("insCode")),
								map.ID);
					}
				});
			}
			// Emoji markers in the text are drawn as images by generIcon.
			holder4.titleView.setText(generIcon(map.text));
			holder4.timeView.setText(DateUtil.getFormatDateTime(
					map.getUpdateTime(), "yyyy-MM-dd HH:mm"));
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Scans abc for "${...}" markers and covers each one found in Constant.getEmoji() with an
	 * image span. For "hi${smile}" the scan finds startPos 2 and endPos 9, looks up "${smile}",
	 * and spans offsets 2 to 10. The spannable has one extra space at the end, and all offsets
	 * come from abc, so they stay in range.
	 */
	private SpannableString generIcon(String abc) {
		SpannableString spannable = new SpannableString(abc + " ");
		int startPos = 0;
		while ((startPos = abc.indexOf("${", startPos)) != -1) {
			int endPos = abc.indexOf("}", startPos);
			// A "${" with no closing brace after it ends the scan.
			if (endPos == -1)
				break;
			String iconName = abc.substring(startPos, endPos + 1);
			if (Constant.getEmoji().containsKey(iconName)) {
				// 获取的这一段属于图标${XXX}内，用ImageSpan替换掉它
				int id = context
						.getResources()
						.getIdentifier(
								context.getPackageName() + ":drawable/"
										+ Constant.getEmoji().get(iconName), null,
								null);

				Drawable d = context.getResources().getDrawable(id);
				// Icons are drawn at 70% of their intrinsic size; a 40 by 40 drawable becomes 28
				// by 28.
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.7),
						(int) (d.getIntrinsicHeight() * 0.7));
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				spannable.setSpan(span, startPos, endPos + 1,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			// Moves on by one character only, so a "${" inside an unmatched marker is still
			// checked.
			startPos++;
		}
		return spannable;
	}

	/**
	 * Callback for the sign button on rows that are not yet signed.
	 */
	public interface OnAddButtonClickListner {
		void onAddButtonClick(String insCode, String msgId);
	}
}
