/*
 * Asks the server, under the name versionCheck, whether a newer version exists for the app's
 * current version code, and shows the result. The callback turns the reply into handler codes: 0
 * with the reply map when VERSION_ESN is present, 1 when the call succeeded without it, 4 when
 * code is -1, and 3 for other failures. Confirm starts UpdataService with the file URL, and cancel
 * records the offered version under look_version. An update marked Y hides cancel, and leaving the
 * screen then exits the app.
 */
package com.meltano.hnu.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.service.UpdataService;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;

import java.util.HashMap;
import java.util.Map;

//版本更新界面

public class NewVersionActivity extends BaseMSCActivity {

    private Button confirm,cancel;//确定,取消按钮
    private TextView updateContent;//显示更新内容

    /**
     * Set from IS_MUST_INSTALL in case 0, where "Y" marks a mandatory update. Before any reply it
     * is empty, so finishActivity only closes this screen.
     */
    private String updateFlag="";//判断是否强制更新
    private String url="";//下载链接
    private String versionCode="";//版本号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_version);
        isCanGuestReturn=false;
        findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.common_title_view)).setText("新版本");
        confirm=(Button) findViewById(R.id.new_version_confirm);
        cancel=(Button) findViewById(R.id.new_version_cancel);
        updateContent=(TextView) findViewById(R.id.new_version_content);
        confirm.setOnClickListener(onClickAvoidForceListener);
        cancel.setOnClickListener(onClickAvoidForceListener);
        // Confirm stays unclickable until a reply with a new version arrives, and that same reply
        // sets url, so the service is not started with the empty default.
        confirm.setClickable(false);
        initDate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * 请求服务器数据
     */
    private void initDate() {
        HashMap<String, Object> paraMap = new HashMap<>();
        paraMap.put("appVersion", MSCApplication.getInstance().getVersionCode(this));
        DE.serverCall("versionCheck", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Map<String, Object> data,
                                          boolean success, int code, String desc,
                                          Map<String, Object> request_params) {
                if (success) {
                    // A successful reply without VERSION_ESN means there is nothing to install.
                    if (data != null && data.get("VERSION_ESN") != null) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj=data;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                } else {
                    if (code == -1) {
                        mHandler.sendEmptyMessage(4); //网络失败
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }
                }

                return false;
            }
        });
    }

    private Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    confirm.setClickable(true);
                    updateContent.setVisibility(View.VISIBLE);
                    // url receives the FILENAME value with surrounding whitespace trimmed and is
                    // passed unchanged to UpdataService as versionUrl.
                    Map<String, Object> map= (Map<String, Object>) msg.obj;
                    updateContent.setText(StringUtil.Object2String(map
                            .get("VERSION_CONTENT")));
                    updateFlag = StringUtil.Object2String(map.get("IS_MUST_INSTALL"));
                    versionCode=StringUtil.Object2String(map.get("VERSION_ESN"));
                    String apkName=StringUtil.Object2String(map.get("FILENAME")).trim();
                    url=apkName;
                    Log.d("", "FLAG  Version url=" + apkName);
                    // For a mandatory update the cancel button is hidden, which leaves only
                    // confirm or Back, and both go through finishActivity.
                    if ("Y".equals(updateFlag)) {
                        cancel.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    updateContent.setText("当前版本为最新版本！");
                    break;
                case 3:
                    ToastManager.getInstance(NewVersionActivity.this)
                            .showToast("获取数据失败！");
                    break;
                case 4:
                    ToastManager.getInstance(NewVersionActivity.this)
                            .showToast("网络失败！");

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 按钮的点击事件监听
     */
    private OnClickAvoidForceListener onClickAvoidForceListener=new OnClickAvoidForceListener() {
        public void onClickAvoidForce(View v) {
            int id = v.getId();
            if (id == R.id.new_version_confirm) {
                Intent updateIntent = new Intent(NewVersionActivity.this,
						UpdataService.class);
				// After the download service starts, finishActivity closes this screen, or exits
				// the app when the update is mandatory.
				updateIntent.putExtra("versionUrl", url);
				startService(updateIntent);
                finishActivity();

            }else if (id == R.id.new_version_cancel) {
                // Records the version the user declined under look_version before closing.
                DE.setGlobalVar("look_version",versionCode);
                finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through finishActivity; super.onKeyDown is not called, and false is
        // returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
        }
        return false;
    }

    /**
     * 强制更新时退出应用程序，否则关闭当前页面
     */
    private void finishActivity() {
        // For a mandatory update, the home screen is brought up and System.exit(0) ends the
        // process; otherwise only this activity finishes.
        if ("Y".equals(updateFlag)) {
            finish();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
            finish();
        }else {
            finish();
        }


    }
}
