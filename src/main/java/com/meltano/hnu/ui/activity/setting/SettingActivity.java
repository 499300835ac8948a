/*
 * Settings screen that routes taps to sub-screens, a message-clearing dialog, a forced contacts
 * refresh and a version check. Both server requests show a progress indicator first and report
 * back by posting one Message to mHandler, whose what code picks the outcome: a version hit opens
 * NewVersionActivity, every other code becomes a toast, and the indicator is closed in each case.
 * The clear dialog is built once in onCreate and reused; its deletion buttons remove stored
 * messages and set MessageFragment.refreshNow after a delete succeeds.
 */
package com.meltano.hnu.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.friend.FriendSettingActivity;
import com.meltano.hnu.ui.activity.login.NewVersionActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.fragment.MessageFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.dialog.CustomDialog;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseMSCActivity {

    /** 通讯录强制更新 **/
    private static final int CONTACT_FOCES_UPDATE_RESULT = 1000;
    /** 版本检查成功 **/
    private final static int CHECK_VERSION_OK = 1001;
    /*** 版本检查失败 */
    private final static int CHECK_VERSION_ERR = 1002;

    private View friendsettinglayout;
    private View returnButton;
    private View cleanLayout;
    private View messLayout;
    private View checkLayout;
    // 通讯录同步
    private View syncContacts;

    /**
     * Built once in onCreate and shown on each tap of the clean row; btn_cancel and the three
     * deletion buttons cancel it, while the image-cache button leaves it open.
     */
    private CustomDialog clearMsgDialog;

    private TextView topTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android throws if a window
        // feature is requested after the content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        topTitleTextView = (TextView) findViewById(R.id.common_title_view);
        friendsettinglayout = findViewById(R.id.setting_friend);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        cleanLayout = findViewById(R.id.setting_clean);
        messLayout = findViewById(R.id.setting_sound);
        checkLayout = findViewById(R.id.setting_check_update);
        syncContacts = findViewById(R.id.setting_sync_contacts);

        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        topTitleTextView.setText("设置");

        // Inflated with a null root, so the layout's own root size is ignored and the dialog's
        // size comes from setDialogLayout below instead.
        View clearMessageView = LayoutInflater.from(this).inflate(
                R.layout.layout_setting_bottom_dialog, null);
        clearMsgDialog = new CustomDialog(this);
        clearMsgDialog.setDialogView(clearMessageView);
        clearMsgDialog.setDialogGravity(Gravity.CENTER);
        clearMsgDialog.setDialogLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        clearMessageView.findViewById(R.id.btn_clean).setOnClickListener(dialogListener);
        clearMessageView.findViewById(R.id.btn_cancel).setOnClickListener(dialogListener);
        clearMessageView.findViewById(R.id.btn_clean_week).setOnClickListener(dialogListener);
        clearMessageView.findViewById(R.id.btn_clean_month).setOnClickListener(dialogListener);
        clearMessageView.findViewById(R.id.btn_clean_image).setOnClickListener(dialogListener);
        clearMessageView.findViewById(R.id.dioalg_title).setVisibility(View.GONE);

        friendsettinglayout.setOnClickListener(onClickAvoidForceListener);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        cleanLayout.setOnClickListener(onClickAvoidForceListener);
        messLayout.setOnClickListener(onClickAvoidForceListener);
        checkLayout.setOnClickListener(onClickAvoidForceListener);
        syncContacts.setOnClickListener(onClickAvoidForceListener);
    }

    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            // The back check is a separate if rather than part of the else-if chain, so after
            // finish() the id still runs through the chain below, where it matches no branch.
            int id = v.getId();
            if(id == R.id.common_top_left_layout){
                finish();
            }
            if (id == R.id.setting_sync_contacts) {
                refreshAdBookForced();
            } else if (id == R.id.setting_friend) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, FriendSettingActivity.class);
                SettingActivity.this.startActivity(intent);
            }
            else if (id == R.id.setting_clean) {

                clearMsgDialog.show();

            }
            else if (id == R.id.setting_sound) {
                Intent intent3 = new Intent();
                intent3.setClass(SettingActivity.this, MessageRemindActivity.class);
                SettingActivity.this.startActivity(intent3);

            }
            else if (id == R.id.setting_check_update) {
                checkNewVersion();
            }
        }
        // 通讯录强制更新
        private void refreshAdBookForced() {
            // showProgress here is paired with closeProgress in mHandler; every path of the
            // callback below posts exactly one message, so the indicator is always closed.
            showProgress();
            Map<String, Object> paraMap = new HashMap<String, Object>();
            ServerEngine.serverCall("refreshAdBookForced", paraMap, new ServerCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public boolean serverCallback(String operator_name,
                                              Map<String, Object> resultMap, boolean result, int status,
                                              String desc, Map<String, Object> paramMap) {
                    Message msg = Message.obtain();
                    if (result) {
                        {
                            try {
                                // If resultMap has no txl entry, partMap is null and the next line
                                // throws; the catch turns that into the storage-failure text. If
                                // updates is absent, nothing is saved or written, yet the success
                                // text is still set.
                                Map<String, Object> partMap = (Map<String, Object>) resultMap
                                        .get("txl");
                                String version = (String) partMap.get("version");
                                List<Map<String, Object>> list = (List<Map<String, Object>>) partMap.get("updates");
                                if (list != null) {
                                    // The version is passed to DE.setGlobalVar under a key made of
                                    // DE.getUserRealId() followed by AddressBookVersion, so the
                                    // key differs per user id.
                                    DE.setGlobalVar(DE.getUserRealId()+"AddressBookVersion", version);
                                    ContactDao.updataDBwithSQLiteStatement(list, true);
                                    // The ContactChangeMessage broadcast goes out only when at
                                    // least one update row arrived; an empty list still saves the
                                    // version and runs the DAO call.
                                    if (list.size() > 0) {
                                        Intent intent = new Intent(
                                                "ContactChangeMessage");
                                        sendBroadcast(intent);
                                    }
                                }
                                msg.obj = "更新通讯录成功！";
                            } catch (Exception e) {
                                msg.obj = "更新入库失败！";
                                e.printStackTrace();
                            }

                        }
                    } else {
                        msg.obj = "获取数据失败！";
                    }
                    msg.what = CONTACT_FOCES_UPDATE_RESULT;
                    // Posting through mHandler moves the toast and closeProgress onto the
                    // handler's thread, whichever thread this callback runs on.
                    mHandler.sendMessage(msg);

                    return true;
                }

            }, false);
        }
    };

    private OnClickAvoidForceListener dialogListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            int id = v.getId();
            if (id == R.id.btn_clean) {

                try {
                    // refreshNow is set and the success toast shown only if the delete returns
                    // without SQLException; either way the dialog is cancelled afterwards.
                    MessageSessionDao.deleteMessageSessionAll();
                    MessageFragment.refreshNow = true;
                    Toast.makeText(SettingActivity.this, "清空所有消息成功！",
                            Toast.LENGTH_SHORT).show();
                } catch (SQLException e) {
                    Toast.makeText(SettingActivity.this, "清空所有消息败！",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();
            } else if (id == R.id.btn_cancel) {
                clearMsgDialog.cancel();
            } else if (id == R.id.btn_clean_week) {

                try {
                    // DateUtil supplies the cutoff as a string that deleteMessageByTime receives
                    // directly; the month branch below follows the same steps with a one-month
                    // cutoff.
                    String weekage = DateUtil.getDateOneWeekAge();
                    MessageDao.deleteMessageByTime(weekage);
                    MessageFragment.refreshNow = true;
                    Toast.makeText(SettingActivity.this, "清空一周前消息成功！",
                            Toast.LENGTH_SHORT).show();
                } catch (SQLException e) {
                    Toast.makeText(SettingActivity.this, "清空一周前消息失败！",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();

            } else if (id == R.id.btn_clean_month) {

                try {
                    String monthage = DateUtil.getDateOneMonthAge();
                    MessageDao.deleteMessageByTime(monthage);
                    MessageFragment.refreshNow = true;
                    Toast.makeText(SettingActivity.this, "清空一个月前消息成功！",
                            Toast.LENGTH_SHORT).show();
                } catch (SQLException e) {
                    Toast.makeText(SettingActivity.this, "清空一个月前消息失败！",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();

            } else if (id == R.id.btn_clean_image) {
                // Clearing the image cache involves no SQL, so there is no failure toast, and
                // unlike the other branches the dialog stays open.
                BitmapUtils.clearDiskCache();
                Toast.makeText(SettingActivity.this, "本地图片缓存已经成功清除！",
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Sends the installed version code as appVersion to versionCheck and turns the reply into one
     * message for mHandler. A successful reply with no data, or with no VERSION_ESN value, counts
     * as already up to date and becomes a toast under CHECK_VERSION_ERR; for example a reply whose
     * VERSION_ESN is null gives that toast, while any non-null VERSION_ESN opens
     * NewVersionActivity.
     */
    private void checkNewVersion() {
        showProgress("正在检测新版本...");
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("appVersion",
                MSCApplication.getInstance().getVersionCode(this));
        DE.serverCall("versionCheck", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String name,
                                          Map<String, Object> data, boolean result, int status,
                                          String desc, Map<String, Object> request_params) {
                Message msg = Message.obtain();
                if (result) {
                    if (data == null || data.get("VERSION_ESN") == null) {
                        msg.obj = "当前已是最新版本！";
                        msg.what = CHECK_VERSION_ERR;
                    } else {
                        msg.what = CHECK_VERSION_OK;
                        msg.obj = data;
                    }
                } else {
                    msg.what = CHECK_VERSION_ERR;
                    msg.obj = "检测新版本失败！";
                }
                mHandler.sendMessage(msg);
                return true;
            }
        });
    }

    /**
     * 版本检测与通讯录更新结果Handler
     */
    @SuppressWarnings("deprecation")
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // closeProgress runs before the switch, so the indicator clears for every code,
            // including any code the switch has no case for.
            closeProgress();
            switch (msg.what) {
                case CHECK_VERSION_OK:
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this, NewVersionActivity.class);
                    SettingActivity.this.startActivity(intent);
                    break;
                case CHECK_VERSION_ERR:
                case CONTACT_FOCES_UPDATE_RESULT:

                    ToastManager.getInstance(SettingActivity.this).showToast(
                            msg.obj);
                    break;
            }
            // Returning false lets Handler.handleMessage run afterwards, and a plain Handler's own
            // version of that method does nothing.
            return false;
        }
    });
}
