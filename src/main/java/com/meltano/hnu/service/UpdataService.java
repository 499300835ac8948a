/*
 * Downloads an update APK from the "versionUrl" extra, shows its progress in notification 0,
 * checks that it is signed like the installed app and opens the system installer. onStartCommand
 * sets up the notification, then starts updateRunnable on a new thread. That thread streams the
 * file through downloadUpdateFile and posts DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to updateHandler,
 * which updates the notification on the main thread. versionUrl and the notification fields are
 * shared by both threads, so they are set before the thread starts.
 */
package com.meltano.hnu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.ui.activity.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdataService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	// 通知栏
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	// 通知栏跳转Intent
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	// 下载结果消息
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	// 下载地址（NewVersionActivity传入的FILENAME）
	private String versionUrl;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("", "onStartCommand----->>");
		// A null intent, as after a restart, carries no URL, so the service stops instead of
		// downloading.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		versionUrl = intent.getStringExtra("versionUrl");
		// 创建通知
		updateNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		// 设置通知的事件消息
		updateIntent = new Intent(this, MainActivity.class);
		// Tapping the progress notification opens MainActivity. On success the handler replaces
		// this PendingIntent with one that opens the installer.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);

		// 设置通知栏显示内容
		updateNotification.icon = R.drawable.ic_launcher;
		updateNotification.tickerText = "开始下载";
		updateNotification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
				"0%", updatePendingIntent);
		// cancelAll clears this app's earlier notifications, then id 0 is reused for every later
		// progress and result update.
		updateNotificationManager.cancelAll();
		updateNotificationManager.notify(0, updateNotification);

		// 开启一个新的子线程进行软件更新
		new Thread(new updateRunnable()).start();

		return super.onStartCommand(intent, flags, startId);
	}

	// 处理下载完成或失败
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// The same directory and file name that updateRunnable passes to
				// downloadUpdateFile.
				Uri uri = Uri.fromFile(new File(MSCApplication.DISK_PATH_VERSION
						+ "mobilesouthchina.apk"));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(
						UpdataService.this, 0, intent, 0);
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 提示音
				updateNotification.setLatestEventInfo(UpdataService.this,
						getResources().getString(R.string.app_name), "下载完成,点击安装。",
						updatePendingIntent);
				updateNotification.tickerText = "下载完成";
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.cancel(0);
				updateNotificationManager.notify(0, updateNotification);
				// 安装新版本
				UpdataService.openAPK(UpdataService.this, uri);
				// 停止service
				UpdataService.this.stopSelf();
				break;
			case DOWNLOAD_FAIL:
				updateNotification.setLatestEventInfo(UpdataService.this,
						getResources().getString(R.string.app_name), "下载失败。",
						updatePendingIntent);
				updateNotification.tickerText = "下载失败";
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.cancel(0);
				updateNotificationManager.notify(0, updateNotification);
				break;
			default:
				UpdataService.this.stopSelf();
			}
		}
	};

	class updateRunnable implements Runnable {
		/**
		 * One Message is taken when the runnable is built and is sent at most once. Its what field
		 * starts as COMPLETE and switches to FAIL only when the download throws.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				Log.d("", "--donw--");
				long downloadSize = downloadUpdateFile(
						MSCApplication.DISK_PATH_VERSION, "mobilesouthchina.apk");
				// downloadUpdateFile either returns a positive length or throws, so this check
				// never holds back a successful result.
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
			}
		}
	}

	/**
	 * downloadUrl is used as the target directory and created if missing; the source is the
	 * versionUrl field, with a timestamp query so each request URL differs. It returns the
	 * Content-Length on success. A missing or zero length, an I/O error or a signature mismatch
	 * ends in Exception("fail!"), and a mismatch first deletes the downloaded file.
	 */
	public long downloadUpdateFile(String downloadUrl, String fileName)
			throws Exception {
		int downCount = 0;
		long updateTotalSize = 0;
		HttpClient client = new DefaultHttpClient();
		long time = System.currentTimeMillis();
		HttpGet get = new HttpGet(versionUrl + "?random=" + time);
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (length <= 0) {
				throw new Exception("fail!");
			}
			long totalSize = length;
			if (is != null) {
				File file = null;
				File fileDir = new File(downloadUrl);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				file = new File(downloadUrl, fileName);
				fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int readsize = 0;
				while ((readsize = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, readsize);
					// The first chunk always notifies and sets downCount to 10. After that, a
					// notification needs percent - 10 > downCount, that is above 20%, then above
					// 30%, and so on. downCount rises by only 10 each time, even after a larger
					// jump.
					updateTotalSize += readsize;
					// 百分比增加10才通知一次
					if (downCount == 0
							|| (int) (updateTotalSize * 100 / totalSize) - 10 > downCount) {
						downCount += 10;
						// 更新进度
						updateNotification.setLatestEventInfo(
								UpdataService.this,
								"正在下载",
								(int) (updateTotalSize * 100 / totalSize) + "%",
								updatePendingIntent);
						// 更新通知栏
						updateNotificationManager.notify(0, updateNotification);
					}
				}
			}
			if (fileOutputStream != null) {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
			File downloaded = new File(downloadUrl, fileName);
			// The check runs after the stream is closed, so the package manager reads the complete
			// file.
			if (!isSignedLikeThisApp(downloaded)) {
				downloaded.delete();
				throw new Exception("fail!");
			}
			return totalSize;
		} catch (Exception e) {
			Log.e("AttachControlUtil.updownFileByHTTP", e.getMessage());
			File f = new File(downloadUrl + fileName);
			f.delete();
			throw new Exception("fail!");
		}

	}

	// 下载的安装包须与当前应用使用相同的签名证书
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Any missing package info or empty signature list counts as not matching, as does any
			// exception. Arrays.equals then compares the certificates element by element, so both
			// count and order must match.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	// 打开APK程序代码
	public static void openAPK(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void openAPK(Context context, Uri data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
