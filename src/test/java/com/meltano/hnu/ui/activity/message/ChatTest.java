/*
 * Drives the chat screen end to end against the test server. Messages are seeded through
 * server.commands, the user logs in, and the chat opens either from another screen or directly
 * from intent extras. The tests then check the rendered rows and what the server's pending store
 * received. Helpers build a person chat from the extras the address book uses, wait for a given
 * number of rendered rows, read the latest toast's text, and return the content map of the newest
 * record queued for a user. Tests that expect an incoming message seed it before logging in, so
 * the chat finds it when it loads.
 */
package com.meltano.hnu.ui.activity.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.contact.GroupChatActivity;
import com.meltano.hnu.ui.activity.picbigger.ImageShowerActivity;
import com.meltano.hnu.uitls.download.DownloadFile;
import com.meltano.hnu.uitls.ormLite.Message;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

public class ChatTest extends AppTest {
	/**
	 * Bytes used both as the content of a device picture and as the content expected back from the
	 * file server, so an upload is compared byte for byte.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

	/** The chat with a person, opened as the address book opens it. */
	private MessageDetailViewActivity chatWith(String userId) {
		// The extras "messtype" "2", "sessionType" "p2p" and "recordID" select a one-to-one chat
		// with userId. setup() runs the activity through its creation lifecycle, so its views
		// exist when the test reads them.
		return Robolectric.buildActivity(MessageDetailViewActivity.class, new Intent(app(), MessageDetailViewActivity.class)
				.putExtra("messtype", "2").putExtra("sessionType", "p2p").putExtra("recordID", userId)).setup().get();
	}

	/** The chat's message rows, once it shows that many. */
	private ListView rows(Activity chat, int count) throws Exception {
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		// The adapter count and the laid-out child count must both match, because callers then
		// read rows through getChildAt, which sees only views that are laid out.
		waitFor(() -> list.getCount() == count && list.getChildCount() == count);
		return list;
	}

	private static String toast() {
		// Reads the text view inside the app's custom toast layout, not a plain toast message, so
		// the latest toast must have been built with a view holding toast_txt.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> lastSentTo(String userId) {
		// pending maps a receiver id to the records queued for it, newest last. The "content" map
		// of a record carries the sent fields, such as text, messageType, mediaType and url.
		// Callers wait for the list to exist first; a null or empty list fails here.
		List<Map<String, Object>> records = server.store.pending.get(userId);
		return (Map<String, Object>) records.get(records.size() - 1).get("content");
	}

	@Test
	public void aGroupOpenedFromTheGroupListShowsItsMessagesClearsItsBadgeAndAFaceSentThereReachesTheMembers() throws Exception {
		// The group message from u1002 starts with a face token followed by text, and the chat
		// must render that token as exactly one ImageSpan.
		server.commands.sendMessage("u1002", map("messageType", "p2g", "mediaType", "text", "receiverId", "usergrp_1",
				"groupId", "usergrp_1", "text", "${微笑}早"));
		login("T1001", "pass1001");
		GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
		((TabHost) groups.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		waitFor(() -> groups.findViewById(R.id.group_listView) != null);
		ListView groupList = (ListView) groups.findViewById(R.id.group_listView);
		waitFor(() -> groupList.getChildCount() == 2);
		groupList.performItemClick(groupList.getChildAt(1), 1, 1);
		MessageDetailViewActivity chat = next(groups, MessageDetailViewActivity.class).get();
		assertEquals("信息学院教师群", ((TextView) chat.findViewById(R.id.common_title_view)).getText().toString());
		Spanned text = (Spanned) ((TextView) rows(chat, 1).getChildAt(0).findViewById(R.id.message_content_left)).getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		// Opening the group must reset the stored session's badge. The session id is the message
		// type joined to the group id, as in p2g_usergrp_1.
		assertEquals(0, MessageSessionDao.queryMsgSessionById("p2g_usergrp_1").badgeNumber);

		// The face panel fills its ViewPager after the click, so the test waits for a page before
		// clicking the first face. Sending then queues the face token alone to member u1002 as a
		// p2g message.
		chat.findViewById(R.id.emoji_pict_send).performClick();
		ViewPager faces = (ViewPager) chat.findViewById(R.id.icon_show_viewpager);
		waitFor(() -> faces.getChildCount() > 0);
		GridView page = (GridView) faces.getChildAt(0);
		page.performItemClick(null, 0, 0);
		chat.findViewById(R.id.message_send).performClick();
		waitFor(() -> server.store.pending.get("u1002") != null);
		assertEquals("${微笑}", lastSentTo("u1002").get("text"));
		assertEquals("p2g", lastSentTo("u1002").get("messageType"));
	}

	@Test
	public void aPictureFromThePhoneIsUploadedToTheFileServerAndSent() throws Exception {
		// install() empties the picture store and registers it, so the picture added with id 7 is
		// the only one on the phone.
		DevicePictures.install();
		android.net.Uri picture = DevicePictures.add(7, File.createTempFile("photo", ".png"), PNG);
		login("T1001", "pass1001");
		MessageDetailViewActivity chat = chatWith("u1002");
		chat.findViewById(R.id.message_pict_send).performClick();
		// Tapping the picture button must start DevicePhotoActivity for a result. Handing back
		// RESULT_OK with the picture's Uri makes the chat upload that picture and send it.
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(DevicePhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// The test waits for exactly one record, so the assertions look at the picture message and
		// not at some other record.
		waitFor(() -> server.store.pending.get("u1002") != null && server.store.pending.get("u1002").size() == 1);
		Map<String, Object> sent = lastSentTo("u1002");
		assertEquals("picture", sent.get("mediaType"));
		// The url is a server-relative path in the message upload folder that contains the
		// sender's id. Prefixing it with the file server base and downloading it must return the
		// original bytes.
		assertTrue(sent.get("url").toString().startsWith("/upload/mobile_SC/MESSAGE/pic_u1001"));
		assertArrayEquals(PNG, new DownloadFile().download("http://app-server.example/fe" + sent.get("url")));
	}

	@Test
	public void aPictureReceivedShowsAndOpensLarge() throws Exception {
		// The file is placed on the server before the message refers to it, so the image can load
		// when the row is drawn.
		server.putFile("/upload/mobile_SC/MESSAGE/p.png", PNG);
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "picture", "receiverId", "u1001",
				"text", "/upload/mobile_SC/MESSAGE/p.png", "url", "/upload/mobile_SC/MESSAGE/p.png"));
		login("T1001", "pass1001");
		MessageDetailViewActivity chat = chatWith("u1002");
		View image = rows(chat, 1).getChildAt(0).findViewById(R.id.message_imageview_left);
		assertTrue(image.isShown());
		image.performClick();
		// The large-image screen receives an absolute address built from the server base, with an
		// explicit port, and the relative url.
		assertEquals("http://app-server.example:80/fe/upload/mobile_SC/MESSAGE/p.png",
				next(chat, ImageShowerActivity.class).getIntent().getStringExtra("image"));
	}

