/*
 * Downloads a theme archive and unpacks it to external storage. loadThemeFile starts an AsyncTask
 * whose background step writes the HTTP response to themeZip/test.zip through writeFile, then
 * posts LOAD_OK or LOAD_ERR to mHandler, which unzips the archive into themeCache on the handler's
 * thread. Both paths depend on FileUtil.checkSdcard and are null without external storage.
 */
package com.meltano.hnu.uitls;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.meltano.hnu.uitls.bitmap.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 更改皮肤工具类
 * 
 */
public class SkinUtil {
	private Context context;
	private BitmapUtils imageFetcher;
	private final int LOAD_OK = 1001;
	private final int LOAD_ERR = 1002;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs SkinUtil, which therefore needs a looper, usually the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_OK:
				File file = new File(getThemeFilePath(), "test.zip");
				// The unzip target folder is named after what FileUtil derives from the path
				// ending in /test.
				String mPackageName = FileUtil
						.getFileNameByAbsolutePath(getThemeFilePath()
								+ "/test");
				try {
					ZipUtils.upZipFile(file, getUpZipPath() + "/"
							+ mPackageName);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case LOAD_ERR:
				break;
			}
		}
	};

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public SkinUtil(Context context) {
		this.context = context;
	}

	/**
	 * 更改底部导航的点击事件
	 * 
	 * @param iv
	 *            底部导航的图片
	 */
	public void changeBottomLog(ImageView iv) {
		// The default and selected states both get null drawables, so the image shows nothing in
		// either state.
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] {}, null);
		sd.addState(new int[] { android.R.attr.state_selected }, null);
		iv.setImageDrawable(sd);
	}

	/**
	 * 更改个人聊天背景的方法TODO
	 * 
	 */
	public void setChatBackgroud() {

	}

	/**
	 * 设置文字的大小TODO
	 */
	public void setTextType() {

	}

	/**
	 * 更改字体颜色TODO
	 */
	public void setTextColor() {

	}

	/**
	 * 加载更换皮肤的文件
	 */
	public void loadThemeFile() {
		DownloadApkTask task = new DownloadApkTask();
		task.execute();
	}

	/**
	 * 下载任务
	 */
	private class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			long result = 0;
			// writeFile returns the Content-Length reported by the server rather than the bytes
			// written, so a response with unknown length (negative) or zero length takes the
			// LOAD_ERR branch.
			result = writeFile(getThemeFilePath(), "test.zip");
			/* 文件下载完成后进行 */
			Message msg = Message.obtain();
			msg.what = 1001;
			if (result > 0) {
				mHandler.sendEmptyMessage(LOAD_OK);
			} else {
				mHandler.sendEmptyMessage(LOAD_ERR);
			}

			// The task returns true in every case; success is signalled only through the handler
			// message.
			return true;
		}

	}

	/**
	 * 主题压缩文件存储的路径
	 */
	private String getThemeFilePath() {
		String cameraPath = null;
		if (FileUtil.checkSdcard()) {
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			cameraPath = SDPath + "/" + "centralSouth/themeZip";
		}
		return cameraPath;
	}

	/**
	 * 主题文件解压的路径
	 */
	private String getUpZipPath() {
		String cameraPath = null;
		if (FileUtil.checkSdcard()) {
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			cameraPath = SDPath + "/" + "centralSouth/themeCache";
		}
		return cameraPath;
	}

	/**
	 * 下载主题文件并写入指定位置
	 * 
	 * @param filePath 下载的文件的存放路径
	 * @param fileName 下载的文件的名字
	 * @return 文件大小
	 */
	private long writeFile(String filePath, String fileName) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet("http://203.0.113.30/app/test.zip");
		long fileSize = 0;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// fileSize stays 0 if execute or getEntity throws, which the caller reads as failure.
			fileSize = entity.getContentLength();
			File fileDir = new File(filePath);
			// 如果文件路径没有存在，那么创建文件路径
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file = new File(filePath, fileName);
			// 如果文件没有存在，那么根据文件路径和文件名创建文件
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int readsize = -1;
			while ((readsize = is.read(buf)) != -1) {
				fos.write(buf, 0, readsize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileSize;
	}
}
