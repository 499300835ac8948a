/*
 * Lets the user change their display name and pick a new head image. initview shows the name and
 * image from DE globals. A picked image comes back in onActivityResult, which resolves its file
 * path, writes a reduced copy to local storage and shows it. It then uploads the copy with
 * CloudEngine and registers its server path with updateHeadImg, and mHandler turns the outcomes
 * into toasts. ISSELECT records that an image was chosen, so that leaving sends refresh
 * broadcasts.
 */
package com.meltano.hnu.ui.activity.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.MineInfoActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PersonalNameSetting  extends BaseMSCActivity implements View.OnClickListener {

	private TextView topTitleTextView;
	private EditText name;

	private static final int WHAT_REFLAS = 1001;
	private static final int WHAT_UPLOADFILE = 1000;
	private static final int WHAT_FAIL = 1002;
	private static final int IMG_GET = 111;
	private ImageView linkmanImg;
	private String headImg;

	private String orgfilepath;
	private String newFilename;
	private String length;
	private String filetype;
	private View returnButton;
	/**
	 * 1 means no new image since the last pause and 0 means one was chosen. onPause sends the home
	 * refresh only when it sees 0, then sets it back to 1.
	 */
	private int ISSELECT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pesonal_name_setting);

		initview();

	}

	private void initview() {
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		
		topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);
		name = (EditText) findViewById(R.id.personal_name_setting);
		name.setText(DE.getGlobalVar("userName") == null ? ""
				: DE.getGlobalVar("userName").toString());
		linkmanImg = (ImageView) findViewById(R.id.personal_headimg_setting);
		topTitleTextView.setText("头像名称");

		returnButton.setOnClickListener(this);
		linkmanImg.setOnClickListener(this);
		// A relative path such as the "/upload/..." value written by onActivityResult gets the
		// file host in front. A value that already starts with http loads unchanged.
		String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
		if (!url.startsWith("http"))
			url = CloudEngine.getfileHostURL() + url;
		getImageFetcherInstance(PersonalNameSetting.this).loadImage(url, linkmanImg);

	}
	


	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMG_GET && resultCode == RESULT_OK) {
			try {

				Uri mImageCaptureUri = data.getData();
				Cursor cursor = null;
				// A file: URI is decoded and stripped to a path, and its size comes from the file.
				// A content: URI is queried, and path and size are read from its first row. The
				// Audio constants name the DATA and SIZE columns that MediaStore media tables
				// share.
				if (!mImageCaptureUri.toString().startsWith("content://")) {
					orgfilepath = URLDecoder.decode(mImageCaptureUri.toString(),
							"UTF-8");
					orgfilepath = orgfilepath.replace("file:", "");
					File imgfile = new File(orgfilepath);
					// The type is the text after the last dot, in upper case:
					// "/sdcard/DCIM/photo.png" gives "PNG".
					filetype = orgfilepath.substring(
							orgfilepath.lastIndexOf(".") + 1).toUpperCase();
					length = String.valueOf(imgfile.length()); // 文件大小
				} else {

					cursor = PersonalNameSetting.this.getContentResolver().query(
							mImageCaptureUri, null, null, null, null);
					cursor.moveToFirst();
					orgfilepath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					filetype = orgfilepath.substring(
							orgfilepath.lastIndexOf(".") + 1).toUpperCase();
					length = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
					cursor.close();
				}
			
				// The random part is a double and is appended as text. For user id 42, a random
				// value of 0.5 and type JPG, the name is "pic_421.0737418235E9.JPG".
				newFilename = "pic_" + DE.getUserId()
						+ (Math.random() * Integer.MAX_VALUE) + "." + filetype;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The bitmap is sampled for 100 by 100 pixels, so the file that is saved and
				// uploaded is a reduced copy.
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
						orgfilepath, 100, 100);
				File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
				try {
					if (!filedir.exists()) // 如果没有创建文档
						filedir.mkdir();
					File file = new File(MSCApplication.DISK_PATH_MESSAGE
							+ newFilename);
					// updateHeadImg receives this path and it is stored as headImg. It uses the
					// same file name as the HEAD_IMG/ cloud path in uploadFile.
					headImg = "/upload/mobile_SC/HEAD_IMG/" + newFilename;

					Log.d("tag",headImg);
					FileOutputStream out = new FileOutputStream(file); 
					// Only "PNG" is re-encoded as PNG; every other type is written as JPEG at
					// quality 100. If compress returns false, the block is skipped, so there is no
					// upload, no server update and no ISSELECT change.
					if (bitmap.compress(
							filetype.equals("PNG") ? Bitmap.CompressFormat.PNG
									: Bitmap.CompressFormat.JPEG, 100, out)) 
					{
						out.flush();
						FileInputStream inputStream = new FileInputStream(file);

						Bitmap mBitmap = BitmapFactory.decodeStream(inputStream);

						linkmanImg.setImageBitmap(mBitmap);

						ISSELECT = 0;

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("file", MSCApplication.DISK_PATH_MESSAGE
								+ newFilename);
						map.put("filename", newFilename);
						map.put("length", length);
						// This only starts the upload. updateHeadImg is sent right after, without
						// waiting for cloudClallBack.
						uploadFile(map);

						// 发送给服务器设置头像
						
						setImageView(headImg);

						DE.setGlobalVar("headImg", headImg);

						out.close();
						inputStream.close();

					}

				} catch (Exception e) {
					// Errors while writing or uploading show the exception text as a toast.
					// Earlier errors, such as a null intent or cursor, are only logged by the
					// outer catch.
					e.printStackTrace();
					ToastManager.getInstance(PersonalNameSetting.this).showToast(
							e.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * A failed upload and a rejected updateHeadImg both post WHAT_FAIL and show the same toast.
	 * WHAT_REFLAS comes only from a successful updateHeadImg.
	 */
	Handler mHandler = new Handler() {
		 	
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case WHAT_REFLAS: {
					ToastManager.getInstance(PersonalNameSetting.this).showToast(
							"上传头像成功");
				}
					break;
		case WHAT_FAIL: {
			ToastManager.getInstance(PersonalNameSetting.this)
					.showToast("上传头像失败");
		}
			break;
				}
			}
	 };
	 
	 
    /**
     * The map is passed as callback data, so cloudClallBack gets it back and adds the url.
     */
    protected void uploadFile(Map<String, Object> map) {
		CloudEngine.writeFile(
				map.get("file").toString(),
				"HEAD_IMG/" + map.get("filename").toString(),
				map, cloudClallBack);
	}
	
	private CloudCallback cloudClallBack = new CloudCallback() {

		@Override
		public boolean cloudCallback(String methodName, Object data, String url,
				boolean success, int error_code, String error_msg) {
			// Upload success is posted as WHAT_UPLOADFILE, which the handler does not handle, so
			// it shows nothing; failure is posted as WHAT_FAIL.
			Message msg = Message.obtain();
			if (data instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) data;
				map.put("url", url);
				msg.obj = map;
			} else {
				msg.obj = url;
			}
			msg.what = success ? WHAT_UPLOADFILE : WHAT_FAIL;
			mHandler.sendMessage(msg);
			return true;
		}

	};
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.common_top_left_layout:
			handOnName();
			// With no new image the screen just finishes. Otherwise it broadcasts the info-screen
			// refresh and calls onPause directly, which sends the home refresh and resets ISSELECT
			// to 1, so the onPause that comes after finish sends nothing more.
			if(ISSELECT == 1){
			finish();	
			}else{
			Intent i = new Intent( "android.refreshtoheadimg.mineinfo");
			PersonalNameSetting.this.sendBroadcast(i);
			onPause();
			finish();
			}
			break;
		case R.id.personal_headimg_setting:
			Intent img = new Intent(Intent.ACTION_PICK);
			img.setType("image/*");
			startActivityForResult(img, IMG_GET);
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always hands on the name and sends the info-screen refresh before super
		// handles the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
		handOnName();
		Intent i = new Intent( "android.refreshtoheadimg.mineinfo");
		PersonalNameSetting.this.sendBroadcast(i);
			}
		return super.onKeyDown(keyCode, event);
	}


 
	/** 名称交回个人信息界面（"name"="ok"），由它在 onStop 里用 updateUserInfo 提交 */
	private void handOnName() {
		DE.setGlobalVar("userName", name.getText().toString());
		startActivity(new Intent(this, MineInfoActivity.class).putExtra("name", "ok"));
	}

	private void setImageView(final String url) {
		// 设置头像
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("user_id", DE.getUserId());
		paraMap.put("headImg", url);
		ServerEngine.serverCall("updateHeadImg",
				paraMap ,new ServerCallback() {
				// Each call creates a new callback, so flag starts false. It becomes true only
				// when result's text is "true", and a failed call leaves it false.
				boolean flag = false;
			
				@Override
				public boolean serverCallback(String methodName,
						Map<String, Object> datas, boolean success, int error_code,
						String error_msg, Map<String, Object> oprations) {
					if (success){
						if (datas.get("result")!=null && datas.get("result").toString().equals("true")) {
							flag = true;
						} else {
							flag = false;
						}
					}
					
					if (flag) {
						DE.setGlobalVar("headImg", url);
						PersonalNameSetting.this.mHandler.sendEmptyMessage(WHAT_REFLAS);
					} else {
						PersonalNameSetting.this.mHandler.sendEmptyMessage(WHAT_FAIL);
					}
					return true;
				}
			}, false);
	
	}
	
	 @Override
	    protected void onPause() {
	    super.onPause();	 
	    // Setting ISSELECT back to 1 before broadcasting keeps a second pause from sending the
	    // home refresh again.
	    if(ISSELECT == 0){
	    ISSELECT = 1;
	    Intent intent = new Intent();
		intent.setAction("android.refreshtoheadimg.home");
		sendBroadcast(intent);
	    }
	    }

	
	
}
