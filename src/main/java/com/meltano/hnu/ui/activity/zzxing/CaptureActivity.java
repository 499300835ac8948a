/*
 * Scans QR codes from the camera preview. onResume opens the camera, points it at the SurfaceView
 * holder and registers this activity for preview frames, and onPause releases the camera again.
 * Each frame goes to the zxing QRCodeReader. Once a frame decodes, frames are switched off, and
 * handleResult routes the text to a web page, a user or a group, or shows it as a toast and turns
 * frames back on. Users who are not local contacts are looked up with the queryUserInfo server
 * call, whose answer comes back through mHandler.
 */
package com.meltano.hnu.ui.activity.zzxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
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

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫：相机预览的每一帧交给zxing识别二维码，识别出后打开对应内容。
 * 二维码内容：个人为"user:"+用户id，群组为"group:"+群组id（可再跟":"+群名），网址直接打开网页。
 */
public class CaptureActivity extends BaseMSCActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	public static final String QR_USER = "user:";
	public static final String QR_GROUP = "group:";

	/**
	 * Message codes that carry the queryUserInfo result from the server callback to mHandler.
	 */
	private static final int WHAT_USER_OK = 1001;
	private static final int WHAT_USER_ERR = 1002;

	/**
	 * One reader serves every frame and is reset after each decode attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder surfaceHolder;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_twodimcode);
		((TextView) findViewById(R.id.common_title_view)).setText("扫一扫");
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new OnClickAvoidForceListener() {
			@Override
			public void onClickAvoidForce(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any failure while opening or starting the camera is caught and only shown as a toast.
		try {
			camera = Camera.open();
			// The surface may not exist yet on the first resume; surfaceCreated sets the preview
			// display again once it does.
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			ToastManager.getInstance(this).showToast("无法打开相机");
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause and opened again in onResume.
		closeCamera();
		super.onPause();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopPreview and release, so no frame reaches a camera
			// that has been released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 预览帧为NV21格式，其前width*height字节即亮度，直接交给zxing识别；识别不出等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		// The preview size gives the width and height of the luminance plane at the start of the
		// frame.
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// The crop is the whole frame (left 0, top 0, full width and height), and the image is not
		// mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// ReaderException covers frames with no code and codes that fail to decode; the frame
			// is dropped and the next one is tried.
			return;
		} finally {
			// Runs in finally, so the reader starts clean on the next frame whether decoding
			// succeeded or failed.
			reader.reset();
		}
		// Frames stop so that one code is handled only once; the branches that keep scanning
		// register the callback again.
		frameCamera.setPreviewCallback(null);
		handleResult(text);
	}

	/**
	 * 按二维码内容打开个人、群组或网页
	 */
	private void handleResult(String text) {
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
			finish();
		} else if (text.startsWith(QR_USER)) {
			openUser(text.substring(QR_USER.length()));
		} else if (text.startsWith(QR_GROUP)) {
			String group = text.substring(QR_GROUP.length());
			// Only the first colon splits: "group:12:Chess" gives id "12" and name "Chess", and
			// "group:12" gives id "12" with an empty name.
			int index = group.indexOf(":");
			openGroup(index == -1 ? group : group.substring(0, index),
					index == -1 ? "" : group.substring(index + 1));
		} else {
			// Text that is neither a web address nor a known prefix is only shown, and scanning
			// goes on.
			ToastManager.getInstance(this).showToast(text);
			if (camera != null) {
				camera.setPreviewCallback(this);
			}
		}
	}

	/**
	 * 自己打开个人信息，本地联系人打开联系人详情，其他人查询后打开
	 */
	private void openUser(String userId) {
		// A code carrying the same id as DE.getUserId() opens MainActivity with personal=info
		// instead of a contact page.
		if (userId.equals(DE.getUserId())) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("personal", "info");
			startActivity(intent);
			finish();
			return;
		}
		Contact contact = null;
		try {
			// A database error is logged and treated as "not found", which leads to the server
			// query.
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
		// The callback only builds a Message for mHandler; mHandler was created with the activity
		// on the UI thread, so the progress and the activity starts are handled there.
		ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				// The message defaults to the error text and switches to success only when the
				// call succeeded and data holds a "user" map.
				msg.what = WHAT_USER_ERR;
				msg.obj = "查询联系人失败";
				if (success && data.get("user") instanceof Map) {
					// The user map is copied into a HashMap because Bundle.putSerializable needs a
					// Serializable and the Map interface is not one.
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
			// Groups are looked up by id in the same contact table. A match opens
			// GroupInfoActivity with the groupId alone; otherwise the name from the code goes
			// along to StrangeGroupInfoActiviy.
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
			// The progress indicator is closed for both outcomes.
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
				// After a failed lookup, scanning resumes if the camera is still open.
				if (camera != null) {
					camera.setPreviewCallback(CaptureActivity.this);
				}
				break;
			default:
				break;
			}
		}
	};
}
