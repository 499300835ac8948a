/*
 * Builds the user's profile screen. The screen shows the user's name, role, id, avatar and QR
 * code, and has rows that open other screens, log out or exit. Server and cloud callbacks never
 * touch views directly: each one packs its outcome into a Message for mHandler, which closes the
 * progress indicator and updates the UI. Changing the avatar runs as a chain: uploadHeadImage
 * builds file parameters, then uploadFile writes to cloud storage, then cloudClallBack posts the
 * URL, then setImageView records it on the server, and a final handler message reloads the image.
 * The layout is inflated late, in onEndTaskAddView, so view fields stay null until that has run.
 */
package com.meltano.hnu.ui.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.broadcast.MessageService;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.MineInfoActivity;
import com.meltano.hnu.ui.activity.friend.SearcherFriendActivity;
import com.meltano.hnu.ui.activity.login.NewVersionActivity;
import com.meltano.hnu.ui.activity.login.TouristActivity;
import com.meltano.hnu.ui.activity.setting.AboutActivity;
import com.meltano.hnu.ui.activity.setting.FeedBackActivity;
import com.meltano.hnu.ui.activity.setting.PersonalWorkState;
import com.meltano.hnu.ui.activity.setting.SettingActivity;
import com.meltano.hnu.ui.activity.setting.ShareActivity;
import com.meltano.hnu.ui.activity.zzxing.CaptureActivity;
import com.meltano.hnu.ui.adapter.PopWindowPlusAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.ui.extend.MyPopupWindow;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.uitls.SkinUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.notice.NotificationUtils;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 我的 <br>
 */
public class SettingFragment extends BaseMSCFragment implements View.OnTouchListener {

    private TextView nameTextView;
    private TextView numpersonal;// 职号
    private ImageView linkmanImg;
    private View my_workstate;
    private View publicmanager;
    private View right_info_btn;
    /**
     * Public message codes for the QR-code fetch. Every message code handled by mHandler,
     * including the private ones below, must stay distinct from the others, because one switch
     * dispatches on all of them.
     */
    public static final int GET_QRCODE_OK = 1010;
    public static final int GET_QRCODE_ERR = 1011;
    // 个人信息
    private View infoLayout;
    // 设置
    private View settingLayout;
    private PopWindowPlusAdapter adapter;
    // 主题切换
    private View themeLayout;
    // 关于
    private View aboutLayout;
    // paly的window标题
    private RelativeLayout windowtitle;
    // 退出按钮
    private View logoutButton;
    private View exitButton;
    private SkinUtil skinUtil = new SkinUtil(getActivity());
    private TextView collect;
    private Button addbn;
    private ListView listview;
    private MyPopupWindow mp;
    private String[] menuItems;
    private PopupWindow popupWindow;
    private ImageView ivQrcode;
    private static final int CONTACT_FOCES_UPDATE_RESULT = 1000;
    private static final int LOGIN_OUT_OK = 1003;
    private static final int LOGIN_OUT_ERR = 1004;
    private static final int CHECK_VERSION_OK = 1001;
    private static final int CHECK_VERSION_ERR = 1002;
    /**
     * Built in onEndTaskAddView and filled by the GET_QRCODE_OK message. The QR icon is only wired
     * to show this dialog after a successful fetch.
     */
    private Dialog qrDialog = null;

