/*
 * Bootstraps the app process: onCreate stores this object as a static singleton, installs
 * CrashHandler as the default uncaught-exception handler, configures the global ImageLoader,
 * computes the shared static disk paths and finally pushes server and client settings into DE,
 * SKIN and CloudEngine. The order matters because initDiskCacheDir is static and reaches the
 * application only through getInstance(), so setInstance must run first. The static path fields
 * stay empty strings until initDiskCacheDir has run, and other code reads currentAcivity,
 * currentSessionId and webState through the singleton.
 */
package com.meltano.hnu.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.SKIN;
import com.meltano.hnu.uitls.UUID.UUIDFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MSCApplication extends Application {

	/**
	 * 当前页的名称比如：LoginViewActivity MessageDetailViewActivity
	 */
	public String currentAcivity = "";

	public String currentSessionId = "";

	public static String DISK_CSU_ROOT_PATH = "";

	public static String DISK_PATH_VERSION = "";

	public static String DISK_PATH_MESSAGE = "";

	public static String DEVICEID_SD_PATH = "";

	public static String DISK_PATH_SKIN = "";
	
	/**
	 * 当前项目服务器状态
	 */
	public boolean webState = true;

	/**
	 * Gives SKIN and DE this context, then sets fixed host, port, project, broadcast and
	 * file-servlet values, a device UUID built by UUIDFactory from this context, and the app
	 * version name; onCreate calls it last, after the disk paths exist.
	 */
	public void initDE(){
		SKIN.setApplicationContext(this);
		DE.setApplicationContext(this);
		//DATAENGINE:
		DE.setServerName("app-server.example");
		DE.setServerPort("80");
		DE.setMsgServerName("app-server.example");
		DE.setMsgServerPort("9999");
		DE.setServerProjectName("mqtt");
		DE.setMessageBroadcastName("MessageFromDataenginezhongnanim");
		//CLOUDENGINE:
		CloudEngine.setClientKey("1");
		CloudEngine.setClientName("mobile_SC");
		
		CloudEngine.setFileHostNAME("fe");
		CloudEngine.setHostIp("app-server.example");
		CloudEngine.setHostPort("80");
		CloudEngine.setRequestHostURL("http://app-server.example:80");
		CloudEngine.setRequestURL("http://app-server.example:80/fe/FileServlet");
		//DATAENGINE:
		DE.setServerUri("execute.jsp");
		DE.setEncryption("true");
		
		DE.setUUID(UUIDFactory.generateUUIDbyJava(this));
		
		DE.setAppVersion(getVersionCode(this));
		
	}

	

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("", "FLAGLIFE---MSCApplication ----onCreate---");
		// Must precede initDiskCacheDir, whose internal-storage fallback calls
		// getInstance().getCacheDir() and would get null without it.
		setInstance(this);
		currentAcivity = "";
		// 异常处理
		CrashHandler handler = CrashHandler.getInstance();
		// 注册crashHandler
		handler.init(getApplicationContext());
		// 注册捕获异常
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// 初始化 ImageLoader
		initImageLoader(getApplicationContext());
		// 初始化相关访问路径
		initDiskCacheDir();
		
		//初始化相关参数
		initDE();
	}

	public void initImageLoader(Context context) {
		// Loader threads run two steps below normal priority, memory keeps one size per image,
		// disk files are named by an MD5 of the URI with a 50 MiB cap, and LIFO makes the newest
		// request load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 MiB
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	private static MSCApplication instance;

	public static void setInstance(MSCApplication ins) {
		instance = ins;
	}

	public static MSCApplication getInstance() {
		return instance;
	}

	/**
	 * 获得缓存目录并设置相关路径
	 */
	public static void initDiskCacheDir() {	
		// External storage root is preferred when mounted; otherwise the app's internal cache dir
		// is used if it exists. If neither yields a path, cachePath stays null and the
		// concatenation below starts the root with the text "null".
		String cachePath = null;
		String ATTACHFIRST = "MOBILE_CSU/";
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			File ex_cacheDir = Environment.getExternalStorageDirectory();
			if (ex_cacheDir != null) {
				cachePath = ex_cacheDir.getPath();
			}
			Log.d("", "FLAG--ex-!!!!-" + cachePath + File.separator
					+ ATTACHFIRST);
		}

		if (cachePath == null) {
			File cacheDir = MSCApplication.getInstance().getCacheDir();
			if (cacheDir != null && cacheDir.exists()) {
				cachePath = cacheDir.getPath();
			}
			Log.d("", "FLAG--in-!!!!-" + cachePath + File.separator
					+ ATTACHFIRST);
		}

		/**
		 * 目录路径 MOBILE_CSU、VERSION、MESSAGE、DEVICE、SKIN
		 */

		DISK_CSU_ROOT_PATH =  cachePath  + File.separator+ATTACHFIRST;
		// Example: with root /sdcard the base is /sdcard/MOBILE_CSU/ and this gives
		// /sdcard/MOBILE_CSU/VERSION/; each subfolder ends with a slash so callers append bare
		// file names.
		DISK_PATH_VERSION = DISK_CSU_ROOT_PATH + "VERSION/";
		DISK_PATH_MESSAGE = DISK_CSU_ROOT_PATH + "MESSAGE/";
		DEVICEID_SD_PATH = DISK_CSU_ROOT_PATH + "DEVICE/";
		DISK_PATH_SKIN = DISK_CSU_ROOT_PATH + "SKIN/";
	}
	
	
	/**
	 * Returns the package versionName looked up through this application's own PackageManager; the
	 * context argument is not used, and null comes back if the lookup throws.
	 */
	public String getVersionCode(Context context){
		String versionName = null;
		try {

			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
