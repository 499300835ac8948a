/*
 * Shows the login form, keeps the login button disabled until both the account and password fields
 * hold text, and sends the credentials to the server under the name loginCheck. Clicks, server
 * replies and failures all pass as messages through mHandler. A click message leads to
 * checkingLogin, which calls the server, and its callback posts either an OK message carrying the
 * reply map or an error message carrying a text. On success the user fields from the reply are
 * written through DE setters and DE.setGlobalVar, then MainActivity starts and this screen
 * finishes. The top-left view and the Back key both leave for TouristActivity.
 */
package com.meltano.hnu.ui.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.cookie.OpenIdUtil;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.msc.pwdjni.StoreJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录页面
 */
public class LoginActivity extends BaseMSCActivity {

    private EditText userNameEdit;
    private EditText userPwdEdit;
    private ArrayList<String> accountList;
    private List<DictDataAccount> list;
    private DictDataAccount dictDataAccount;
    private Button loginButton;
    private View lin_return;
    private ImageView accountline;
    private ImageView passwordline;
    /**
     * Lengths of the account and password text, updated in onTextChanged and read by both
     * watchers' afterTextChanged to decide whether the login button is enabled.
     */
    private int account_count=0;
    private int password_count=0;
    private RelativeLayout.LayoutParams params;
    private View login_lin;
    private View login_icon;


	/**
     * 点击登录
     */
    public static final int WHAT_CLICK_LOGIN = 1002;

    /**
     * 登录成功
     */
    private final static int WHAT_LOGIN_OK = 1100;

    /**
     * 登录失败
     */
    private final static int WHAT_LOGIN_ERR = 1101;

    /**
     * Copied from the click message in handleMessage and read by checkingLogin and the OK branch,
     * so they hold whatever was typed when the button was pressed.
     */
    private String userNameText, passwordText;

