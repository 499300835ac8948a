/*
 * Decides where the app goes at launch and prepares shared settings on the way. A restart with a
 * stored user either re-validates the login with the server or shows a forced-logout dialog when
 * the session state is "ABANDON". Otherwise it restores a cached skin, fills default toggles, and
 * then either shows a three-page intro pager on first run or after an update, or waits 1.5 seconds
 * and opens TouristActivity or MainActivity depending on whether a user ID is stored.
 * checkingLogin sends a loginCheck request whose callback posts a Message to mHandler, and
 * mHandler stores the returned profile in DE or clears the credentials before moving on.
 */
package com.meltano.hnu.ui.activity.login;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.dataengine.SKIN;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.MainPagerAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.viewpage.MyViewPager;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.ZipUtils;
import com.meltano.hnu.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.pwdjni.StoreJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 启动页面
 */
@SuppressWarnings("deprecation")
public class SplashActivity extends BaseMSCActivity
{

	/** 引导页 */
	private MyViewPager viewPager;

	/** 引导页适配器 */
	private MainPagerAdapter pagerAdapter;
	/**
	 * Holds the page indicator for the intro pager. It is looked up in onCreate and handed to
	 * MainPagerAdapter together with the pager.
	 */
	LinearLayout bottomIndex;
	/** 引导展示页 */
	private ArrayList<View> pagerContents = new ArrayList<View>();

