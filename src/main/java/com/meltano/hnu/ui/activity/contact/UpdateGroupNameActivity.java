/*
 * Lets the user rename a group and, for groups that are not of type "Chat", replace its head
 * image, then pushes each change to the server. A rename goes updateGrpNameAsync → handler
 * UPDATE_NAME_OK. A picked image goes onActivityResult → uploadFile → cloudClallBack →
 * setImageView → handler WHAT_REFLAS. Both success paths update the local message session, refresh
 * the address book through updataLoackContacts, and end in OK_AFTER_MODEFY, which returns the new
 * name and image path to the caller. Server and cloud callbacks never touch views; they only post
 * messages to the shared handler.
 */
package com.meltano.hnu.ui.activity.contact;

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
import android.view.View;
import android.view.View.OnClickListener;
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
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateGroupNameActivity extends BaseMSCActivity {

	private EditText etGroupName;
	private ImageView ivGroupHeadImg;
	
	
	
	/**
	 * File size of the picked image as a string, taken from the "_size" column or from
	 * File.length(), and sent with the upload.
	 */
	private String length;
	private String newFilename; 
	private String filetype;
	/**
	 * Server-side path of the chosen head image. It is set in onActivityResult and read by
	 * setImageView, by the session update and by the result intent; it stays null if no image was
	 * picked.
	 */
	private String headImg;
	private String orgfilepath;
	private static final int IMG_GET = 111;
	private int ISSELECT = 1;
	
	/**
	 * Group passed in through the "group" extra; its ID keys every server call and the session
	 * lookup.
	 */
	private Contact currentGroup;
	private View layoutGroupHeadImg;
	private IconsView iconsView;

	/**
	 * Handler message codes: the 100x codes belong to the rename path, the 200x codes to the
	 * contacts refresh and the 300x codes to the image upload.
	 */
	private static final int UPDATE_NAME_OK = 1001, UPDATE_NAME_ERR = 1002;
	private static final int OK_AFTER_MODEFY = 2001;
	private static final int UPDATA_CONTACTS_ERR = 2002;
	private static final  int WHAT_UPLOADFILE = 3000,WHAT_REFLAS=3001,WHAT_FAIL=3002;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_group_name);
		
		initData();
		initView();
	}

	private void initData() {
		// The cast assumes the caller supplied a "group" extra. Missing chat icons are loaded from
		// the local database by group ID; if that fails the error is only printed and headImages
		// stays null.
		currentGroup = (Contact) getIntent().getSerializableExtra("group");
		if (currentGroup.headImages == null) {
			try {
				currentGroup.headImages = ContactDao.getChatIcons(currentGroup.ID);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void initView() {
		/********** 处理返回 *******************/
		((TextView) findViewById(R.id.common_title_view)).setText("修改头像与名称");
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateGroupNameActivity.this.finish();
			}
		});
		
		etGroupName = (EditText) findViewById(R.id.et_group_name);
		etGroupName.setText(currentGroup.NAME);
		ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
		iconsView = (IconsView) findViewById(R.id.view_icons);
		layoutGroupHeadImg = findViewById(R.id.layout_group_head_img);
		
		// "Chat" groups show the icon grid instead of a single image, and only the name can be
		// edited; other groups get a tappable image that opens the system picker.
		if ("Chat".equals(currentGroup.ORG_TYPE)) {
			iconsView.setVisibility(View.VISIBLE);
			layoutGroupHeadImg.setVisibility(View.GONE);
			iconsView.setImageIcons(currentGroup.headImages);
			((TextView) findViewById(R.id.common_title_view)).setText("修改讨论组名称");
		}else {
			getImageFetcherInstance(this).loadImage(currentGroup.HEAD_IMG, ivGroupHeadImg);	
			ivGroupHeadImg.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent img = new Intent(Intent.ACTION_PICK);
					
					img.setType("image/*");
					// The result comes back to onActivityResult under request code IMG_GET.
					startActivityForResult(img, IMG_GET);
				}
				
			});
		}
		

		View rightLayout = WindowTitleUtil.getRightLayout(this, "完成");
			rightLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String groupName = etGroupName.getText().toString();
						// Only empty names and names longer than 10 characters are refused here; a
						// one-character name passes.
						if (groupName.length() == 0 || groupName.length() > 10) {
							ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("群名称需要2-10个字符");
						} else {
							updateGrpNameAsync(groupName);
						}
			
					}
				});
		}

	/**
	 * 修改群名称
	 * 
	 * @param groupName
	 */
	private void updateGrpNameAsync(String groupName) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupId", currentGroup.ID);
		data.put("groupName", groupName);
		// The callback runs off the UI thread, so it forwards success or failure and the response
		// map to the handler.
		ServerEngine.serverCall("updateGrpName", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				msg.what = success ? UPDATE_NAME_OK : UPDATE_NAME_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				return true;
			}
		});
	}

	/**
	 * Built with the implicit-looper constructor while the activity is being constructed, so it
	 * uses the main looper and every case below runs on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case WHAT_UPLOADFILE:
					// headImg was set before the upload started, so the cloud URL in msg.obj is
					// not used here.
					setImageView(headImg);
					break;
				case WHAT_REFLAS:
					ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("上传头像成功");
					MessageSession mesSession = null;
					try {
						mesSession = MessageSessionDao.queryMsgSessionById("p2g_" + currentGroup.ID);
						// A group nobody has chatted in yet has no session to update.
						if (mesSession != null) {
							mesSession.sessionPic =headImg;
							mesSession.update_time = new Date();
							MessageSessionDao.updateMessageSession(mesSession);
						}
						// The local contacts copy is refreshed before the screen closes;
						// OK_AFTER_MODEFY arrives only if that refresh succeeds.
						updataLoackContacts(OK_AFTER_MODEFY, msg);
					}catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case WHAT_FAIL:
					ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("上传头像失败");
					break;
				case UPDATE_NAME_OK:
					ToastManager.getInstance(getApplicationContext()).showToast("修改群名称成功");
					try {
						// Group sessions are keyed "p2g_" plus the group ID, e.g. ID 17 gives
						// "p2g_17".
						mesSession = MessageSessionDao.queryMsgSessionById("p2g_" + currentGroup.ID);
						if (mesSession != null) {
							mesSession.title = etGroupName.getText().toString();
							mesSession.update_time = new Date();
							MessageSessionDao.updateMessageSession(mesSession);
						}
						updataLoackContacts(OK_AFTER_MODEFY, msg);
					}catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case UPDATE_NAME_ERR:
					ToastManager.getInstance(getApplicationContext()).showToast("修改群名称失败");
					break;
				// The caller receives result code 10011 with the text currently in the name field
				// and headImg, which is null when no image was picked.
				case OK_AFTER_MODEFY: 
					Intent intent = new Intent();
					intent.putExtra("groupName", etGroupName.getText().toString());
					intent.putExtra("headImg",headImg);
					setResult(10011,intent);
					finish();
					break;
			}
			return true;
		}
	});

	private CloudCallback cloudClallBack = new CloudCallback() {

		@Override
		public boolean cloudCallback(String name, Object data,String url, boolean success, int code, String desc) {
			// A successful cloud result leads to WHAT_UPLOADFILE and a failed one to WHAT_FAIL, and
			// the map passed to uploadFile gains a "url" entry.
			Message msg = Message.obtain();
			// For a map result, the URL is added to it so the handler gets both in one object.
			if(data instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)data;
				map.put("url", url);
				msg.obj = map;
			}else{
				msg.obj =url;
			}
			msg.what = success ? WHAT_UPLOADFILE : WHAT_FAIL;
			handler.sendMessage(msg);
			return true;
		}
	};
	
	private void updataLoackContacts(final int what,  Message msg ) {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The version is stored per user; a missing value becomes "0", so the server is asked for
		// a full book.
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()+"AddressBookVersion");
		addressBookVersion = addressBookVersion == null ? "0" : addressBookVersion;
		paraMap.put("AddressBookVersion", addressBookVersion);
		ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Message message2 = Message.obtain();
				if (success) {
					try {
						// The "txl" entry of the response holds the contacts. Any exception thrown
						// while writing them is turned into UPDATA_CONTACTS_ERR; the switch has no
						// branch for that code, so the screen stays open.
						DE.getDataEngine().updateLocalDBContacts((Map<String, Object>)data.get("txl"), true, null, null);
						// Passes on the caller's code, so OK_AFTER_MODEFY is reached only on
						// success.
						message2.what = what;
					} catch (Exception e) {
						message2.what = UPDATA_CONTACTS_ERR;
					}
					
				} else {
					message2.what = UPDATA_CONTACTS_ERR;
				}
				handler.sendMessage(message2);
				return true;
			}
		}, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case IMG_GET:
				if (resultCode == RESULT_OK) {
			        try{
						Uri mImageCaptureUri = data.getData();
						
						// Media-store URIs are resolved to a disk path and size through the DATA
						// and "_size" columns; a null cursor or a missing column throws and lands
						// in the outer catch.
						if (mImageCaptureUri.toString().startsWith("content://")) { // content类型的URI
							final Cursor cursor = getContentResolver().query(mImageCaptureUri, null, null, null, null);
							cursor.moveToFirst();
							orgfilepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							// The text after the last dot, upper-cased: "/sdcard/img.jpeg" gives
							// "JPEG".
							filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
							length = cursor.getString(cursor.getColumnIndexOrThrow("_size"));
						} else {// file类型的URI
							// File URIs are URL-decoded and their "file:" prefix removed to get a
							// path, and the size is read from the file itself.
							orgfilepath = URLDecoder.decode(mImageCaptureUri.toString(), "UTF-8").replace("file:", "");
							final File imgfile = new File(orgfilepath);
							filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
							length = String.valueOf(imgfile.length());
						}
				
						//随机生成要上传的文件名
						newFilename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
				        opts.inJustDecodeBounds = true;
				        
				        // Decodes a downscaled copy for a 100x100 target, which keeps the uploaded
				        // head image small.
				        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath,100,100);
			           
						File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
						try {
				            // mkdir creates only the last folder, so the parent of
				            // DISK_PATH_MESSAGE must already exist.
				            if(!filedir.exists()){
				            	filedir.mkdir();
				            }
				            File file = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
				            // The server-side path pairs with the "HEAD_IMG/" target in
				            // uploadFile.
				            headImg = "/upload/mobile_SC/HEAD_IMG/"+newFilename;
				            Log.d("tag", headImg);
				            FileOutputStream out = new FileOutputStream(file);  
				            // Only a "PNG" extension keeps PNG; every other type, such as GIF or
				            // JPEG, is written as JPEG at quality 100.
				            if(bitmap.compress(filetype.equals("PNG") ? Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG, 100, out)) {  
				            	 out.flush();  
				            	 FileInputStream is = new FileInputStream(file); 
				            	 Bitmap bp = BitmapFactory.decodeStream(is);
				            	 ivGroupHeadImg .setImageBitmap(bp);
				            	 ISSELECT = 0;
				            	 Map<String,Object> map= new HashMap<String,Object>();
					             map.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
					             map.put("filename", newFilename);
					             map.put("length", length);
					             // The upload starts before the streams are closed; the file has
					             // already been flushed, so its bytes are on disk.
					             uploadFile(map);
				            	 out.close();
				            	 is.close();
				            }     
						}catch (Exception e) {
							e.printStackTrace();
							ToastManager.getInstance(this).showToast("发送失败，图片太大！");
						}
				
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sets the group's head image on the server to the given path. Success posts WHAT_REFLAS and
	 * failure posts WHAT_FAIL.
	 */
	private void setImageView(String url){
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("groupId", currentGroup.ID);
		paraMap.put("headImg", url);
		ServerEngine.serverCall("updateGrpHeadImg", paraMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				if(success){
					handler.sendEmptyMessage(WHAT_REFLAS);
				}else{
					handler.sendEmptyMessage(WHAT_FAIL);
				}
				return true;
			}
		}, false);
	}
	
protected void uploadFile(Map<String,Object> map2) {

        // Uploads the local file to "HEAD_IMG/" plus the generated name. The same map is passed to
        // the cloud callback, which adds the "url" entry to it.
        CloudEngine.writeFile(map2.get("file").toString(), "HEAD_IMG/"+map2.get("filename").toString(), map2, cloudClallBack);

	}
}
