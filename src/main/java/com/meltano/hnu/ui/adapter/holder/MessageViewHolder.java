/*
 * Binds one chat row that holds both an outgoing (right) and an incoming (left) layout, and shows
 * only one of them per message. setValue decides from the gap to the previous message whether to
 * show the timestamp, resets the shared flag views, then passes to setIsMineSendView or
 * setOtherSendView according to isMine. Each of those switches between audio, picture and text
 * sub-layouts by media type, and loads avatars and pictures through the shared imageFetcher with
 * the options built in the constructor. Text goes through generIcon, which swaps emoji
 * placeholders for scaled drawable spans. Group rows also read sender names and avatars from the
 * contact map stored on the session.
 */
package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.constant.Constant;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.picbigger.ImageShowerActivity;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Message;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MessageViewHolder extends BaseHolder {
	protected RelativeLayout rightLayout;
	protected TextView dateTextViewRight;
	protected TextView contentTextViewRight;
	protected ImageView iconImageViewRight;

	private TextView text_left_name;
	/**
	 * Shown only while the outgoing message's "isSucceed" value is "wait".
	 */
	private View progressBar;

	protected LinearLayout leftLayout;
	protected TextView dateTextViewLeft;
	protected TextView contentTextViewLeft;
	protected ImageView iconImageViewLeft;
	// 发送失败标记显示的图片
	private View sendStateFlag;
	/**
	 * Audio marker beside outgoing content; made visible only in the audio branch.
	 */
	private View message_sound_type_flag_rigth;
	private View message_sound_type_flag_left;

	private DisplayImageOptions options;
	/**
	 * Session this row belongs to. It supplies the peer picture for one-to-one rows and the group
	 * contact map for group rows, and it is re-read from the database on every group bind.
	 */
	private MessageSession msgSession;

	/**
	 * Looks up the fixed child views once per holder; the picture sub-layouts are still found
	 * inside each bind. The options show a placeholder while loading or for an empty URI and an
	 * error image on failure, and they cache in both memory and disk.
	 */
	public MessageViewHolder(View convertView, Context context,
			BitmapUtils imageFetcher, MessageSession msgSession) {
		this.context = context;
		this.imageFetcher = imageFetcher;
		this.msgSession = msgSession;
		rightLayout = (RelativeLayout) convertView
				.findViewById(R.id.rlayout_right);
		dateTextViewRight = (TextView) convertView
				.findViewById(R.id.message_date_right);
		contentTextViewRight = (TextView) convertView
				.findViewById(R.id.message_content_right);
		iconImageViewRight = (ImageView) convertView
				.findViewById(R.id.img_icon_right);
		text_left_name = (TextView) convertView
				.findViewById(R.id.text_left_name);
		progressBar = convertView
				.findViewById(R.id.message_imageview_right_porgressbar);
		leftLayout = (LinearLayout) convertView
				.findViewById(R.id.rlayout_left);
		dateTextViewLeft = (TextView) convertView
				.findViewById(R.id.message_date_left);
		contentTextViewLeft = (TextView) convertView
				.findViewById(R.id.message_content_left);
		iconImageViewLeft = (ImageView) convertView
				.findViewById(R.id.img_icon_left);
		sendStateFlag = convertView
				.findViewById(R.id.img_icon_right_send_flag);
		message_sound_type_flag_rigth = convertView
				.findViewById(R.id.img_icon_right_send_flag_type);
		message_sound_type_flag_left = convertView
				.findViewById(R.id.img_icon_left_send_flag_type);
		// 加载图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(R.drawable.empty_photo_load_err)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	/**
	 * preMap is the previous message and may be null. map must not be null, since its update time
	 * is read unconditionally. A row at position 0 always shows its timestamp.
	 */
	public void setValue(final Message preMap, final Message map,
			boolean isMine, int position) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stays 0 when there is no previous message or either update time is missing, so the row
		// takes the same branch as a close neighbour unless position is 0.
		int cu = 0;
		if (preMap != null && preMap.getUpdateTime() != null
				&& map.getUpdateTime() != null) {
			Date date1 = preMap.getUpdateTime();
			Date date2 = map.getUpdateTime();
			// The difference comes from DateUtil on formatted strings, so precision stops at whole
			// seconds; both update times are non-null here, as format would throw on null.
			cu = (int) DateUtil.getDiff(sdf.format(date1), sdf.format(date2));
		}
		// Visibility is reset first because a recycled row keeps whatever its last message left,
		// such as a hidden date or a shown failure flag; the branches below then hide only what
		// this message doesn't need.
		dateTextViewLeft.setVisibility(View.VISIBLE);
		dateTextViewRight.setVisibility(View.VISIBLE);
		leftLayout.setVisibility(View.VISIBLE);
		rightLayout.setVisibility(View.VISIBLE);
		sendStateFlag.setVisibility(View.INVISIBLE);
		message_sound_type_flag_left.setVisibility(View.GONE);
		if (isMine) {
			// Example: with cu 12 at position 5 the date is hidden; at position 0, or with cu 30
			// or more, it stays visible. The text is set either way, so only visibility depends on
			// cu.
			if (cu < 30 && position > 0) {
				dateTextViewRight.setVisibility(View.GONE);
			}
			dateTextViewRight.setText(map.getUpdateTime() == null ? ""
					: sdf.format(map.getUpdateTime()));
			setIsMineSendView(map);
		} else {
			if (cu < 30 && position > 0) {
				dateTextViewLeft.setVisibility(View.GONE);
			}
			dateTextViewLeft.setText(map.getUpdateTime() == null ? ""
					: sdf.format(map.getUpdateTime()));
			setOtherSendView(map);
		}
	}

	/**
	 * Before branching, the text/audio sub-layout is shown and the picture sub-layout hidden, so a
	 * recycled row that last showed a picture switches back; the picture branch reverses both.
	 */
	private void setIsMineSendView(final Message map) {
		rightLayout.setVisibility(View.VISIBLE);
		leftLayout.setVisibility(View.GONE);
		contentTextViewRight.setVisibility(View.VISIBLE);
		rightLayout.findViewById(R.id.message_image_right_layout)
				.setVisibility(View.GONE);
		rightLayout.findViewById(R.id.message_text_audio_right_layout)
				.setVisibility(View.VISIBLE);
		// Media type is trimmed before comparison. Any other type, including null, is treated as
		// text with emoji placeholders.
		if (map.getMediaType() != null && "audio".equals(map.getMediaType().trim())) {
			contentTextViewRight.setText(" " + map.length + "秒");
			message_sound_type_flag_rigth.setVisibility(View.VISIBLE);
		} else if (map.getMediaType() != null && "picture".equals(map.getMediaType().trim())) {
			contentTextViewRight.setVisibility(View.GONE);
			message_sound_type_flag_rigth.setVisibility(View.GONE);
			rightLayout.findViewById(R.id.message_image_right_layout)
					.setVisibility(View.VISIBLE);
			rightLayout.findViewById(R.id.message_text_audio_right_layout)
					.setVisibility(View.GONE);
			ImageView proPic = (ImageView) rightLayout
					.findViewById(R.id.message_imageview_right);
			// The listener is re-attached on each bind and captures this message, so a recycled
			// view opens the picture of the message it now shows.
			proPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ImageShowerActivity.class);
					intent.putExtra("image",						//本地图片路径
							map.getValue("uri") != null ? map.getValue("uri")
									.toString() : (CloudEngine.getfileHostURL()+map.getValue("url")));
					context.startActivity(intent);
				}
			});
			// Same source choice as the click handler: the local "uri" value when set, otherwise
			// the file host plus "url".
			if (map.getValue("uri") != null)
				imageFetcher.loadImage(map.getValue("uri").toString(), proPic,
						options);
			else
				imageFetcher.loadImage(CloudEngine.getfileHostURL()+map.getValue("url"), proPic,
						options);
		} else {
			String s = (map.getMediaContent() == null ? "" : map
					.getMediaContent());
			contentTextViewRight.setText(generIcon(s));
			message_sound_type_flag_rigth.setVisibility(View.GONE);
		}
		// A value that already starts with "http" is used as is; any other is treated as a path on
		// the file host, so "/head/1.jpg" becomes the host URL followed by "/head/1.jpg". With no
		// value the default face is shown.
		String url = DE.getGlobalVar("headImg");
		if (url != null) {
			String s=url.startsWith("http")?url:(CloudEngine.getfileHostURL()+url);
			imageFetcher.loadImage(s, iconImageViewRight);
		} else {
			iconImageViewRight.setImageResource(R.drawable.default_face);
		}
		// getValue returns an Object, so the flag shows only when "isSucceed" is the string
		// "false"; null or any other value hides it.
		sendStateFlag
				.setVisibility(map.getValue("isSucceed") != null
						&& "false".equals(map.getValue("isSucceed")) ? View.VISIBLE
						: View.INVISIBLE);

		// The spinner shows only for "wait", so a failed send shows the flag without the spinner
		// and a null value shows neither.
		progressBar
				.setVisibility(!"wait".equals(map.getValue("isSucceed")) ? View.GONE
						: View.VISIBLE);
	}

	/**
	 * Mirror of setIsMineSendView for incoming messages: it shows the left layout, resets the
	 * text/voice and picture sub-layouts and hides the sender name, which only group rows turn
	 * back on.
	 */
	private void setOtherSendView(final Message map) {
		rightLayout.setVisibility(View.GONE);
		leftLayout.setVisibility(View.VISIBLE);
		contentTextViewLeft.setVisibility(View.VISIBLE);
		leftLayout.findViewById(R.id.message_image_left_layout).setVisibility(
				View.GONE);
		leftLayout.findViewById(R.id.message_text_voice_layout).setVisibility(
				View.VISIBLE);
		text_left_name.setVisibility(View.GONE);
		// Media type is compared without trimming here. A type matching none of the three branches
		// sets no content text.
		if ("audio".equals(map.getMediaType())) {
			contentTextViewLeft.setText(" " + map.length + "秒");
			message_sound_type_flag_left.setVisibility(View.VISIBLE);
			imageFetcher.loadImage(msgSession.sessionPic, iconImageViewLeft);
		} else if ("picture".equals(map.getMediaType())) {
			contentTextViewLeft.setVisibility(View.GONE);
			message_sound_type_flag_left.setVisibility(View.GONE);
			leftLayout.findViewById(R.id.message_image_left_layout)
					.setVisibility(View.VISIBLE);
			leftLayout.findViewById(R.id.message_text_voice_layout)
					.setVisibility(View.GONE);
			ImageView proPic = (ImageView) leftLayout
					.findViewById(R.id.message_imageview_left);
			// The thumbnail comes from "url", while the click below opens the file host plus the
			// media content.
			imageFetcher.loadImage(CloudEngine.getfileHostURL() + map.getValue("url"), proPic,
					options);
			proPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ImageShowerActivity.class);
					intent.putExtra("image",
							CloudEngine.getfileHostURL() + map.getMediaContent());
					context.startActivity(intent);
				}
			});
		} else if ("text".equals(map.getMediaType())) {
			// Command messages get the system icon and plain text without emoji spans. Because
			// their type is neither "p2p" nor "p2g", they keep that icon after the block below.
			if ("cmd".equals(map.messageType)) {
				iconImageViewLeft.setImageResource(R.drawable.system_message_icon);
				contentTextViewLeft.setText(map.getMediaContent() == null ? ""
						: map.getMediaContent());
			} else {
				String s = (map.getMediaContent() == null ? "" : map
						.getMediaContent());
				contentTextViewLeft.setText(generIcon(s));
			}
		}
		// Avatar and name depend on messageType: one-to-one rows use the session picture, and
		// group rows look up the sender by senderId.
		if ("p2p".equals(map.messageType)) {
			text_left_name.setVisibility(View.GONE);
			imageFetcher.loadImage(msgSession.sessionPic, iconImageViewLeft);
		} else if ("p2g".equals(map.messageType)) {
			// Reloads the session from the database before the contact map is read. On
			// SQLException the trace is printed and the in-memory values are used.
			try {
				msgSession.refresh();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			text_left_name.setVisibility(View.VISIBLE);
			// Both start as empty strings, so a sender missing from the map gets a blank name and
			// an empty string is passed to the loader. The default head image is set only when an
			// entry exists whose "senderHeadImg" is null.
			Object sendName = "";
			Object sendHeading = "";
			if (msgSession.getValue("grupContacts") != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> allSendInfoMap = (Map<String, Object>) msgSession
						.getValue("grupContacts");
				if (allSendInfoMap.get(map.senderId) != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> sendIfo = (Map<String, Object>) allSendInfoMap
							.get(map.senderId);
					sendName = sendIfo.get("senderName");
					sendHeading = sendIfo.get("senderHeadImg");
				}
			}
			text_left_name.setText(StringUtil.Object2String(sendName));
			if (sendHeading == null) {
				iconImageViewLeft.setImageResource(R.drawable.default_user_headimage);
			} else {
				imageFetcher.loadImage(StringUtil.Object2String(sendHeading),
						iconImageViewLeft);
			}
		}
	}

	/**
	 * Returns the text plus one trailing space. Each "${...}" token that is a key of
	 * Constant.getEmoji() is covered by an ImageSpan of the named drawable, scaled to 70%, and
	 * unknown tokens stay as text. Example: in "hi ${a}" the "${" is at 3 and "}" at 6, so "${a}"
	 * covers [3,7); the next search from 4 finds no "${" and the spannable is returned. A "${"
	 * with no later "}" ends the scan.
	 */
	private SpannableString generIcon(String abc) {
		SpannableString spannable = new SpannableString(abc + " ");
		int startPos = 0;
		while (true) {
			startPos = abc.indexOf("${", startPos);
			if (startPos == -1) {
				return spannable;
			}
			int endPos = abc.indexOf("}", startPos);
			if (endPos == -1) {
				return spannable;
			}
			String iconName = abc.substring(startPos, endPos + 1);
			if (Constant.getEmoji().containsKey(iconName)) {
				// The drawable is resolved by name at runtime, taking the map's value as the
				// drawable name in this package.
				int imageId = context.getResources().getIdentifier(
						context.getPackageName() + ":drawable/"
								+ Constant.getEmoji().get(iconName), null, null);
				Drawable drawable = context.getResources().getDrawable(imageId);
				drawable.setBounds(0, 0, 				// 设置边界
						(int) (drawable.getIntrinsicWidth() * 0.7),// 设置缩放比例
						(int) (drawable.getIntrinsicHeight() * 0.7));
				ImageSpan span = new ImageSpan(drawable,
						ImageSpan.ALIGN_BASELINE); // 创建span
				spannable.setSpan(span, startPos, endPos + 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 用表情图片替换占位文本
			}
			// Advancing one character, not past the token, means a "${" inside a token is examined
			// on the next pass.
			startPos++;
		}
	}
}
