/*
 * Shows a login dialog whose button hands the typed account and password to a Handler supplied by
 * the creator, and whose service button places a phone call. The dialog does no login itself; the
 * receiving handler must act on what 1002 with the username/password map.
 */
package com.meltano.hnu.ui.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;

import java.util.HashMap;

/**
 * 登录弹出框
 */
public class LoginDialog extends Dialog {

/**
 * Same value as LoginActivity.WHAT_CLICK_LOGIN, so a handler written for that activity can accept
 * clicks from this dialog.
 */
public static final int WHAT_CLICK_LOGIN = 1002;
    private EditText userNameEdit,userPwdEdit;// 账号编辑框,密码编辑框
    private Context mcontext;
    private Button loginButton;// 重新登录按钮
    private Handler mHandler; //通知  activity  登录的  handler

    /**
     * 登陆按钮点击事件监听
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        public void onClickAvoidForce(View v) {
            int id = v.getId();
            if (id == R.id.btn_dialogLogin) {
                Message msg = Message.obtain();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("username", userNameEdit.getText()
                        .toString());
                map.put("password", userPwdEdit.getText().toString());
                msg.obj = map;
                msg.what = WHAT_CLICK_LOGIN;
                mHandler.sendMessage(msg);
            }  else if (id == R.id.btn_dialog_kefu_tel) {
                //客服电话
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + "0000-00000000"));
                // ACTION_CALL places the call directly through the Context given to the
                // constructor instead of opening the dialer first.
                mcontext.startActivity(intent);
            }

        }
    };

    public LoginDialog(Context context, Handler handler) {
        super(context);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_login);
        mcontext = context;
        mHandler=handler;
        loginButton = (Button) findViewById(R.id.btn_dialogLogin);
        userNameEdit = (EditText) findViewById(R.id.edit_login_name);
        userPwdEdit = (EditText) findViewById(R.id.edit_login_pwd);
        loginButton.setOnClickListener(onClickAvoidForceListener);
        findViewById(R.id.btn_dialog_kefu_tel).setOnClickListener(onClickAvoidForceListener);
    }


}