    /**
     * The single hop from background callbacks to UI work: each callback sends a Message here
     * instead of touching views itself.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Runs for every message, so any callback that shows progress is closed here, even for
            // codes with no case below (GET_QRCODE_ERR only does this).
            closeProgress();
            switch (msg.what) {
                // Both codes carry a ready-made text in msg.obj, which is shown as a toast.
                case CONTACT_FOCES_UPDATE_RESULT:
                case CHECK_VERSION_ERR:
                    ToastManager.getInstance(getActivity()).showToast(msg.obj);
                    break;
                case CHECK_VERSION_OK:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), NewVersionActivity.class);
                    startActivity(intent);
                    break;
                // Logout cleanup runs whether or not the server call succeeded. Empty strings are
                // passed to DE.setUserId and DE.setUserPassword, the database helper is destroyed,
                // all notifications are cancelled, and the tourist screen replaces this activity.
                // The toast text in msg.obj is not used here.
                case LOGIN_OUT_OK:
                case LOGIN_OUT_ERR:
                    DE.setUserId("");
                    DE.setUserPassword("");
                    DatabaseHelper.destroyDatabaseHelper();
                    NotificationManager mqNotificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    mqNotificationManager.cancelAll();
                    intent = new Intent();
                    intent.setClass(getActivity(), TouristActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                    break;
                // msg.obj must be a Map here; its "url" entry (or "" when absent) is sent to
                // setImageView to be saved on the server.
                case WHAT_UPLOADFILE:
                    Map<String, Object> rst = (Map<String, Object>) msg.obj;
                    setImageView(rst.get("url") == null ? "" : rst.get("url").toString());
                    break;
                // Reached after the server accepted the new avatar. headImg has already been
                // updated by setImageView, so the image is reloaded from it with the same
                // host-prefix rule used at startup.
                case WHAT_REFLAS:
                    ToastManager.getInstance(getActivity()).showToast("上传头像成功");
                    String uri = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                    Log.d("DE.getGlobalVar", DE.getGlobalVar("headImg"));

                    // A value starting with "http" is used as is; anything else is taken as a path
                    // on the file host, e.g. "a/b.png" becomes getfileHostURL() + "a/b.png".
                    if (uri.startsWith("http")) {
                    } else {
                        uri = CloudEngine.getfileHostURL() + uri;
                    }
                    getImageFetcherInstance(getActivity()).loadImage(uri, linkmanImg);
                    break;
                case WHAT_FAIL:
                    ToastManager.getInstance(getActivity()).showToast("上传头像失败");
                    break;
                // msg.obj is the QR image address from getUserQrCode. The click listener is set
                // only now, so tapping the icon before a successful fetch does nothing.
                case GET_QRCODE_OK:
                    ImageView ivScan = (ImageView) qrDialog.findViewById(R.id.iv_scan);
                    getImageFetcherInstance(getActivity()).loadImage(msg.obj.toString(), ivScan);
                    ivQrcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            qrDialog.show();
                        }
                    });
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage as well.
            return false;
        }
    });

    /**
     * One shared click listener for all rows on this screen, dispatched by view id.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.rel_person_information:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MineInfoActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rel_my_workstate:
                    Intent worker = new Intent(getActivity(), PersonalWorkState.class);
                    startActivity(worker);
                    break;
                case R.id.rel_personal_subject:
                    // The theme row opens no screen; it hands off to SkinUtil.loadThemeFile.
                    skinUtil.loadThemeFile();
                    break;
                case R.id.rel_personal_setting:
                    intent = new Intent();
                    intent.setClass(getActivity(), SettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rel_personal_about:
                    intent = new Intent();
                    intent.setClass(getActivity(), AboutActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rel_my_public_manager:

                    intent = new Intent(getActivity(), ShareActivity.class);

                    startActivity(intent);

                    break;
                // 退出按钮
                case R.id.lin_btn_loginout:
                    // Logout asks for confirmation first; only doOK starts the server call, and
                    // cancelling leaves everything as it was.
                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getResources().getString(
                            R.string.hint), getResources().getString(R.string.logout_message),
                            new OnClickOKListener() {

                                @Override
                                public void doOK() {
                                    Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut");
                                    showProgress("正在登出...");
                                    // loginOut is sent with null parameters. The callback only
                                    // converts the result into LOGIN_OUT_OK or LOGIN_OUT_ERR, and
                                    // mHandler does the actual cleanup.
                                    ServerEngine.serverCall("loginOut", null, new ServerCallback() {

                                        @Override
                                        public boolean serverCallback(String request_addr, Map<String, Object> data,
                                                boolean result, int error_code, String error_desc,
                                                Map<String, Object> request_params) {
                                            Message msg = Message.obtain();
                                            msg.what = result == true ? LOGIN_OUT_OK : LOGIN_OUT_ERR;
                                            msg.obj = result == true ? "成功注销！" : "注销失败！";
                                            mHandler.sendMessage(msg);
                                            Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut"
                                                    + "  完成！");
                                            return true;
                                        }
                                    });
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                    confirmDialog.show();
                    break;
                // Exit differs from logout: it keeps the stored credentials and only stops the
                // message service and closes the activity, after its own confirmation.
                case R.id.lin_btn_exit:
                    exit();
                    break;
                // The "+" button in the title bar opens the three-item menu built in
                // getPopupWindow().
                case R.id.lin_common_right_function:
                    getPopupWindow();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("tag", "yyyyyyyyyyyyyyy");
    }

    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object result) {

        // The fragment's root view may already be gone when the task ends, and in that case
        // nothing is built.
        if (getView() == null) {
            return null;
        }
        // The inflated layout replaces every child of the root view. Every view field is looked up
        // from it, so the fields are only valid after this method has run.
        convertView = inflater.inflate(R.layout.fragment_main_settings, null);
        windowtitle = (RelativeLayout) convertView.findViewById(R.id.windowtitle);
        ((ViewGroup) getView()).removeAllViews();
        ((ViewGroup) getView()).addView(convertView);
        convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.common_title_view)).setText("我");

        nameTextView = (TextView) convertView.findViewById(R.id.personal_name);

        linkmanImg = (ImageView) convertView.findViewById(R.id.img_pesonal_information);
        my_workstate = convertView.findViewById(R.id.rel_my_workstate);
        // onTouch returns false, so touches are not consumed and the click listener set below
        // still fires for this row.
        my_workstate.setOnTouchListener(this);

        publicmanager = convertView.findViewById(R.id.rel_my_public_manager);

        right_info_btn = convertView.findViewById(R.id.lin_common_right_function);
        right_info_btn.setVisibility(View.VISIBLE);
        ImageView ivAdd = (ImageView) convertView.findViewById(R.id.iv_add);
        ivAdd.setVisibility(View.VISIBLE);
        infoLayout = convertView.findViewById(R.id.rel_person_information);

        settingLayout = convertView.findViewById(R.id.rel_personal_setting);

        aboutLayout = convertView.findViewById(R.id.rel_personal_about);

        numpersonal = (TextView) convertView.findViewById(R.id.personal_idnum);
        themeLayout = convertView.findViewById(R.id.rel_personal_subject);
        // 退出按钮
        logoutButton = convertView.findViewById(R.id.lin_btn_loginout);
        exitButton = convertView.findViewById(R.id.lin_btn_exit);
        // 判断身份
        String type = "";
        // Role label: null gives "", "T" gives the staff label, and any other value gives the
        // student label.
        if (DE.getGlobalVar("type") == null) {
            type = "";
        } else if (DE.getGlobalVar("type").toString().equals("T")) {
            type = "教职工";
        } else {
            type = "学生";
        }
        // With no userName the name field is blank and the role is dropped. Otherwise, e.g. name
        // "Li" and type "T", it shows "Li(教职工)"; a null type shows "Li()".
        nameTextView.setText(DE.getGlobalVar("userName") == null ? ""
                : DE.getGlobalVar("userName").toString() + "(" + type + ")");

        numpersonal.setText(DE.getUserRealId() == null ? "" : DE.getUserRealId());
        infoLayout.setOnClickListener(onClickAvoidForceListener);
        settingLayout.setOnClickListener(onClickAvoidForceListener);

        right_info_btn.setOnClickListener(onClickAvoidForceListener);

        aboutLayout.setOnClickListener(onClickAvoidForceListener);
        logoutButton.setOnClickListener(onClickAvoidForceListener);
        exitButton.setOnClickListener(onClickAvoidForceListener);
        themeLayout.setOnClickListener(onClickAvoidForceListener);
        my_workstate.setOnClickListener(onClickAvoidForceListener);
        publicmanager.setOnClickListener(onClickAvoidForceListener);

        String action = "android.refreshtoheadimg.mineinfo";
        IntentFilter intentFilter = new IntentFilter(action);
        // 加载头像
        String uri = StringUtil.Object2String(DE.getGlobalVar("headImg"));

        if (uri.startsWith("http")) {
        } else {
            uri = CloudEngine.getfileHostURL() + uri;
        }
        Log.d("pplu", uri);
        getImageFetcherInstance(getActivity()).loadImage(uri, linkmanImg);

        // 获取二维码图片
        ivQrcode = (ImageView) convertView.findViewById(R.id.iv_qrcode);

        // The dialog is built once per layout pass and reused. Its iv_scan image is filled later,
        // when GET_QRCODE_OK arrives.
        qrDialog = new Dialog(getActivity(), R.style.dialog);
        qrDialog.setCancelable(true);
        final View view = inflater.inflate(R.layout.dialog_group_scan, null);
        qrDialog.setContentView(view);
        // Started only after qrDialog exists, because the handler's GET_QRCODE_OK branch looks up
        // a view inside it.
        getUserQrCodeAsync();

        return null;
    }

    /**
     * Asks the server for the user's QR code with an empty parameter map. The outcome reaches the
     * UI only through mHandler.
     */
    private void getUserQrCodeAsync() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        ServerEngine.serverCall("getUserQrCode", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String request_addr, Map<String, Object> data, boolean result,
                                          int error_code, String error_desc, Map<String, Object> request_params) {

                Message msg = Message.obtain();
                msg.what = result ? GET_QRCODE_OK : GET_QRCODE_ERR;
                try {
                    // On success the payload is the "qrCodeSrc" entry; on failure it is the
                    // server's error text. A missing data map throws here and is turned into
                    // GET_QRCODE_ERR with a fixed message.
                    msg.obj = result ? data.get("qrCodeSrc") : error_desc;
                } catch (Exception e) {
                    msg.what = GET_QRCODE_ERR;
                    msg.obj = "获取群组二维码失败！";
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * Asks for confirmation, then shuts down messaging and closes the activity. Credentials and
     * the local database are left untouched.
     */
    private void exit() {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getResources().getString(R.string.hint),
                getResources().getString(R.string.exit_message), new OnClickOKListener() {

            @Override
            public void doOK() {
                // Any exception during shutdown is swallowed, so a failed step can leave the
                // activity open without any message to the user.
                try {
                    Log.i("", "confirmDialog-doOk-->正在退出");
                    // Sets the MQTT setting state before the service is stopped; the order is kept
                    // as the code has it.
                    DE.setMqttSettingState("ABANDON");
                    DE.getApplicationContext().stopService(new Intent(DE.getApplicationContext(), MessageService.class));
                    NotificationUtils.cancelAllNotification(getActivity());
                    getActivity().finish();
                    Log.i("", "confirmDialog-doOk-->退出完成");
                } catch (Exception e) {
                }
            }

            @Override
            public void doCancel() {

            }
        });
        confirmDialog.show();
    }

    /**
     * Forces a full reload of the address book from the server and always ends with a
     * CONTACT_FOCES_UPDATE_RESULT toast.
     */
    protected void refreshAdBookForced() {
        showProgress();
        Map<String, Object> paraMap = new HashMap<String, Object>();
        ServerEngine.serverCall("refreshAdBookForced", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String request_addr, Map<String, Object> data, boolean result,
                                          int error_code, String error_desc, Map<String, Object> request_params) {
                Message msg = Message.obtain();
                if (result == true) {
                    try {
                        // Expects data.txl to hold a "version" string and an "updates" list. A
                        // wrong shape throws a cast or null error, which the catch reports as a
                        // storage failure.
                        Map<String, Object> txl = (Map<String, Object>) data.get("txl");
                        String verNum = (String) txl.get("version");
                        List<Map<String, Object>> update = (List<Map<String, Object>>) txl.get("updates");
                        // The version is stored under a per-user key, e.g.
                        // "12345AddressBookVersion", and only when an updates list came back, so
                        // the version and the stored contacts change together.
                        if (update != null) {
                            DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", verNum);
                            ContactDao.updataDBwithSQLiteStatement(update, true);
                            // Other screens are told about contact changes only when at least one
                            // row changed; an empty list updates the version without a broadcast.
                            if (update.size() > 0) {
                                Intent intent = new Intent("ContactChangeMessage");
                                getActivity().sendBroadcast(intent);
                            }
                        }
                        msg.obj = "更新通讯录成功！";
                    } catch (Exception e) {
                        msg.obj = "更新入库失败！";
                        e.printStackTrace();
                    }
                } else {
                    msg.obj = "获取数据失败！";
                }

                // Set after the branches, so success, parse failure and server failure all reach
                // the same toast case.
                msg.what = CONTACT_FOCES_UPDATE_RESULT;
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * Builds a list-based drop-down menu below the "+" button. Each tap on the content or a Back
     * key press dismisses it and clears popupWindow, so a new call builds a fresh one.
     */
    protected void createPopWindow() {
        LayoutInflater l = getActivity().getLayoutInflater();
        View popupWindow_view = l.inflate(R.layout.activity_listview_setting, null, false);

        listview = (ListView) popupWindow_view.findViewById(R.id.listview);
        menuItems = new String[]{"添加朋友", "扫一扫", "意见反馈"};
        adapter = new PopWindowPlusAdapter(getActivity(), this.menuItems);

        listview.setAdapter(adapter);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Half the screen width, e.g. 1080 px gives a 540 px wide menu.
        int screenWidth = dm.widthPixels / 2;
        popupWindow = new PopupWindow(popupWindow_view, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        // Focusable so the list can receive the Back key handled below. It is shown 3 px below
        // right_info_btn, so that view must already be laid out.
        popupWindow.showAsDropDown(right_info_btn, 0, 3);

// 点击其他地方消失
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after dismissing lets the touch continue to the list, so an item
                // click still fires.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });

        listview.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: // 监听按键Back
                        // Only Back is handled; other keys pass through because the method returns
                        // false.
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        break;
                }
                return false;
            }
        });

// 监听menu中ListView的item
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
// 判断item的位置
                if (position == 0) {
                    // Item positions follow menuItems: 0 adds a friend, 1 opens the scanner, 2
                    // opens feedback.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearcherFriendActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CaptureActivity.class);
                    startActivity(intent);

                } else if (position == 2) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FeedBackActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Re-reads avatar, name and role from the global store, using the same rules as
     * onEndTaskAddView. It must run after that method, since it uses nameTextView and linkmanImg.
     */
    public void refresh() {
        String uri = StringUtil.Object2String(DE.getGlobalVar("headImg"));

        if (uri.startsWith("http")) {
        } else {
            uri = CloudEngine.getfileHostURL() + uri;
        }
        Log.d("pplu", uri);
        getImageFetcherInstance(getActivity()).loadImage(uri, linkmanImg);
        String type = "";
        if (DE.getGlobalVar("type") == null) {
            type = "";
        } else if (DE.getGlobalVar("type").toString().equals("T")) {
            type = "教职工";
        } else {
            type = "学生";
        }

        nameTextView.setText(DE.getGlobalVar("userName") == null ? ""
                : DE.getGlobalVar("userName").toString() + "(" + type + ")");
    }

    /**
     * The menu the "+" button actually opens, built by the base class's getPopupWindow overload
     * and anchored to the title bar.
     */
    private void getPopupWindow() {
        String[] itemTexts = new String[]{"添加好友", "扫一扫", "意见反馈"};
        // The icons line up with itemTexts by index, and the click positions below follow the same
        // order.
        int[] itemImgs = new int[]{R.drawable.friend, R.drawable.scan, R.drawable.feedback};
        getPopupWindow(itemTexts, itemImgs, windowtitle, new PopupWindowListener() {
            @Override
            public void onClick(int positon, String MenuTitle) {
                switch (positon) {
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SearcherFriendActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setClass(getActivity(), CaptureActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setClass(getActivity(), FeedBackActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * param must hold "file" (local path) and "filename"; the upload is stored under "HEAD_IMG/" +
     * filename, and cloudClallBack handles the result.
     */
    protected void uploadFile(Map<String, Object> param) {
        CloudEngine.writeFile(param.get("file").toString(), "HEAD_IMG/" + param.get("filename").toString(), param,
                cloudClallBack);
    }

    /**
     * Avatar-upload message codes, declared here but dispatched by the same mHandler switch as the
     * codes above.
     */
    private static final int WHAT_UPLOADFILE = 1007;
    private static final int WHAT_REFLAS = 1008;
    private static final int WHAT_FAIL = 1009;
    /**
     * Receives the cloud write result off the UI thread and forwards it to mHandler.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        @Override
        public boolean cloudCallback(String request_addr, Object data, String result, boolean value, int arg3,
                                     String arg4) {
            // A failed write goes straight to the failure toast and skips the server update.
            if (!value) {
                mHandler.sendEmptyMessage(WHAT_FAIL);
                return true;
            }
            Message msg = Message.obtain();
            // When data is a Map, the returned location is added to it as "url", which is the
            // shape the WHAT_UPLOADFILE case reads.
            if (data instanceof Map) {
                Map<String, Object> rst = (Map<String, Object>) data;
                rst.put("url", result);
                msg.obj = rst;
            } else {
                msg.obj = result;
            }
            msg.what = WHAT_UPLOADFILE;
            mHandler.sendMessage(msg);
            return true;
        }
    };

    /**
     * Saves the uploaded avatar's URL for the current user on the server. Only after the server
     * confirms does it update the stored headImg and trigger a reload.
     */
    private void setImageView(final String url) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("user_id", DE.getUserId());
        paraMap.put("headImg", url);
        showProgress();
        ServerEngine.serverCall("updateHeadImg", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String request_addr, Map<String, Object> data, boolean result,
                                          int error_code, String error_desc, Map<String, Object> request_params) {
                closeProgress();
                // Success needs both a successful call and a "result" entry whose text is exactly
                // "true"; anything else, including a null value, counts as failure.
                if (result && data.get("result") != null && data.get("result").toString().equals("true")) {
                    DE.setGlobalVar("headImg", url);
                    mHandler.sendEmptyMessage(WHAT_REFLAS);
                } else {
                    mHandler.sendEmptyMessage(WHAT_FAIL);
                }
                return true;
            }
        }, false);
    }

    // 上传头像
    public void uploadHeadImage(Intent data) {
        // Any failure in reading the picked image, such as a null Uri scheme or an empty cursor,
        // is caught and printed, and no upload starts.
        try {
            Uri mImageCaptureUri = data.getData();

            String file = "";
            String filename = "";
            String length = "";
            if (mImageCaptureUri.getScheme().compareTo("content") == 0) {
                Cursor cursor = getActivity().getContentResolver().query(mImageCaptureUri, null, null, null, null);
                cursor.moveToFirst();
                file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                // The type is the text after the last dot, upper-cased, e.g. "/sdcard/a.jpg" gives
                // "JPG". With no dot, the whole path is used.
                String filetype = file.substring(file.lastIndexOf(".") + 1).toUpperCase();
                length = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));

                // The random part is a double, so the name looks like "pic_42" + "1.23456789E9" +
                // ".JPG". This makes repeat uploads by the same user unlikely to share a name.
                filename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
            } else if (mImageCaptureUri.getScheme().compareTo("file") == 0) {
                file = mImageCaptureUri.toString().replace("file://", "");
                filename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + "jpg";
                // File URIs give no size, so a fixed "100" is sent as the length.
                length = "100";
            }
            // These keys are the ones uploadFile reads: "file" and "filename". "length" travels
            // along in the same map passed to the cloud write.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("file", file);
            param.put("filename", filename);
            param.put("length", length);
            uploadFile(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false leaves Back handling to the hosting activity.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }


    /**
     * Never consumes the touch, so the row keeps its normal click handling.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        return false;
    }


}
