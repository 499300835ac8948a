/*
 * Shows the current user's profile, read from the global variables held by DE, and sends it back
 * to the server when the screen stops. Tapping the name, phone or email row opens a setting
 * screen, and tapping the label row opens MultiSelectActivity for a result. The static flag
 * decides whether onStop saves. It is set true just before leaving for one of those screens and
 * reset to false by onStart, onNewIntent, onActivityResult and the broadcast receiver. Server and
 * cloud callbacks do not touch views; they post Message codes to mHandler, which updates the
 * globals and shows toasts. A receiver registered in onCreate and unregistered in onDestroy
 * reloads the head image on request.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.personal.PersonPhoneSetting;
import com.meltano.hnu.ui.activity.personal.PersonalEmailSettig;
import com.meltano.hnu.ui.activity.personal.PersonalNameSetting;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MineInfoActivity extends BaseMSCActivity implements View.OnClickListener {
    private View lin;
    private TextView myName;
    private View returnButton;
    private ImageView linkmanImg;
    private TextView mynumber;
    private TextView email;
    private TextView mydepartment;
    private TextView mytype;
    private TextView sex;
    private View pesonallabel;
    private String headImg;
    public static List<String> listlabel = new ArrayList<>();
    private TextView topTitleTextView;
    /**
     * Message what codes posted to mHandler by the cloud and server callbacks.
     */
    private static final int WHAT_UPLOADFILE = 1000;
    private static final int WHAT_REFLAS = 1001;
    private static final int WHAT_FAIL = 1002;
    private static final int UPDATE_INFO_OK = 1200;
    private static final int UPDATE_INFO_ERROR = 1201;
    private static final int MODIFY_USER_TAGS_OK = 2001;
    private static final int MODIFY_USER_TAGS_ERR = 2002;
    /**
     * Static, so it is shared by every instance of this screen; true means the user left for a
     * child screen and onStop must not save.
     */
    private static boolean flag = false;
    private static final int IMG_GET = 111;
    /**
     * One Option per dictionary entry loaded in initData; an option is selected when its name is
     * among the user's current tags.
     */
    private ArrayList<Option> tagOptions = new ArrayList<>();


    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    finish();
                    break;
            }
        }
    };


    /**
     * Sends the upload result to mHandler as WHAT_UPLOADFILE: a Map custom value gets the url
     * added under "url" and is sent as the message object; any other custom value is dropped and
     * the url string alone is sent.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        @Override
        public boolean cloudCallback(String funcName, Object custom, String url,
                                     boolean success, int total, String response) {

            Message msg = Message.obtain();
            if (custom instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) custom;
                map.put("url", url);
                msg.obj = map;
            } else {
                msg.obj = url;
            }
            msg.what = WHAT_UPLOADFILE;
            mHandler.sendMessage(msg);
            return true;
        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Success copies the shown texts into the globals so other screens see the saved
            // values. The type text is mapped back to "T" when it equals the label initview shows
            // for "T", and to "S" otherwise. MainActivity is then started with "refresh" set to
            // "ok".
            switch (msg.what) {
                case UPDATE_INFO_OK:
                    closeProgress();
                    DE.setGlobalVar("phone", StringUtil.Object2String(mynumber.getText()));
                    DE.setGlobalVar("email", StringUtil.Object2String(email.getText()));
                    DE.setGlobalVar("dept", StringUtil.Object2String(mydepartment.getText()));
                    DE.setGlobalVar("userName", StringUtil.Object2String(myName.getText()));
                    DE.setGlobalVar("sex", StringUtil.Object2String(sex.getText()));
                    if (StringUtil.Object2String(mytype.getText()).equals("教职工")) {
                        DE.setGlobalVar("type", "T");
                    } else {
                        DE.setGlobalVar("type", "S");
                    }
                    Intent i = new Intent(MineInfoActivity.this, MainActivity.class);
                    i.putExtra("refresh", "ok");
                    startActivity(i);
                    break;
                case UPDATE_INFO_ERROR:
                    closeProgress();
                    break;
                case MODIFY_USER_TAGS_OK:
                    // Stores the joined tag names in the same comma form that initData parses,
                    // e.g. "a,b".
                    DE.setGlobalVar("userTags", getTags());
                    showToast("修改用户标签成功");
                    break;
                case MODIFY_USER_TAGS_ERR:
                    showToast("修改用户标签失败");
                    break;
            }
        }

    };
    private BroadcastReceiver MyAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A value without an "http" prefix is treated as a path on the file host and prefixed
            // with getfileHostURL(); a full URL is used as is.
            if (intent.getAction().equals("android.refreshtoheadimg.mineinfo")) {
                Log.d("uuuu", "newintentimg");
                String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                if (!url.startsWith("http")) {
                    url = CloudEngine.getfileHostURL() + url;
                }
                getImageFetcherInstance(MineInfoActivity.this).loadImage(url, linkmanImg);
                // Cleared so the next onStop saves the profile again.
                flag = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mine_info);
        initData();
        initview();
        // Listeners are attached after initview, because that is where lin, pesonallabel, mynumber
        // and email are looked up.
        lin.setOnClickListener(this);

        pesonallabel.setOnClickListener(this);
        mynumber.setOnClickListener(this);
        email.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter("android.refreshtoheadimg.mineinfo");
        // Must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(MyAppBroadcastReceiver, intentFilter);
    }


    private void initData() {
        List<DictDataAccount> list;
        try {
            list = DictDataAccountDao.queryDictDataAccount("8");
            // Held as a comma-separated list of tag names, the format getTags produces.
            String userTags = (String) DE.getGlobalVar("userTags");
            for (DictDataAccount dda : list) {
                Option option = new Option(dda.getDictdataName(), dda.getDictdataValue());
                // A comma is added on both sides so that a name matches only a whole entry. For
                // example ",ab," is not found in ",xab,c,".
                if (userTags != null && (","+userTags+",").indexOf(","+option.getOptionName()+",")!=-1) {
                    option.setSelected(true);
                }
                tagOptions.add(option);
            }
        } catch (SQLException e) {
            // On a query error the options added so far are kept and the screen still opens.
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // "img" = "yes" reloads the head image the same way the receiver does; "name" = "ok"
            // refreshes the shown name from the global. Either one re-enables the save in onStop.
            if ("yes".equals(intent.getStringExtra("img"))) {
                Log.d("uuuu", "newintentimg");
                String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                if (!url.startsWith("http")) {
                    url = CloudEngine.getfileHostURL() + url;
                }
                getImageFetcherInstance(MineInfoActivity.this).loadImage(url, linkmanImg);
                flag = false;
            }
            if ("ok".equals(intent.getStringExtra("name"))) {
                myName.setText(DE.getGlobalVar("userName") == null ? "" : DE.getGlobalVar("userName").toString());
                flag = false;
            }
        }
        // Stored so that later getIntent calls, such as the one in onStart, see the extras of this
        // intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start, so returning from a child screen re-enables the save in onStop. An
        // "email" or "phone" extra on the current intent overrides the shown value.
        flag = false;
        Intent intent = getIntent();
        if (intent.getStringExtra("email") != null) {
            email.setText(intent.getStringExtra("email"));
            flag = false;
        }
        if (intent.getStringExtra("phone") != null) {
            mynumber.setText(intent.getStringExtra("phone"));
            flag = false;
        }
    }

    private void initview() {
        View topLeftView = findViewById(R.id.common_top_left_layout);
        topLeftView.setVisibility(View.VISIBLE);

        MyScrollView myScrollView = (MyScrollView) findViewById(R.id.contact_detail_myscrillview);
        myScrollView.setGestureDetector(mGestureDetector);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);
        lin = findViewById(R.id.person_info_name_lin);
        linkmanImg = (ImageView) this.findViewById(R.id.img_personal_headimg);
        mynumber = (TextView) this.findViewById(R.id.edit_personal_mynumber);
        email = (TextView) this.findViewById(R.id.edit_personal_myemail);
        mydepartment = (TextView) this.findViewById(R.id.edit_personal_mydepartment);
        mytype = (TextView) this.findViewById(R.id.edit_personal_mytype);
        sex = (TextView) this.findViewById(R.id.edit_personal_sex);
        myName = (TextView) this.findViewById(R.id.edit_personal_myname);

        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        pesonallabel = findViewById(R.id.tv_personalinformation_label);
        topTitleTextView.setText("个人信息");


        // A missing global shows as an empty string rather than the text "null".
        mynumber.setText(DE.getGlobalVar("phone") == null ? "" : DE.getGlobalVar("phone").toString());
        email.setText(DE.getGlobalVar("email") == null ? "" : DE.getGlobalVar("email").toString());
        mydepartment.setText(DE.getGlobalVar("dept") == null ? "" : DE.getGlobalVar("dept").toString());
        // Only the stored code "T" shows the first label; any other value, or none, shows the
        // second.
        if (DE.getGlobalVar("type") != null && DE.getGlobalVar("type").equals("T")) {
            mytype.setText("教职工");
        } else {
            mytype.setText("学生");
        }
        sex.setText(DE.getGlobalVar("sex") == null ? "" : DE.getGlobalVar("sex").toString());
        myName.setText(DE.getGlobalVar("userName") == null ? "" : DE.getGlobalVar("userName").toString());

        String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
        if (!url.startsWith("http")) {
            url = CloudEngine.getfileHostURL() + url;
        }
        Log.d("headimg", url);
        // The head image goes through the shared image fetcher with the same prefix rule as the
        // receiver.
        getImageFetcherInstance(this).loadImage(url, linkmanImg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void uploadFile(Map<String, Object> map) {

        // Needs "file" and "filename" keys in map. The file is stored under "HEAD_IMG/" plus the
        // filename, and map is passed as the custom value so cloudClallBack gets it back and adds
        // the url.
        CloudEngine.writeFile(map.get("file").toString(), "HEAD_IMG/" + map.get("filename").toString(), map,
                cloudClallBack);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_info_name_lin:
                Intent in = new Intent(MineInfoActivity.this, PersonalNameSetting.class);
                // Child screens are started with CLEAR_TOP, and flag is set so the onStop that
                // follows does not save.
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                flag = true;
                break;
            case R.id.edit_personal_mynumber:
                Intent ins = new Intent(MineInfoActivity.this, PersonPhoneSetting.class);
                ins.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                flag = true;
                startActivity(ins);
                break;
            case R.id.edit_personal_myemail:
                Intent i = new Intent(this, PersonalEmailSettig.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                flag = true;
                startActivity(i);
                break;
            case R.id.tv_personalinformation_label: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The current tagOptions go out as "options"; the edited list comes back with
                // result code 10003.
                bundle.putSerializable("options", tagOptions);
                intent.putExtras(bundle);
                intent.setClass(this, MultiSelectActivity.class);
                startActivityForResult(intent, 0);
                flag = true;
            }
            break;
            case R.id.personal_editor:
                mytype.setEnabled(true);
                mynumber.setEnabled(true);
                mydepartment.setEnabled(true);
                myName.setEnabled(true);
                email.setEnabled(true);
                linkmanImg.setEnabled(true);
                sex.setEnabled(true);
                pesonallabel.setEnabled(true);
                lin.setEnabled(true);
                email.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the user is leaving for good and not for a child screen.
        if (!flag) {
            modifyInfo();
        }
    }

    private void modifyInfo() {
        // An empty email or phone passes. A non-empty email must pass isEmail, and a non-empty
        // phone must be all digits. For example "12ab" as the phone shows the phone toast and
        // sends nothing.
        if (!(email.getText() != null
                && (email.getText().length() > 0 && !isEmail(email.getText().toString())))) {
            if (!(mynumber.getText() != null
                    && (mynumber.getText().length() > 0 && !isNumber(mynumber.getText().toString())))) {
                Map<String, Object> paraMap = new HashMap<String, Object>();
                // Only NAME is read from its view; sex, dept, email, type and phone come from the
                // globals.
                paraMap.put("SEX",
                        StringUtil.Object2String(DE.getGlobalVar("sex")));
                paraMap.put("DEPT",
                        StringUtil.Object2String(DE.getGlobalVar("dept")));
                paraMap.put("NAME",
                        StringUtil.Object2String(myName.getText()));
                paraMap.put("email",
                        StringUtil.Object2String(DE.getGlobalVar("email")));
                paraMap.put("TYPE",
                        StringUtil.Object2String(DE.getGlobalVar("type")));
                paraMap.put("phone",
                        StringUtil.Object2String(DE.getGlobalVar("phone")));
                showProgress();
                ServerEngine.serverCall("updateUserInfo", paraMap, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String requestType, Map<String, Object> recmap, boolean result, int total, String errorMessage, Map<String, Object> request_params) {

                        Message msg = Message.obtain();
                        // This local Boolean hides the static flag. The server reply's "result"
                        // value picks OK or ERROR, and a failed call always gives ERROR.
                        Boolean flag = true;
                        if (result) {
                            flag = (Boolean) recmap.get("result");
                            if (flag) {
                                msg.what = UPDATE_INFO_OK;
                                mHandler.sendMessage(msg);
                            } else {
                                msg.what = UPDATE_INFO_ERROR;
                                mHandler.sendMessage(msg);
                            }

                        } else {
                            msg.what = UPDATE_INFO_ERROR;
                            mHandler.sendMessage(msg);

                        }
                        return true;
                    }
                }, false);
            } else {
                ToastManager.getInstance(this).showToast("修改失败，请输入正确的号码！");
            }
        } else {
            ToastManager.getInstance(this).showToast(
                    "修改失败，请输入正确的邮箱地址！");
        }
    }

    /**
     * Checks each character with Character.isDigit. An empty string returns true, while "+123"
     * returns false at the '+'.
     */
    public static boolean isNumber(String str) {
        boolean result;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                result = false;
                return result;
            }
        }
        result = true;
        return result;

    }

    /**
     * Both label checks use equals on the argument, so a null argument throws.
     */
    public static boolean usertype(String type) {
        if (type.equals("教职工") || type.equals("学生")) {
            return true;
        }
        return false;
    }

    public static boolean isSex(String sex) {
        if (sex.equals("男") || sex.equals("女")) {
            return true;
        }
        return false;
    }

    public static boolean isEmail(String email) {
        // A null or empty address counts as valid, which lets modifyInfo save a blank email.
        if (email == null || email.equals("")) {
            return true;
        }
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Branches on resultCode only. Code 1 just re-enables the save. Code 10003 replaces
        // tagOptions with the returned list, sends the tags to the server and re-enables the save.
        switch (resultCode) {
            case 1:
                flag = false;
                break;
            case 10003:
                tagOptions.clear();
                ArrayList<Option> list = (ArrayList<Option>) data.getSerializableExtra("options");
                tagOptions.addAll(list);
                modifyUserTagsAsync();
                flag = false;
                break;

        }
    }


    /**
     * Sends only the joined tag names under "userTags". The callback closes the progress dialog
     * itself and posts OK or ERR; on OK the handler stores the same joined names in the global.
     */
    protected void modifyUserTagsAsync() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("userTags", getTags());
        showProgress();
        ServerEngine.serverCall("updateUserInfo", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String requestType, Map<String, Object> recmap, boolean result, int total, String errorMessage, Map<String, Object> request_params) {
                closeProgress();
                Message msg = Message.obtain();
                msg.what = result ? MODIFY_USER_TAGS_OK : MODIFY_USER_TAGS_ERR;
                msg.obj = result ? "设置用户标签成功" : errorMessage;
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }


    /**
     * Joins the selected option names with commas and drops the trailing comma. For example,
     * selected "A" and "C" give "A,C", and no selection gives an empty string.
     */
    private String getTags() {
        StringBuffer sb = new StringBuffer();
        for (Option option : tagOptions) {
            if (option.isSelected()) {
                sb.append(option.getOptionName()).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also closes any progress dialog still open from a pending server call.
        closeProgress();
        if (MyAppBroadcastReceiver != null)
            unregisterReceiver(MyAppBroadcastReceiver);
    }

}