	/**
	 * Each branch below ends in one of three ways: a server check, a dialog, or a screen switch
	 * (immediate or delayed). The early returns keep the restart branches from also running the
	 * skin and intro setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once the window has content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		bottomIndex = (LinearLayout) findViewById(R.id.bottomIndex);
		// 启动页不需要用户ID
		isNeedUserID = false;
		isCanGuestReturn = false;

		//判断是否从重启app进入
		if (getIntent().getBooleanExtra("restartapp", false))
		{
			// This is a restart with a stored user whose session is not marked "ABANDON", so the
			// login is re-checked. The return skips the skin, toggle and intro work further down.
			if (!StringUtil.isBlank(DE.getUserId()) && !DE.getMqttSettingState().equals("ABANDON"))
			{
				Log.d("", "FLAGLIFE-SplashActivity-restartapp--");
				this.checkingLogin();
				return;
			}
			else if (DE.getMqttSettingState() != null && DE.getMqttSettingState().equals("ABANDON"))
			{
				// The dialog cannot be cancelled, so the user can only leave it by confirming,
				// which opens TouristActivity and closes this screen.
				new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage("您的账号在其他地方登录，您已经被强制注销！").setCancelable(false)
						.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intentt = new Intent();
								intentt.setClass(SplashActivity.this, TouristActivity.class);
								startActivity(intentt);
								finish();
							}
						}).show();
				return;
			}
		}
		
		
		// 加载欢迎界面皮肤
		String skinId = SKIN.getGlobalVar("SKIN_ID");
		// The skin is restored only when a skin ID is saved but its colours are not yet in SKIN.
		// The .cpt archive is unpacked only when the extracted skin.inf is absent.
		if (skinId != null && SKIN.getGlobalVar("COLOR_COMMON_CONTENT") == null)
		{
			File file = new File("/data/data/" + getPackageName() + "/skin/" + skinId + "/skin.inf");
			if (!file.exists())
			{
				File skinFile = new File(MSCApplication.DISK_PATH_SKIN + skinId + ".cpt");
				if (skinFile.exists())
				{
					try
					{
						// The archive is extracted under the app's skin directory. The load below
						// reads <skinId>/skin.inf, so it succeeds only if the extraction produced
						// that path.
						ZipUtils.upZipFile(skinFile, "/data/data/" + getPackageName() + "/skin/");
						Properties pro = new Properties();
						pro.load(new FileInputStream(file));

						SKIN.setGlobalVar("COLOR_COMMON_CONTENT", pro.getProperty("COLOR_COMMON_CONTENT"));

						SKIN.setGlobalVar("COLOR_COMMON_TITLE", pro.getProperty("COLOR_COMMON_TITLE"));
						SKIN.setGlobalVar("COLOR_COMMON_TITLE_BLUE", pro.getProperty("COLOR_COMMON_TITLE_BLUE"));
						SKIN.setGlobalVar("COLOR_COMMON_WHITE", pro.getProperty("COLOR_COMMON_WHITE"));
						SKIN.setGlobalVar("COLOR_MAIN_TAB_NORMAL", pro.getProperty("COLOR_MAIN_TAB_NORMAL"));
						SKIN.setGlobalVar("COLOR_MAIN_TAB_SELECTED", pro.getProperty("COLOR_MAIN_TAB_SELECTED"));
						SKIN.setGlobalVar("WALL_PAPER_NAME", pro.getProperty("WALL_PAPER_NAME"));
						SKIN.setGlobalVar("COLOR_MASK_BG", pro.getProperty("COLOR_MASK_BG"));
						SKIN.setGlobalVar("COLOR_SPLIT", pro.getProperty("COLOR_SPLIT"));
					}
					catch (Exception e)
					{
						// Any failure, such as a bad archive or a missing skin.inf, is only
						// logged. If it happens before the values are copied, the SKIN keys stay
						// unset and the welcome screen keeps its default look.
						e.printStackTrace();
					}
				}
			}
		}

		// The listener on the third intro page captures this value and saves it as look_introduce.
		String currentVersion = MSCApplication.getInstance().getVersionCode(this); // 当前的版本号
		// The four toggles below each default to "ON" when blank. A stored value is written back
		// unchanged, so a user's "OFF" survives.
		DE.setGlobalVar("ISVIBRATE", StringUtil.isBlank(DE.getGlobalVar("ISVIBRATE")) ? "ON" : DE.getGlobalVar("ISVIBRATE"));
		DE.setGlobalVar("ISSOUND", StringUtil.isBlank(DE.getGlobalVar("ISSOUND")) ? "ON" : DE.getGlobalVar("ISSOUND"));
		DE.setGlobalVar("ISAUTOSTART", StringUtil.isBlank(DE.getGlobalVar("ISAUTOSTART")) ? "ON" : DE.getGlobalVar("ISAUTOSTART"));
		DE.setGlobalVar("SHOW_UNACTIVE_USER", StringUtil.isBlank(DE.getGlobalVar("SHOW_UNACTIVE_USER")) ? "ON" : DE.getGlobalVar("SHOW_UNACTIVE_USER"));

		// 判断是否是第一次登陆应用，或者更新默认显示引导界面，否则直接显示登录界面
		if (DE.getGlobalVar("new_version202") == null || DE.getGlobalVar("look_introduce") == null)
		{
			// When new_version202 has never been set, the stored user ID and password are cleared.
			// The routing after the intro then finds a blank ID and opens TouristActivity.
			if (DE.getGlobalVar("new_version202") == null)
			{
				DE.setUserId("");
				DE.setUserPassword("");
			}

			// 设置功能引导
			LayoutInflater inflater = LayoutInflater.from(this);

			// splash图片
			findViewById(R.id.spalsh_img).setVisibility(View.GONE);
			// 第一次登陆或者更新引导页
			viewPager = (MyViewPager) findViewById(R.id.vPage_introduce);
			viewPager.setHorizontalScrollBarEnabled(false);

			// 引导页面 1
			View ll1 = inflater.inflate(R.layout.layout_first_intrduce, null);
			// loadBG decodes each background as RGB_565 to keep the three full-screen images
			// small.
			ll1.setBackgroundDrawable(loadBG(R.drawable.introduce_pic1));

			// 引导页面 2
			View ll2 = inflater.inflate(R.layout.layout_second_intrduce, null);
			ll2.setBackgroundDrawable(loadBG(R.drawable.introduce_pic2));

			// 引导页面 3
			View ll3 = inflater.inflate(R.layout.layout_third_intrduce, null);
			ll3.setBackgroundDrawable(loadBG(R.drawable.introduce_pic3));
			// Only the last page reacts to a tap. Tapping sets both new_version202 and
			// look_introduce, so the intro condition above is false on the next launch and the
			// timed path runs instead.
			ll3.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					DE.setGlobalVar("look_introduce", currentVersion);
					// 表示进过新版本的更新
					DE.setGlobalVar("new_version202", "true");
					Intent intent = new Intent();
					// The routing rule is the same as in the delayed path: a blank user ID goes to
					// TouristActivity, and anything else goes to MainActivity.
					if (StringUtil.isBlank(DE.getUserId()))
						intent.setClass(SplashActivity.this, TouristActivity.class);
					else
						intent.setClass(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();

				}
			});

			pagerContents.add(ll1);
			pagerContents.add(ll2);
			pagerContents.add(ll3);

			// The 3 matches the three views added above, and the adapter is given the pager and
			// the indicator container.
			pagerAdapter = new MainPagerAdapter(this, pagerContents, 3, viewPager, bottomIndex);
			pagerAdapter.setTypeFlag(0);
			// The adapter is registered as the pager's page-change listener before it is attached
			// as the data source.
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
		}
		else
		{
			// 使用Handler设定在1.5秒之后进行页面跳转
			Handler handler = new Handler();
			// The Handler is created on the main thread, so the runnable runs there 1500 ms later
			// and can start activities.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent();
					if (StringUtil.isBlank(DE.getUserId()))
						intent.setClass(SplashActivity.this, TouristActivity.class);
					else
					{
						DE.setUserId(DE.getUserId());
						intent.setClass(SplashActivity.this, MainActivity.class);
					}
					startActivity(intent);
					finish();
				}
			}, 1500);

		}

	}

	/**
	 * 判断service组件是否运行
	 */
	public boolean isRunningMQTTService()
	{
		// Returns true on the first running service whose class name equals MessageService's.
		// Integer.MAX_VALUE asks for the running-service list without a size cap.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (MessageService.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 验证用户
	 */
	private void checkingLogin()
	{
		// The server is contacted only when a user ID is stored and the stored password decrypts
		// to a non-blank string with the key from StoreJNI. Otherwise the session is marked
		// "ABANDON", so a later restart shows the forced-logout dialog instead of re-checking.
		if (!StringUtil.isBlank(DE.getUserId()) && !StringUtil.isBlank(DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI())))
		{
			Map<String, Object> params = new HashMap<String, Object>();
			// The address book version is stored per user under a key of getUserRealId() plus
			// "AddressBookVersion". It is sent as "0" when none has been stored.
			String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
			params.put("USER_NAME", DE.getUserId());
			params.put("SYSTEM", "loginCheck");
			params.put("USER_PASSWORD", DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()));
			if (addressBookVersion == null)
			{
				addressBookVersion = "0";
			}
			params.put("AddressBookVersion", addressBookVersion);

			// The callback does not act on the result itself. It hands the result to mHandler as a
			// Message.
			ServerEngine.serverCall("loginCheck", params, new ServerCallback()
			{

				@Override
				public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc, Map<String, Object> request_params)
				{
					Log.d("", "FLAGLIFE--restaloginCheckrtapp--" + success);
					Message msg = Message.obtain();
					// The what value is 0 only for success with a non-empty data map. For example,
					// a success with an empty map, or a null desc, gives what = 1, because null
					// instanceof Map is false.
					if (success && data != null && data.size() > 0)
					{
						msg.obj = data;
					}
					else{
						msg.obj = desc;
					}
					msg.what = msg.obj instanceof Map ? 0 : 1;
					// The callback returns whether the message was queued.
					return mHandler.sendMessage(msg);
				}
			});
		}
		else{
			ToastManager.getInstance(SplashActivity.this).showToast("登录状态已经失效，请您重新登录！");
			Intent intent = new Intent();
			DE.setMqttSettingState("ABANDON");
			intent.setClass(SplashActivity.this, TouristActivity.class);
			startActivity(intent);
			finish();
		}
		
	}

	/**
	 * This Handler is created on the thread that builds the activity, normally the main thread, so
	 * both cases run there and can start activities.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{

		@Override
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg)
		{
			String str;
			switch (msg.what)
			{
				case 0:
					// Case 0 expects a "userinfo" map in the data. The user ID and the refId (as
					// org ID) are stored, and the returned password is re-encrypted with the same
					// StoreJNI key before saving.
					Map<String, String> user = (Map<String, String>) ((Map<String, Object>) msg.obj).get("userinfo");
					str = user.get("userId");
					String org_id = (user.get("refId") != null ? user.get("refId").toString() : "");
					String pwd = user.get("pwd") != null ? user.get("pwd").toString() : "";

					DE.setUserId(str);
					DE.setOrgId(org_id);
					DE.setUserPassword(DES.encryptDES(pwd,StoreJNI.stringFromJNI()));

					// Each profile field below is copied into DE, and a missing field is stored as
					// an empty string rather than null.
					DE.setGlobalVar("readUserId", (user.get("realUserId") != null ? user.get("realUserId").toString() : ""));
					DE.setGlobalVar("userName", (user.get("userName") != null ? user.get("userName").toString() : ""));
					DE.setGlobalVar("type", (user.get("type") != null ? user.get("type").toString() : ""));
					DE.setGlobalVar("sex", (user.get("sex") != null ? user.get("sex").toString() : ""));
					DE.setGlobalVar("dept", (user.get("dept") != null ? user.get("dept").toString() : ""));
					DE.setGlobalVar("profName", (user.get("profName") != null ? user.get("profName").toString() : ""));
					
					DE.setGlobalVar("className", (user.get("className") != null ? user.get("className").toString() : ""));
					DE.setGlobalVar("headImg", (user.get("headImg") != null ? user.get("headImg").toString() : ""));
					DE.setGlobalVar("friendRange", (user.get("friendRange") != null ? user.get("friendRange").toString() : ""));
					DE.setGlobalVar("fixedTel", (user.get("fixedTel") != null ? user.get("fixedTel").toString() : ""));
					DE.setGlobalVar("phone", (user.get("phone") != null ? user.get("phone").toString() : ""));
					
					DE.setGlobalVar("qq", (user.get("qq") != null ? user.get("qq").toString() : ""));
					DE.setGlobalVar("email", (user.get("email") != null ? user.get("email").toString() : ""));
					DE.setGlobalVar("address", (user.get("address") != null ? user.get("address").toString() : ""));
					DE.setGlobalVar("nickName", (user.get("nickName") != null ? user.get("nickName").toString() : ""));
					DE.setGlobalVar("prov", (user.get("prov") != null ? user.get("prov").toString() : ""));
					DE.setGlobalVar("city", (user.get("city") != null ? user.get("city").toString() : ""));
					DE.setGlobalVar("userTags", (user.get("userTags") != null ? user.get("userTags").toString() : ""));//标签
					// This value is the only one keyed per user, by prefixing the returned user
					// ID.
					DE.setGlobalVar(str+"linkInfoState", (user.get("linkInfoState") != null ? user.get("linkInfoState").toString() : ""));
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();

					break;
				case 1:
					// Case 1 drops the stored credentials and the database helper before opening
					// TouristActivity, so the next launch starts as a guest.
					DE.setUserId("");
					DatabaseHelper.destroyDatabaseHelper();
					DE.setUserPassword("");
					Intent intent0 = new Intent();
					intent0.setClass(SplashActivity.this, TouristActivity.class);
					startActivity(intent0);
					finish();

					break;
			}
			// Returning false lets the Handler also call its own handleMessage after this
			// callback.
			return false;
		}
	});

	/**
	 * 加载图片到内存
	 */
	private BitmapDrawable loadBG(int resId)
	{
		// RGB_565 uses 2 bytes per pixel instead of 4. For example, a 1080×1920 image takes 1080 ×
		// 1920 × 2 = 4,147,200 bytes instead of about 8.3 MB.
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = getResources().openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
		}
		catch (Resources.NotFoundException e)
		{
			// If the resource is missing or the stream fails, bitmap stays null, and a
			// BitmapDrawable with no bitmap is returned instead of an exception.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return new BitmapDrawable(getResources(), bitmap);
	}

}
