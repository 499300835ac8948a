/*
 * Hosts a web page in an embedded WebView and connects it to native phone features. onCreate fills
 * the user's real ID and password into URL placeholders, sets the title from the public account
 * record, syncs cookies and loads the page. The page then calls the methods exposed as "android"
 * to pick and upload a photo, get a location, open the dialer, show progress or start a WeChat
 * payment. Asynchronous results from uploads and payment orders pass through mHandler on the main
 * thread, which calls back into the page with javascript: URLs, as the shake detector and location
 * listener also do. onResume finishes the activity whenever the application-wide webState flag is
 * false.
 */
package com.meltano.hnu.ui.activity.webview;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.message.DevicePhotoActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.cookie.OpenIdUtil;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WEB页面展示Activity
 */
public class WebActivity extends BaseMSCActivity {
	private MyWebView web_mainView;
	private String url;
	protected GestureDetector gestureDetector;
	/**
	 * Created in onCreate but started only by csuGetLocation; MyLocationListenner stops it after
	 * the first fix.
	 */
	private LocationClient mLocClient; // 定位对象
	private MyLocationListenner myListener = new MyLocationListenner();
	private SensorManager sensorManager; // 体感传感器服务
	private Vibrator vibrator; // 震动器
	private View backBtn;

	/**
	 * The same ID is used both to create the WeChat API object and to register the app with it.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Stays null until the page calls doPay; mHandler checks for null before building a payment
	 * request.
	 */
	private IWXAPI api;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_web);
		sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE); // 体感传感器服务
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE); // 震动服务

		isNeedUserID = false;
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		String publicId = intent.getStringExtra("publicId");

		// The public ID is stored so that myWebViewClient can later build the OAuth REMARK open ID
		// from it.
		DE.setLastAppId(publicId);
		// Marks the web screen as active; onResume reads this flag and closes the activity once it
		// is false.
		MSCApplication.getInstance().webState = true;

		// 替换URL中的真实ID和登录密码占位符
		try {
			// Substitution runs only when a real ID exists and a URL was passed. Each value is
			// URL-encoded first, so a real ID "a b" turns "...?id=REAL_USER_ID" into "...?id=a+b".
			if (!StringUtil.isBlank(DE.getUserRealId())&& url != null) {
				if (url.contains("REAL_USER_ID")) {
					url = url.replace(
							"REAL_USER_ID",
							URLEncoder.encode(DE.getUserRealId(), "utf-8"));
				}
				if (url.contains("LOGIN_PWD")) {
					url = url.replace(
							"LOGIN_PWD",
							URLEncoder.encode(DE.getUserPassword(), "utf-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The back and close buttons share one listener that dispatches on the view ID.
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setOnClickListener(onClickAvoidForceListener);

		View closeBtn = WindowTitleUtil.getRightLayout(this,
				R.drawable.wallet_base_close_normal);
		closeBtn.setOnClickListener(onClickAvoidForceListener);

		// 查询公众号名称作为标题
		if (!StringUtil.isBlank(publicId)) {
			PublicAccount dr = null;
			// The title falls back to the app name when the lookup throws (dr stays null) or finds
			// no record.
			try {
				dr = PublicAccountDao.getPublicAccountById(publicId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			String s;
			if (dr == null) {
				s = getResources().getString(R.string.app_name);
			} else {
				s = dr.appName;
			}
			TextView title = (TextView) findViewById(R.id.common_title_view);
			title.setText(s);
		} else {
			TextView title = (TextView) findViewById(R.id.common_title_view);
			title.setText(getResources().getString(R.string.app_name));
		}

		web_mainView = (MyWebView) findViewById(R.id.web_mainView);
		web_mainView.getSettings().setJavaScriptEnabled(true);
		// The page reaches the handler's methods as window.android.
		web_mainView.addJavascriptInterface(new IJavascriptHandler(), "android");
		web_mainView.getSettings().setSupportZoom(true);
		web_mainView.getSettings().setBuiltInZoomControls(true);
		// Replaces the whole default user agent, so pages see only this fixed string.
		web_mainView.getSettings().setUserAgentString("Android_CSU");
		web_mainView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Only http and https downloads are handed to an external viewer; any other scheme
				// is ignored.
				if (url != null
						&& (url.startsWith("http://") || url
								.startsWith("https://"))) {
					WebActivity.this.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		web_mainView.setWebViewClient(new myWebViewClient());
		// Cookies are synced before loadUrl so that the first request already carries them.
		OpenIdUtil.synCookies(this, url, publicId);
		web_mainView.loadUrl(url);

		// Fed by onTouchEvent; every fling is consumed by onGestureListener.
		gestureDetector = new GestureDetector(this, onGestureListener);
		mLocClient = new LocationClient(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * 注册体感传感器
		 */
		if (sensorManager != null) {
			// Registering here and unregistering in onPause means shakes are detected only while
			// the activity is in the foreground.
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (!MSCApplication.getInstance().webState) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 反注册体感传感器
		 */
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back steps through the WebView history and closes the activity only at the first page.
		// Other keys return false and stay unhandled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web_mainView.canGoBack()) {
			web_mainView.goBack(); // goBack()表示返回WebView的上一页面
			flag = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& !web_mainView.canGoBack()) {
			finish();
			flag = true;
		}
		return flag;
	}

	/**
	 * Webview连接android的JS接口函数集合
	 */
	class IJavascriptHandler {
		@JavascriptInterface
		public void showToast(final String toast) {
			Intent intent = new Intent();
			intent.setClass(WebActivity.this, DevicePhotoActivity.class);
			startActivityForResult(intent, 3000);
		}

		@JavascriptInterface
		public void passChoosedAddress(String proCode, String cityCode) {
			// Stored as global variables so that other screens can read the chosen province and
			// city.
			DE.setGlobalVar("prov", proCode);
			DE.setGlobalVar("city", cityCode);
		}

		@JavascriptInterface
		public void showAndroidProgress() {
			showProgress();
		}

		@JavascriptInterface
		public void closeAndroidProgress() {
			closeProgress();
		}

		@JavascriptInterface
		public void csuGetLocation() {
			// Uses BD-09 coordinates and requests a fix every 1000 ms, but the listener stops the
			// client after the first result, so normally one callback reaches the page.
			mLocClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setIsNeedAddress(true);
			/**
			 * 是否打开GPS
			 */
			option.setOpenGps(true);
			/**
			 * 返回的定位结果是百度经纬度,默认值gcj02
			 */
			option.setCoorType("bd09ll");

			/**
			 * 设置发起定位请求的间隔时间为1000ms
			 */
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}

		/**
		 * 打开拨号界面
		 */
		@JavascriptInterface
		public void callTelApplication(String phoneNumber) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:"
							+phoneNumber));
			
			startActivity(intent);

		}

		@JavascriptInterface
		public void doPay(final String orderId, String busiName,
				String busiType, String totalFee, String ip, String other) {
			// The API object is created here, so mHandler can only take the payment branch after
			// doPay has run at least once.
			api = WXAPIFactory.createWXAPI(WebActivity.this, APP_ID);
			// 将该app注册到微信
			api.registerApp(APP_ID);

			HashMap<String, Object> transdata = new HashMap<String, Object>();
			transdata.put("BUSI_NAME", busiName);
			transdata.put("BUSI_TYPE", busiType);
			transdata.put("ORDER_ID", orderId);
			transdata.put("TOTAL_FEE", totalFee);
			transdata.put("IP", ip);
			transdata.put("USER_REALID", DE.getUserRealId());
			transdata.put("USER_ID", DE.getUserID());
			transdata.put("USER_NAME", DE.getGlobalVar("userName"));
			transdata.put("PAY_CHANNEL", "WX");
			ToastManager.getInstance(WebActivity.this).showToast("获取订单中...");
			/**
			 * 请求服务器获取微信订单
			 */
			ServerEngine.serverCall("wxPay", transdata, new ServerCallback() {

				@SuppressWarnings("unchecked")
				@Override
				public boolean serverCallback(String serverInvoke, Map<String, Object> result, boolean success, int resultCode, String resultDesc, Map<String, Object> params) {
					// The server result map goes into obj. Because it is not a String, mHandler
					// does not treat it as an uploaded file key.
					Message message = Message.obtain();
					message.what = 0;
					message.obj = result;
					if (success) {
						message.what = QUERY_OK;
					} else {
						message.what = QUERY_FAIL;
					}
					mHandler.sendMessage(message);
					return false;
				}
			});

		}

	}

	/** 体感传感器事件监听 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent paramSensorEvent) {
			// Each axis is compared on its own against 30 m/s². At rest gravity gives about 9.8 on
			// one axis, so only a hard shake, say 35 on x, vibrates the phone and calls the page's
			// csuShakeCallback.
			float[] gravityArray = paramSensorEvent.values;

			float medumValue = 30; // 传感器最大值
			if ((Math.abs(gravityArray[0]) > medumValue)
					|| (Math.abs(gravityArray[1]) > medumValue)
					|| (Math.abs(gravityArray[2]) > medumValue)) {

				// 摇动手机后发生震动
				vibrator.vibrate(200);
				web_mainView.loadUrl("javascript:csuShakeCallback()");
			}

		}

		/**
		 * 当传感器精度改变时回调该方法
		 */
		public void onAccuracyChanged(Sensor paramSensor, int paramInt) {
		}
	};

	/**
	 * 界面的点击事件，同时限制界面连续点击
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.common_top_left_layout:
				// Matches the hardware back key: step back in history, or close at the first page.
				if (web_mainView.canGoBack()) {
					web_mainView.goBack();
				} else {
					finish();
				}
				break;
			case R.id.lin_common_right_function: // 退出
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3000 is the one used by the showToast bridge method. The picked image's
		// path and size are read from the media store columns of the returned URI.
		if (requestCode == 3000) {
			if (resultCode == RESULT_OK) {

				Uri mImageCaptureUri = data.getData();
				String uri = mImageCaptureUri.toString();
				Cursor cursor = getContentResolver().query(mImageCaptureUri,
						null, null, null, null);
				cursor.moveToFirst();
				String orgfilepath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

				// Takes the upper-cased text after the last dot, so "/sd/IMG_1.jpg" gives "JPG". A
				// path with no dot gives lastIndexOf -1 plus 1, which is 0, so the whole path is
				// used.
				String filetype = orgfilepath.substring(orgfilepath
						.lastIndexOf(".") + 1).toUpperCase();
				String length = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				// The name is "pic_", then the user ID, then a random double written as text, then
				// the extension.
				String newFilename = "pic_" + DE.getUserId()
						+ (Math.random() * Integer.MAX_VALUE) + "." + filetype;

				Map<String, Object> map = new HashMap<String, Object>();

				// 判断是否需要对文件进行格式压缩
				if (data.getStringExtra("needResize") != null) {
					// When the picker asked for resizing, the image is decoded at a sampled size
					// near 300×300. It is written at quality 100 as PNG only for a "PNG" extension
					// and as JPEG otherwise, and that copy is uploaded instead of the original.
					Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
							orgfilepath, 300, 300);
					// 创建目录
					File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
					try {
						if (!filedir.exists()) {
							filedir.mkdir();
						}
						File file = new File(MSCApplication.DISK_PATH_MESSAGE
								+ newFilename);
						FileOutputStream out = new FileOutputStream(file);
						if (bitmap.compress(
								filetype.equals("PNG") ? CompressFormat.PNG
										: CompressFormat.JPEG, 100, out)) {
							out.flush();
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while writing the copy shows a toast and returns before
						// uploadFile, so nothing is uploaded.
						ToastManager.getInstance(this).showToast("发送失败，图片太大！");
						return;
					}
					map.put("file", MSCApplication.DISK_PATH_MESSAGE
							+ newFilename);
				} else {
					// Without resizing, the original file at its media store path is uploaded.
					map.put("file", orgfilepath);
				}
				map.put("uri", uri); // 文件路径
				map.put("filename", newFilename);
				map.put("length", length);
				uploadFile(map);
			}
		}
	}

	/**
	 * 上传图片文件到服务器上
	 * 
	 * @param map
	 */
	protected void uploadFile(Map<String, Object> map) {
		// The progress dialog stays up until mHandler receives the upload result and calls
		// closeProgress. The remote key is "test/" followed by the generated filename.
		showProgress();
		CloudEngine.writeFile(map.get("file").toString(), "test/"
				+ map.get("filename").toString(), map, cloudClallBack);
	}

	/**
	 * 云引擎数据处理回调，文件的上传
	 */
	private CloudCallback cloudClallBack = new CloudCallback() {

		@Override
		public boolean cloudCallback(String cloudInvoke, Object result,
				String fileKey, boolean success, int resultCode,
				String resultDesc) {
			// Upload results use what 0 for success and 1 for failure and carry the file key in
			// obj. mHandler tells them apart from payment results by these codes and by obj being
			// a String.
			Message message = Message.obtain();
			message.what = 0;
			if (!success) {
				message.what = 1;
			}
			message.obj = fileKey;
			mHandler.sendMessage(message);
			return true;
		}
	};

	/**
	 * Kept apart from the 0 and 1 used for upload results, so one handler can serve both flows.
	 */
	private static final int QUERY_OK = 1000;
	private static final int QUERY_FAIL = 1001;
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// Every message closes the progress dialog, whether it comes from an upload or a
			// payment query.
			closeProgress();
			switch (message.what) {
			case QUERY_OK:
				if (api != null) {
					// Payment goes ahead only when the installed WeChat reports an API level at or
					// above this threshold.
					boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
					if (isPaySupported) {
						if (message.obj != null) {
							HashMap<String, Object> params = new HashMap<String, Object>(
									(Map<String, Object>) message.obj);
							PayReq req = new PayReq();
							// The server returns the order as a JSON string under "retmsg". A
							// "retcode" key in it is taken as an error reply, and no request is
							// sent.
							String content = (String) params.get("retmsg");
							JSONObject jsonObj = null;
							try {
								jsonObj = new JSONObject(content);

								if (jsonObj == null
										|| jsonObj.has("retcode")) {

								} else {

									req.appId = jsonObj.getString("appid");
									req.partnerId = jsonObj
											.getString("partnerid");
									req.timeStamp = jsonObj
											.getString("timestamp");
									req.prepayId = jsonObj.getString("prepayid");
									req.nonceStr = jsonObj.getString("noncestr");
									req.packageValue = jsonObj
											.getString("package");
									req.sign = jsonObj.getString("sign");
									req.extData = "app data"; // optional
									ToastManager.getInstance(WebActivity.this).showToast("正常调起支付");
									// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
									api.sendReq(req);

								}

							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("PAY_GET", "异常：" + e.getMessage());
								ToastManager.getInstance(WebActivity.this).showToast("异常："+ e.getMessage());
							}
						}
					} else {
						ToastManager.getInstance(WebActivity.this).showToast("微信版本太低不支持支付！");
					}
				}
				break;
			case QUERY_FAIL:
				ToastManager.getInstance(WebActivity.this).showToast("服务器请求错误");
				break;
			default:
				break;
			}

			// Only upload callbacks put a String in obj. The file key is handed to the page's
			// uploadImage, even when the upload reported failure.
			if (message.obj instanceof String) {
				web_mainView.loadUrl("javascript:uploadImage('"
						+ message.obj.toString() + "')");
			}

			// Any code other than the two payment codes is an upload result, where 0 means success
			// and anything else means failure.
			if (!(message.what == QUERY_FAIL || message.what == QUERY_OK)) {
				ToastManager.getInstance(WebActivity.this).showToast( message.what == 0 ? "上传图片成功！" : "上传图片失败");
			}
			return false;
		}
	});

	class myWebViewClient extends WebViewClient {
		/**
		 * Returning true means every link is handled here: mailto, geo and tel links open outside
		 * the app, and all others are reloaded in this same view.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("mailto:")
					|| url.startsWith("geo:") || url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				// For OAuth authorize URLs the "#wechat_redirect" fragment is removed and
				// "&REMARK=" is appended with an open ID built from the user ID and the last
				// public ID.
				if (url.indexOf("/connect/oauth2/authorize") != -1) {
					url = url.replace("#wechat_redirect", "");
					url = url
							+ "&REMARK="
							+ OpenIdUtil.createOpenId(DE.getUserId(),
									DE.getLastAppId());
				}
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书校验失败时取消加载
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * 手势处理函数回调
	 */
	private OnGestureListener onGestureListener = new SimpleOnGestureListener() {
		// The distance check has no body, so every fling is simply consumed.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float verticalMinDistance = 320;
			if (e2.getX() - e1.getX() > verticalMinDistance
					&& Math.abs(velocityX) > 0) {
			}
			return true;
		}
	};

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {

			// Longitude, latitude and address are passed to the page as quoted strings. Stopping
			// the client afterwards ends the repeated 1000 ms requests.
			web_mainView.loadUrl("javascript:csuGetLocationCallback('"
					+ location.getLongitude() + "','" + location.getLatitude()
					+ "','" + location.getAddrStr() + "')");
			mLocClient.stop();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself are passed only to the gesture detector.
		return gestureDetector.onTouchEvent(event);
	}

}