	@Test
	public void aVoiceMessageIsFetchedFromTheFileServerAndPlayed() throws Exception {
		// The audio content only has to arrive intact in the local media file; it is never
		// decoded.
		byte[] voice = {'#', '!', 'A', 'M', 'R', 10, 4, 5, 6};
		server.putFile("/upload/mobile_SC/AUDIO/v.amr", voice);
		server.commands.sendMessage("u1002", map("messageType", "p2p", "mediaType", "audio", "receiverId", "u1001",
				"text", "/upload/mobile_SC/AUDIO/v.amr", "length", "3"));
		login("T1001", "pass1001");
		MessageDetailViewActivity chat = chatWith("u1002");
		ListView list = rows(chat, 1);
		// The audio row shows the message's "length" field followed by the seconds suffix, and
		// trim() drops the padding around it.
		assertEquals("3秒", ((TextView) list.getChildAt(0).findViewById(R.id.message_content_left)).getText().toString().trim());
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Both hooks are set before the click. Every MediaPlayer the app then creates reports a
		// 3000 ms duration and is collected, so the test can see which player started and from
		// what source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// The downloaded audio must be stored at Message.getMediaFile("audio"). The player must
		// play that path, and the file's bytes must equal what the server held.
		String file = Message.getMediaFile("audio").getAbsolutePath();
		assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
		assertArrayEquals(voice, java.nio.file.Files.readAllBytes(new File(file).toPath()));
	}

	@Test
	public void aMessageTheServerRefusesIsMarkedFailedAndAnEmptyOneIsNotSent() throws Exception {
		login("T1001", "pass1001");
		// messtype "1" with recordID usergrp_1 opens the group chat directly, with no sessionType
		// extra.
		MessageDetailViewActivity chat = Robolectric.buildActivity(MessageDetailViewActivity.class, new Intent(app(),
				MessageDetailViewActivity.class).putExtra("messtype", "1").putExtra("recordID", "usergrp_1")).setup().get();
		// Sending with an empty input only shows a toast and queues nothing.
		chat.findViewById(R.id.message_send).performClick();
		assertEquals("不能发送空消息", toast());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within a second count as one
		// Removing the group from the server store makes the server refuse the next send, and the
		// app reports this in its toast.
		server.store.groups.remove(server.store.group("usergrp_1"));
		((TextView) chat.findViewById(R.id.message_content)).setText("还在吗");
		chat.findViewById(R.id.message_send).performClick();
		waitFor(() -> "群组不存在！".equals(toast()));
		// The refused message still appears as one row, and its right-side send flag is made
		// visible.
		assertEquals(View.VISIBLE, rows(chat, 1).getChildAt(0).findViewById(R.id.img_icon_right_send_flag).getVisibility());
	}
}
