/*
 * Lets the user pick an image from the device's MediaStore grid and returns its Uri to the calling
 * activity. A CursorLoader feeds image ids to a SimpleCursorAdapter, and ImageLocationBinder loads
 * each thumbnail through ImageLoader. A tap stores the chosen Uri in the shared field uri. Then
 * either the bottom dialog offers a compressed or cropped version and the original, or, without
 * the dialog, the system crop activity is started at once. Results always come back through
 * setResult and finish: directly from the dialog listener, or from onActivityResult after a crop,
 * which reads tempUri.
 */
package com.meltano.hnu.ui.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.base.BaseFragmentActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.dialog.CustomDialog;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class DevicePhotoActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Intent extra key: when true, the compress button becomes a crop button that forces a 120x120
	 * output, and dialog-less crops also get that size.
	 */
	public final static String HEADIMAGE = "HEADIMAGE";
	/**
	 * Intent extra key read in onCreate (default true); when false, no dialog is built and dialog
	 * stays null.
	 */
	public final static String SHOWDIALG = "SHOWDIALG";

	private CustomDialog dialog;
	/**
	 * Declared as GridView despite its name; it shows the photo grid.
	 */
	private GridView listView = null;

	private SimpleCursorAdapter simpleCursorAdapter = null;

	/**
	 * Projection for the loader. _ID is the first column, so ImageLocationBinder receives it as
	 * column index 0.
	 */
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA };

	/**
	 * MediaStore Uri of the last tapped image; set on each item click and returned by the dialog
	 * buttons or by a non-crop result.
	 */
	private Uri uri = null;
	private Uri tempUri = null;
	
	private boolean isShowDialog = true;
	private boolean isHeadImage = false;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choosed_photo);
		isShowDialog = getIntent().getBooleanExtra(SHOWDIALG, true); //是否显示压缩原图
		isHeadImage = getIntent().getBooleanExtra(HEADIMAGE, false);
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_setting_bottom_dialog, null);
		if(isShowDialog){
			// The dialog reuses the settings bottom-dialog layout: the title and two buttons are
			// relabelled, and the three remaining clean buttons are hidden.
			dialog = new CustomDialog(this);
			((TextView) view.findViewById(R.id.dioalg_title)).setText("请选择图片类型");
			((Button)view.findViewById(R.id.btn_clean)).setText(isHeadImage?"剪裁图片":"压缩图片");
			((Button)view.findViewById(R.id.btn_cancel)).setText("原始图片");
			view.findViewById(R.id.btn_clean_image).setVisibility(View.GONE);
			view.findViewById(R.id.btn_clean_week).setVisibility(View.GONE);
			view.findViewById(R.id.btn_clean_month).setVisibility(View.GONE);
			dialog.setDialogView(view);
			dialog.setDialogGravity(Gravity.BOTTOM);
			dialog.setDialogLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			view.findViewById(R.id.btn_clean).setOnClickListener(dialogListener);
			view.findViewById(R.id.btn_cancel).setOnClickListener(dialogListener);
		}
		((TextView) findViewById(R.id.common_title_view)).setText("选择本地图片");
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (GridView) findViewById(R.id.gridview);
		// Cursor starts null and is supplied by onLoadFinished. The single target view means only
		// the _ID column is bound.
		simpleCursorAdapter = new SimpleCursorAdapter(DevicePhotoActivity.this,
				R.layout.item_choose_phote, null, STORE_IMAGES,
				new int[] { R.id.imageView },
				0);
		simpleCursorAdapter.setViewBinder(new ImageLocationBinder());
		listView.setAdapter(simpleCursorAdapter);
		// Loader id 0 with no arguments; this activity receives the callbacks that build and swap
		// the cursor.
		getSupportLoaderManager().initLoader(0, null, this);
		listView.setOnItemClickListener(new ShowItemImageOnClickListener());
		// Thumbnails show empty_photo while loading or for an empty Uri, and empty_photo_load_err
		// on failure. They are cached in memory and on disk and rotated by their EXIF data.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo)
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo_load_err).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a crop the result is the crop output file (tempUri). Otherwise it is the
		// picked MediaStore Uri. Any non-OK result, including a cancelled crop, cancels the whole
		// picker.
		if(resultCode == Activity.RESULT_OK){
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			// The same Intent object was already passed to setResult, so setting its data here
			// still reaches the caller.
			intent.setData(requestCode == 3001?tempUri:uri);
			if(dialog != null){
				dialog.dismiss();
			}
			finish();
		}else{
			Intent intent = new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
			if(dialog != null){
				dialog.dismiss();
			}
			finish();
		}
	}

	private class ShowItemImageOnClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			// Builds the content Uri from the row id the adapter reports, which comes from the _ID
			// column.
			uri = Media.EXTERNAL_CONTENT_URI.buildUpon()
					.appendPath(Long.toString(id)).build();
			if(isShowDialog){
				dialog.show();
			}else{
				// The name joins DE.getUserId() with a random double in its default string form:
				// for example, 0.5 times Integer.MAX_VALUE gives "1.0737418235E9", so the name
				// ends in "1.0737418235E9.jpg".
				String newFilename = "crop_temp_"
						+ DE.getUserId() + +(Math.random() * Integer.MAX_VALUE) + ".jpg";
				tempUri = Uri.parse("file://"+MSCApplication.DISK_PATH_MESSAGE
						+ newFilename);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				// Without the dialog, only head images get a fixed 120x120 output size; other
				// crops keep the size the crop activity chooses.
				if(isHeadImage){
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
				}
				intent.putExtra("scale", true);
				intent.putExtra("output", tempUri);
				// The image is written to tempUri instead of being returned in the result, which
				// is why onActivityResult reads tempUri for request 3001.
				intent.putExtra("return-data", false);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true); // no face detection
				// Request code 3001 marks a crop in onActivityResult, which returns tempUri for it;
				// any result ends the picker.
				startActivityForResult(intent, 3001);
			}
		}

	}

	private OnClickAvoidForceListener dialogListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {

			// btn_clean crops a head image, or else returns the Uri with needResize set to "yes".
			// The other button, btn_cancel, returns the original Uri unchanged.
			if (v.getId() == R.id.btn_clean) {
				if (isHeadImage) {
					String newFilename = "crop_temp_"
							+ DE.getUserId() + +(Math.random() * Integer.MAX_VALUE)+ ".jpg";
					File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
					// mkdir creates only the last directory level, so the parent of
					// DISK_PATH_MESSAGE must already exist.
					if(!filedir.exists()){
						filedir.mkdir();
					}
					tempUri = Uri.parse("file://"+MSCApplication.DISK_PATH_MESSAGE
							+ newFilename);

					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
					intent.putExtra("scale", true);
					intent.putExtra("output", tempUri);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true); // no face detection
					DevicePhotoActivity.this.startActivityForResult(intent, 3001);
				} else {
					Intent intent = new Intent();
					DevicePhotoActivity.this.setResult(Activity.RESULT_OK, intent);
					intent.putExtra("needResize", "yes");
					intent.setData(uri);
					dialog.dismiss();
					finish();
				}

			} else {
				Intent intent = new Intent();
				DevicePhotoActivity.this.setResult(Activity.RESULT_OK, intent);
				intent.setData(uri);
				dialog.dismiss();
				finish();
			}
		}
	};

	private class ImageLocationBinder implements ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			// Returning true marks the view as bound so the adapter skips its default binding.
			// Returning false leaves any other column to that default.
			if (columnIndex == 0) {
				// MediastoreId
				String id = cursor.getString(columnIndex);

				Uri uri = Media.EXTERNAL_CONTENT_URI.buildUpon()
						.appendPath(id).build();

				// 从MediastoreId中获取图片
				ImageLoader.getInstance().displayImage(uri.toString(),
						 (ImageView) view,options);
				return true;
			}
			return false;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		// No selection, so every external image is listed, newest DATE_TAKEN first.
		CursorLoader cursorLoader = new CursorLoader(this,
				Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, null,MediaStore.Images.Media.DATE_TAKEN+ " DESC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		simpleCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the loader's cursor before the loader releases it.
		simpleCursorAdapter.swapCursor(null);
	}
}