    /**
     * 从C++中获取的秘钥
     */
    private String keyFromCpp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_main);

        initView();
    }

    /**
     * 初始化事件
     */
    private void initView() {
       login_lin=findViewById(R.id.login_lin);
        // Runs after the view is laid out, so getHeight returns its measured size. The bottom of
        // login_lin is placed at 38.2% of (screen height - 45), measured from the bottom. Example:
        // a 1920-pixel display gives (1920-45)*0.382 = 716, and a 400-pixel-tall view gets a
        // bottom margin of 316.
        login_lin.post(new Runnable() {
            @Override
            public void run() {
                int bottom= (int) ((getWindowManager().getDefaultDisplay().getHeight()-45)*0.382);
                params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin=bottom-login_lin.getHeight();
                login_lin.setLayoutParams(params);
            }
        });
        login_icon=findViewById(R.id.login_icon);
        // Sizes the icon to 30% of the screen height and 61.8% of its width, and sets its top
        // margin from 40% of (height - 45) minus the view's earlier measured height. Example on
        // 1080x1920: height 576, width 667 and top 750, so a view measured at 200 pixels gets a
        // top margin of 550.
        login_icon.post(new Runnable() {
            @Override
            public void run() {
                int top= (int) ((getWindowManager().getDefaultDisplay().getHeight()-45)*0.4);
                RelativeLayout.LayoutParams imgparam= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                imgparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imgparam.height= (int) (getWindowManager().getDefaultDisplay().getHeight()*0.3);
                imgparam.width= (int) (getWindowManager().getDefaultDisplay().getWidth()*0.618);
                imgparam.topMargin=top-login_icon.getHeight();
                login_icon.setLayoutParams(imgparam);
            }
        });
        TextView titleName = (TextView) findViewById(R.id.common_title_view);
        titleName.setText(R.string.app_name);

        loginButton = (Button) findViewById(R.id.app_login);
        userNameEdit = (EditText) findViewById(R.id.edit_login_account);
        userPwdEdit = (EditText) findViewById(R.id.edit_login_password);
        accountline= (ImageView) findViewById(R.id.img_account);
        passwordline= (ImageView) findViewById(R.id.img_password);
        loginButton.setOnClickListener(onClickAvoidForceListener);

        lin_return = findViewById(R.id.common_top_left_layout);
        lin_return.setVisibility(View.VISIBLE);
        // The button starts disabled with this background, and the two watchers below switch it
        // between a disabled color and the shape_blue_btn drawable.
        loginButton.setBackgroundColor(Color.parseColor("#FFCC99"));
        loginButton.setEnabled(false);
        userPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only records the length; the enable decision waits for afterTextChanged, which sees
            // both counts.
            password_count=s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables login only when both fields are non-empty. This watcher paints the
                // disabled state with the common_title_blue color, while the account watcher uses
                // the color parsed in initView.
                if(password_count==0 || account_count==0){
                    loginButton.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
                    loginButton.setEnabled(false);
                }else {
                    loginButton.setEnabled(true);
                    loginButton.setBackgroundResource(R.drawable.shape_blue_btn);
                }
            }
        });
        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                account_count=s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Applies the same rule as the password watcher, run when the account text
                // changes.
                if(password_count==0 || account_count==0){
                    loginButton.setBackgroundColor(Color.parseColor("#FFCC99"));
                    loginButton.setEnabled(false);
                }else {
                    loginButton.setEnabled(true);
                    loginButton.setBackgroundResource(R.drawable.shape_blue_btn);
                }
            }
        });
        lin_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the login screen opens TouristActivity and finishes this activity.
                Intent intent = new Intent(LoginActivity.this,
                        TouristActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //弹出软键盘
        Timer timer = new Timer();
        // After 500 ms, toggles the soft keyboard so it appears once the window is up; the task
        // runs on the Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
        // Focus on a field colors its underline with common_title_blue and sets the other field's
        // underline to #ebebeb; losing focus changes nothing.
        userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    accountline.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
                    passwordline.setBackgroundColor(Color.parseColor("#ebebeb"));
                }
            }

        });
        userPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    passwordline.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
                    accountline.setBackgroundColor(Color.parseColor("#ebebeb"));
                }

            }
        });

    }

    /**
     * 登陆按钮点击事件监听
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            // Rather than calling checkingLogin directly, the click packs both texts into a map
            // and posts it, so the login work runs from handleMessage on the handler's looper.
            int id = v.getId();
            if (id == R.id.app_login) {
                Message msg = Message.obtain();
                HashMap<String, String> map = new HashMap<>();
                map.put("username", userNameEdit.getText().toString());
                map.put("password", userPwdEdit.getText().toString());
                msg.obj = map;
                msg.what = WHAT_CLICK_LOGIN;
                mHandler.sendMessage(msg);
            }

        }
    };

    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread that
     * creates the activity. Every login step (click, OK reply, error reply) is dispatched here by
     * msg.what.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CLICK_LOGIN:
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    userNameText = map.get("username");
                    passwordText = map.get("password");

                    // Hides the keyboard using the window token of the currently focused view
                    // before validation starts.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏软键盘

                    checkingLogin();
                    break;
                // Reached only when the server reply was a non-empty Map; its userinfo entry holds
                // the user's fields.
                case WHAT_LOGIN_OK:
                    // 隐藏进度对话框
                    closeProgress();
                    // 先移除Cookie
                    OpenIdUtil.removeCookie(LoginActivity.this);
                    // 清空已添加的成员
                    DE.getAddedMembers().clear();
                    // Each optional field below is stored as an empty string when absent, so later
                    // readers of these keys get "" instead of null.
                    Map<String, String> data = (Map<String, String>) ((Map) msg.obj).get("userinfo");
                    String USE_ID = data.get("userId");
                    String org_id = "";
                    String pwd = "";
                    if (data.get("refId") != null) {
                        org_id = data.get("refId").toString();
                    }
                    if (data.get("pwd") != null) {
                        pwd = data.get("pwd").toString();
                    }
                    // The password from the reply, or "" when absent, is stored only after passing
                    // through DES.encryptDES with the key returned by StoreJNI.stringFromJNI, and
                    // that key is also kept in keyFromCpp.
                    keyFromCpp = StoreJNI.stringFromJNI();
                    DE.setUserId(USE_ID);
                    DE.setOrgId(org_id);
                    DE.setUserPassword(DES.encryptDES(pwd, keyFromCpp));
                    DE.setGlobalVar("readUserId", data.get("realUserId") != null ? data.get("realUserId").toString()
                            : "");
                    // USER_REALID takes the name the user typed, not a value from the reply.
                    DE.setGlobalVar("USER_REALID", userNameText);
                    DE.setGlobalVar("userName", data.get("userName") != null ? data.get("userName").toString() : "");
                    DE.setGlobalVar("type", data.get("type") != null ? data.get("type").toString() : "");
                    DE.setGlobalVar("sex", data.get("sex") != null ? data.get("sex").toString() : "");
                    DE.setGlobalVar("dept", data.get("dept") != null ? data.get("dept").toString() : "");
                    DE.setGlobalVar("profName", data.get("profName") != null ? data.get("profName").toString() : "");
                    DE.setGlobalVar("className", data.get("className") != null ? data.get("className").toString() : "");
                    DE.setGlobalVar("headImg", data.get("headImg") != null ? data.get("headImg").toString() : "");
                    DE.setGlobalVar("friendRange", data.get("friendRange") != null ? data.get("friendRange").toString() : "");
                    DE.setGlobalVar("fixedTel", data.get("fixedTel") != null ? data.get("fixedTel").toString() : "");
                    DE.setGlobalVar("phone", data.get("phone") != null ? data.get("phone").toString() : "");
                    DE.setGlobalVar("qq", data.get("qq") != null ? data.get("qq").toString() : "");
                    DE.setGlobalVar("email", data.get("email") != null ? data.get("email").toString() : "");
                    DE.setGlobalVar("address", data.get("address") != null ? data.get("address").toString() : "");
                    DE.setGlobalVar("nickName", data.get("nickName") != null ? data.get("nickName").toString() : "");
                    DE.setGlobalVar("prov", data.get("prov") != null ? data.get("prov").toString() : "");
                    DE.setGlobalVar("city", data.get("city") != null ? data.get("city").toString() : "");
                    DE.setGlobalVar("userTags", data.get("userTags") != null ? data.get("userTags").toString() : "");
                    // Without a workStatus field, workstate defaults to 空闲 and workinfo to "0".
                    // When the field is present, workinfo is left unchanged.
                    if(data.get("workStatus")==null){
                        DE.setGlobalVar("workstate", "空闲");
                        DE.setGlobalVar("workinfo", "0");
                    }else {
                        DE.setGlobalVar("workstate", data.get("workStatus").toString());
                    }

                    // The key is prefixed with the user id, so user 42 writes 42linkInfoState and
                    // the values of different users are kept apart.
                    DE.setGlobalVar(USE_ID + "linkInfoState", data.get("linkInfoState") != null ? data.get("linkInfoState").toString() : "");

                    // MainActivity starts only after all values are written, and finish removes
                    // the login screen.
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case WHAT_LOGIN_ERR:
                    // 关闭进度条对话框
                    closeProgress();
                    // msg.obj here is the text chosen in checkingLogin's callback: a fixed network
                    // message when code is -1, otherwise the server's desc.
                    ToastManager.getInstance(LoginActivity.this).showToast(msg.obj);
                    break;
                default:
                    break;
            }
        }

        private void save_first_workstate() {
        }
    };

    /**
     * 检查登录
     */
    private void checkingLogin() {
        // If either field is empty, the login_show_message toast is shown and nothing is sent. The
        // button watchers normally stop this case, but the check still guards the request.
        if ("".equals(passwordText) || "".equals(userNameText)) {
            ToastManager.getInstance(this).showToast(getResources().getString(R.string.login_show_message));
        } else {
            // 显示进度对话框
            showProgress();

            Map<String, Object> params = new HashMap<>();

            // The address book version is stored per user name; for example, user alice reads
            // aliceAddressBookVersion. A missing value is sent as "0".
            String addressBookVersion = DE.getGlobalVar(userNameText
                    + "AddressBookVersion");

            params.put("USER_NAME", userNameText); // 用户名
            params.put("USER_PASSWORD", passwordText); // 密码

            if (addressBookVersion == null) {
                addressBookVersion = "0";
            }
            params.put("AddressBookVersion", addressBookVersion); // 通讯录版本

            // The reply is not handled here but turned into a WHAT_LOGIN_OK or WHAT_LOGIN_ERR
            // message, and the callback returns whether mHandler accepted it.
            ServerEngine.serverCall("loginCheck", params, new ServerCallback() {
                @Override
                public boolean serverCallback(String name, Map<String, Object> data,
                                              boolean success, int code, String desc,
                                              Map<String, Object> request_params) {
                    Message msg = Message.obtain();
                    // On success with an empty or null data map, obj becomes a string and what is
                    // WHAT_LOGIN_ERR, so the OK branch only ever receives a Map.
                    if (success && data != null && data.size() > 0) {
                        msg.obj = data;
                    } else {
                        msg.obj = code == -1 ? "登陆失败，请检查网络！" : desc;
                    }
                    // msg.obj is null when desc is null, which also leads to WHAT_LOGIN_ERR
                    // because null is not an instance of Map.
                    msg.what = msg.obj instanceof Map ? WHAT_LOGIN_OK : WHAT_LOGIN_ERR;
                    return mHandler.sendMessage(msg);
                }

            });

        }

    }

    /**
     * Back acts like the top-left return view: it opens TouristActivity and finishes this
     * activity, and the event is still passed to super afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截BACK按键消息
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(LoginActivity.this,
                    TouristActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
