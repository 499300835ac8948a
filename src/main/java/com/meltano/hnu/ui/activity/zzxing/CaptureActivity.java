package com.meltano.hnu.ui.activity.zzxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.ContactDetailActivity;
import com.meltano.hnu.ui.activity.contact.GroupInfoActivity;
import com.meltano.hnu.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫：识别图片中的二维码并打开对应内容。
 * 二维码内容：个人为"user:"+用户id，群组为"group:"+群组id（可再跟":"+群名），网址直接打开网页。
 * 图片由调用方以Intent的data给出，或在本界面从相册选取。
 */
public class CaptureActivity extends BaseMSCActivity {
	public static final String QR_USER = "user:";
	public static final String QR_GROUP = "group:";
	private static final int REQUEST_PICK = 1000;
	private static final int WHAT_USER_OK = 1001;
	private static final int WHAT_USER_ERR = 1002;
	/** 识别前把图片缩到最长边不超过此值 */
	private static final int MAX_SIDE = 1024;

	private ImageView previewView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_twodimcode);
		((TextView) findViewById(R.id.common_title_view)).setText("扫一扫");
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(onClickAvoidForceListener);
		previewView = (ImageView) findViewById(R.id.preview_view);
		findViewById(R.id.capture_pick).setOnClickListener(onClickAvoidForceListener);
		if (getIntent().getData() != null) {
			handleResult(decode(getIntent().getData()));
		}
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_top_left_layout:
				finish();
				break;
			case R.id.capture_pick:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			handleResult(decode(data.getData()));
		}
	}

	/**
	 * 读出图片并识别其中的二维码，失败返回null
	 */
	private String decode(Uri uri) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			return null;
		}
		previewView.setImageBitmap(bitmap);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new QRCodeReader().decode(binaryBitmap, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	/**
	 * 按二维码内容打开个人、群组或网页
	 */
	private void handleResult(String text) {
		if (text == null) {
			ToastManager.getInstance(this).showToast("未识别到二维码");
			return;
		}
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
			finish();
		} else if (text.startsWith(QR_USER)) {
			openUser(text.substring(QR_USER.length()));
		} else if (text.startsWith(QR_GROUP)) {
			String group = text.substring(QR_GROUP.length());
			int index = group.indexOf(":");
			openGroup(index == -1 ? group : group.substring(0, index),
					index == -1 ? "" : group.substring(index + 1));
		} else {
			ToastManager.getInstance(this).showToast(text);
		}
	}

	/**
	 * 自己打开个人信息，本地联系人打开联系人详情，其他人查询后打开
	 */
	private void openUser(String userId) {
		if (userId.equals(DE.getUserId())) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("personal", "info");
			startActivity(intent);
			finish();
			return;
		}
		Contact contact = null;
		try {
			contact = ContactDao.getContactById(userId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (contact != null) {
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra("flag", "1");
			intent.putExtra("id", userId);
			startActivity(intent);
			finish();
			return;
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("query_user_id", userId);
		showProgress();
		ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				msg.what = WHAT_USER_ERR;
				msg.obj = "查询联系人失败";
				if (success && data.get("user") instanceof Map) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.putAll((Map<String, Object>) data.get("user"));
					msg.what = WHAT_USER_OK;
					msg.obj = map;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		});
	}

	/**
	 * 已加入的群组打开群资料，其他群组打开陌生群资料
	 */
	private void openGroup(String groupId, String groupName) {
		Contact group = null;
		try {
			group = ContactDao.getContactById(groupId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.putExtra("groupId", groupId);
		if (group != null) {
			intent.setClass(this, GroupInfoActivity.class);
		} else {
			intent.putExtra("groupName", groupName);
			intent.setClass(this, StrangeGroupInfoActiviy.class);
		}
		startActivity(intent);
		finish();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgress();
			switch (msg.what) {
			case WHAT_USER_OK:
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", (Serializable) msg.obj);
				Intent intent = new Intent(CaptureActivity.this, ContactDetailActivity.class);
				intent.putExtra("flag", "2");
				intent.putExtra("bundle", bundle);
				startActivity(intent);
				finish();
				break;
			case WHAT_USER_ERR:
				ToastManager.getInstance(CaptureActivity.this).showToast(msg.obj);
				break;
			default:
				break;
			}
		}
	};
}
