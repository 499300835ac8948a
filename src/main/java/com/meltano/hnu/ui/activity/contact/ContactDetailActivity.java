/*
 * Shows one person's profile and lets the user text, dial, add or remove them as a friend.
 * onCreate reads the "flag" extra: "1" loads the person from the local contact store by the "id"
 * extra and then asks the server for phone and email, while any other value fills the page from a
 * map passed in the "bundle" extra. Server and upload callbacks do not touch views; each posts a
 * Message to mHandler, which updates the screen, shows toasts or starts the next step. Removing a
 * friend runs as a chain: confirm dialog, delFriend call, local session delete and address-book
 * refresh, then a return to MainActivity. A picked image is scaled, saved, uploaded, and its url
 * is stored as the signed-in user's head image. ID and cUser are the shared state, and the delete
 * button's label decides whether a click adds or deletes.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.CloudCallback;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.friend.VertifyFriendActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录详情类
 *
 */
public class ContactDetailActivity extends BaseMSCActivity {

    /** scroll布局里面的详细信息填充布局 */
    private View basicInfoLayout;
    /** scroll布局外面的按扭布局 */
    private View bottomLayout;
    /**
     * Contact loaded from the local store on the friend-page path; it stays null on the search
     * path, so getOtherInfo and deleteLoackContacts, which dereference it, depend on initDate
     * having set it, and the change receiver skips its check while it is null.
     */
    private Contact cUser;
    /** 头像 */
    private ImageView linkmanImg;
    /** 邮件 */
    private TextView emailTextView;
    /** 手机号 */
    private TextView telphoneNum;
    /** 性别 */
    private TextView sexTextView;
    /** 学院 */
    private TextView schoolTextView;
    /** 机构 */
    private TextView orgTextView;
    /** 姓名 */
    private TextView nameTextView;
    /** 人员类型 */
    private TextView typeTextView;
    /** 返回 */
    private View returnButton;
    /** 删除好友 */
    private TextView deleteBtn;
    /**
     * User id of the person shown, taken from the "userId" map entry or from cUser.ID; starting as
     * an empty string keeps the equals call in the click dispatcher from running on null.
     */
    private String ID = "";
    /** 消息 */
    private ImageView sendMsg;
    /** 电话 */
    private ImageView callPhone;
    /** 上传图片的消息 */
    private static final int WHAT_UPLOADFILE = 1000;
    /** 上传头像成功 */
    private static final int WHAT_UPLOAD_HEAD_OK = 1001;
    /** 上传头像失败 */
    private static final int WHAT_UPLOAD_HEAD_ERR = 1002;
    /** 删除好友成功 */
    private static final int DELETE_FRIEND_OK = 1005;
    /** 删除好友失败 */
    private static final int DELETE_FRIEND_ERR = 1006;
    /** 更新的通讯录成功 */
    private static final int UPDATE_CONTACT_OK = 1007;
    /** 获得其他信息成功 */
    private static final int GET_OTHERINFO_OK = 1008;
    /** 获得其他信息失败 */
    private static final int GET_OTHERINFO_ERR = 1009;
    /** 获得用户信息成功 */
    private final int GET_CONTACT_INFO_OK = 1010;
    /** 获得用户信息失败 */
    private final int GET_CONTACT_INFO_ERR = 1011;

    /** 进入方式：flag=1 从好友页面进入，其他为查询结果页面进入 */
    private String flag = "";

    /**
     * Builds the views, wires click handling and the contact-change receiver, then picks the fill
     * path by the "flag" extra; the receiver is registered before either path, so onDestroy finds
     * it registered even when initDate calls finish early.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // The no-title feature has to be requested before setContentView on the next lines;
        // Android rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置窗口风格，去除标题栏
        super.setContentView(R.layout.activity_main_contact_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
        // 初始化scroll里详细信息布局
        basicInfoLayout = findViewById(R.id.contact_basic_info_layout);
        // 初始化scroll外部信息布局
        bottomLayout = findViewById(R.id.contact_bottom_layout);
        // Shows the top-left area; its id is the one the click dispatcher maps to finish().
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.common_title_view)).setText("个人资料");

        // Both fill paths write into these views, so they must be bound before initDate or
        // initSeacherData runs.
        emailTextView = (TextView) findViewById(R.id.contact_Email);
        nameTextView = (TextView) findViewById(R.id.contactsName_tx);
        typeTextView = (TextView) findViewById(R.id.contacts_type);
        linkmanImg = (ImageView) findViewById(R.id.contact_head_image);
        orgTextView = (TextView) findViewById(R.id.contact_detail_org);
        telphoneNum = (TextView) findViewById(R.id.contact_detail_telphoneNum);
        sexTextView = (TextView) findViewById(R.id.contact_detail_sex);
        schoolTextView = (TextView) findViewById(R.id.contact_detail_xueyuan);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        deleteBtn = (TextView) findViewById(R.id.delete_friend_btn);
        sendMsg = (ImageView) findViewById(R.id.send_notice);
        callPhone = (ImageView) findViewById(R.id.call_phone);
        // 设置scrollLayout
        returnButton.setVisibility(View.VISIBLE);
        ((MyScrollView) findViewById(R.id.contact_detail_scrolllayout)).setGestureDetector(mGestureDetector);
        // Back, message, call and the add/delete button share one listener that dispatches on the
        // view id.
        returnButton.setOnClickListener(onClickAvoidForceListener);

        sendMsg.setOnClickListener(onClickAvoidForceListener);

        callPhone.setOnClickListener(onClickAvoidForceListener);
        // 监听联系人变更广播
        IntentFilter intentFilter2 = new IntentFilter("ContactChangeMessage");
        registerReceiver(ContactChangeBroadcastReceiver, intentFilter2);
        // A missing extra gives null, which is not "1", so it falls into the search-result path.
        flag = getIntent().getStringExtra("flag");
        if ("1".equals(flag)) {// 已是好友页面进入
            try {
                // A SQLException from the local lookup is only printed; the page stays open with
                // whatever views were already filled.
                initDate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {// 查询页面进入
            initSeacherData();
        }
    }

    /**
     * init 查询数据，结果页面进入
     */
    private void initSeacherData() {
        // Expects the "bundle" extra to hold a "map" entry; without it bundle or dataMap is null
        // and this method throws before anything is shown.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (HashMap<String, Object>) bundle.get("map");
        ID = StringUtil.Object2String(dataMap.get("userId"));
        // The head image url goes to the image fetcher exactly as given; unlike initDate, no
        // file-host prefix is added.
        getImageFetcherInstance(getApplicationContext()).loadImage(StringUtil.Object2String(dataMap.get("headImg")),
                linkmanImg);
        sexTextView.setText(StringUtil.Object2String(dataMap.get("sex")));
        // Type "T" reads as staff; any other value, a missing one included, reads as student.
        typeTextView.setText("T".equals(dataMap.get("type")) ? "教职工" : "学生");
        nameTextView.setText(StringUtil.Object2String(dataMap.get("userName")));
        // 教职工显示机构，学生显示学院
        if ("T".equals(dataMap.get("type"))) {
            // Staff keep only the organisation row and students only the college row; both rows
            // take the same "dept" value.
            findViewById(R.id.contact_detail_xy_layout).setVisibility(View.GONE);
            orgTextView.setText(StringUtil.Object2String(dataMap.get("dept")));
        } else {
            findViewById(R.id.contact_detail_jg_layout).setVisibility(View.GONE);
            schoolTextView.setText(StringUtil.Object2String(dataMap.get("dept")));
        }
        String email = StringUtil.Object2String(dataMap.get("email"));
        emailTextView.setText(StringUtil.isEmpty(email) ? "未设置" : email);
        String num = StringUtil.Object2String(dataMap.get("phone"));
        // On this path the button always reads "去加好友", so a click here can only start the add
        // flow, never deleteFriend.
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setText("去加好友");
        deleteBtn.setBackgroundResource(R.drawable.shape_blue_btn);
        deleteBtn.setOnClickListener(onClickAvoidForceListener);
        // 初始化手机号显示信息 确定是否私密手机号
        boolean isSercity = true;
        // linkInfoState decides who sees the number: "3" shows it to anyone, "1" only to a friend,
        // "2" only to someone in a shared user group, and any other value keeps it hidden. For
        // example, state "2" with isMyGroupMate false leaves isSercity true and the row reads
        // "保密".
        if ("3".equals(dataMap.get("linkInfoState"))) {
            isSercity = false;
        } else if ("1".equals(dataMap.get("linkInfoState"))) {
            // cUser is only set on the friend-page path; here the local address book tells
            // whether this person is a friend (1) or in one of my user groups (2).
            if (ContactDao.isMyFriend(ID)) {
                isSercity = false;
            }
        } else if ("2".equals(dataMap.get("linkInfoState"))) {
            if (ContactDao.isMyGroupMate(ID)) {
                isSercity = false;
            }
        }
        // A hidden number takes precedence over an empty one: a private contact with no phone
        // still reads "保密", not "未设置".
        telphoneNum.setText(isSercity ? "保密" : (StringUtil.isEmpty(num) ? "未设置" : num));
    }

    /**
     * init数据
     * @throws java.sql.SQLException
     */
    private void initDate() throws SQLException {
        // Looks the "id" extra up first as the local primary key, then as the user id, so either
        // kind of id can open the page.
        cUser = ContactDao.getContactByPKId((getIntent().getStringExtra("id")));
        if (cUser == null)
            cUser = ContactDao.getContactById((getIntent().getStringExtra("id")));
        // With neither lookup matching, the page toasts and closes; returning here keeps the rest
        // of the method from dereferencing a null cUser.
        if (cUser == null) {
            ToastManager.getInstance(this).showToast("未获取到更多详细信息！");
            finish();
            return;
        }
        ID = cUser.ID;
        nameTextView.setText(cUser.NAME == null ? "" : cUser.NAME);
        if (cUser.HEAD_IMG == null) {
            linkmanImg.setImageResource(R.drawable.default_face);
        } else {
            String url = StringUtil.Object2String(cUser.HEAD_IMG);
            // Relative image paths get the file host in front, so a stored "HEAD_IMG/pic_1.jpg"
            // becomes the host URL followed by that path; values already starting with "http" are
            // used unchanged.
            if (!url.startsWith("http")) {
                url = CloudEngine.getfileHostURL() + url;
            }
            getImageFetcherInstance(this).loadImage(url, linkmanImg);
        }
        sexTextView.setText(cUser.SEX == null ? "" : cUser.SEX);
        typeTextView.setText("T".equals(cUser.TYPE) ? "教职工" : "学生");
        if ("T".equals(cUser.TYPE)) {
            findViewById(R.id.contact_detail_xy_layout).setVisibility(View.GONE);
            orgTextView.setText(cUser.DEPT == null ? "" : cUser.DEPT);
        } else {
            findViewById(R.id.contact_detail_jg_layout).setVisibility(View.GONE);
            schoolTextView.setText(cUser.DEPT == null ? "" : cUser.DEPT);
        }

        deleteBtn.setVisibility(View.VISIBLE);
        // The label set here selects the click action later: "删除好友" routes to deleteFriend and
        // "去加好友" to the add flow. Only the add label gets the blue background.
        if (ContactDao.isMyFriend(ID)) {
            deleteBtn.setText("删除好友");
        } else {
            deleteBtn.setText("去加好友");
            deleteBtn.setBackgroundResource(R.drawable.shape_blue_btn);
        }
        deleteBtn.setOnClickListener(onClickAvoidForceListener);
        // 获得手机号和邮件信息
        getOtherInfo();
    }

    /**
     * 消息处理
     */
    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler() {

        // Runs on the looper of the thread that created the activity, so every server and upload
        // callback hands its result here through a Message instead of touching views itself. Each
        // case is one step of a flow: upload, head-image update, delete, address-book refresh or
        // profile query.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPLOADFILE:
                    /* 上传个人头像 */
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    // Upload finished; the returned file url is now sent to the server as the
                    // signed-in user's head image, or an empty string when the callback supplied
                    // none.
                    setImageView(map.get("url") == null ? "" : map.get("url").toString());
                    break;
                case WHAT_UPLOAD_HEAD_OK:// 上传头像成功
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("上传头像成功");
                    // Reloads from the "headImg" global, which setImageView stores only after the
                    // server confirms, so the image shown matches what the server accepted.
                    String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                    Log.d("DE.getGlobalVar", DE.getGlobalVar("headImg"));
                    if (!url.startsWith("http")) {
                        url = CloudEngine.getfileHostURL() + url;
                    }
                    getImageFetcherInstance(ContactDetailActivity.this).loadImage(url, linkmanImg);
                    break;
                case WHAT_UPLOAD_HEAD_ERR:// 上传图片失败
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("上传头像失败");
                    break;
                case DELETE_FRIEND_OK:// 删除联系人成功
                    // Server-side removal succeeded; local cleanup and the address-book refresh
                    // still run before the page closes.
                    deleteLoackContacts();
                    break;
                case DELETE_FRIEND_ERR:// 删除联系人失败
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("删除好友失败");
                    break;
                case UPDATE_CONTACT_OK:// 更新好友联系人成功
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("删除好友成功");
                    // Announces the change on the message broadcast with sessionId "-1" before
                    // leaving.
                    Intent i = new Intent(DE.getMessageBroadcastName());
                    String sessionId = "-1";
                    i.putExtra("sessionId", sessionId);
                    sendBroadcast(i);
                    // 回到主界面并关闭本界面
                    Intent intentd = new Intent(ContactDetailActivity.this, MainActivity.class);
                    // CLEAR_TOP brings back an existing MainActivity and drops the activities
                    // stacked above it, this one included; finish() also closes this page
                    // explicitly.
                    intentd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentd);
                    finish();
                    break;
                case GET_OTHERINFO_OK:     // 获得其他信息成功
                    Map<String, Object> otherinfo = (Map<String, Object>) msg.obj;
                    // Reached only through getOtherInfo on the friend-page path; the number shown
                    // is the server value with no linkInfoState check, and an empty value reads
                    // "未设置".
                    String num = StringUtil.Object2String(otherinfo.get("phone"));
                    String email = StringUtil.Object2String(otherinfo.get("email"));
                    telphoneNum.setText(StringUtil.isEmpty(num) ? "未设置" : num);
                    emailTextView.setText(StringUtil.isEmpty(email) ? "未设置" : email);
                    break;
                case GET_OTHERINFO_ERR:    // 获得其他信息失败
                    ToastManager.getInstance(ContactDetailActivity.this).showToast((String) msg.obj);
                    break;
                case GET_CONTACT_INFO_OK:   //获取用户成功
                    // The progress dialog from findContactById is closed here rather than in the
                    // callback; the error branch closes it as well.
                    closeProgress();
                    Bundle bundle = new Bundle();
                    // msg.obj is the HashMap copy built in findContactById, which is Serializable
                    // and so can travel in the bundle; VertifyFriendActivity receives it together
                    // with flag "2".
                    bundle.putSerializable("map", (Serializable) msg.obj);
                    Intent intent = new Intent(ContactDetailActivity.this, VertifyFriendActivity.class);
                    intent.putExtra("flag", "2");
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    break;
                case GET_CONTACT_INFO_ERR:// 获得用户信息失败
                    closeProgress();
                    ToastManager.getInstance(ContactDetailActivity.this).showToast((String) msg.obj);
                    break;
            }
        }
    };
    /** 点击事件分发 */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    finish();
                    break;
                case R.id.send_notice:
                    // The number is read back from the view, so the SMS action uses exactly what
                    // is displayed.
                    String msgNumber = telphoneNum.getText().toString();
                    // The placeholders "未设置" and "保密" are not numbers; changing either
                    // placeholder string must be mirrored here and in the call branch.
                    if (!"未设置".equals(msgNumber) && !"保密".equals(msgNumber)) {
                        // ACTION_SENDTO with an smsto: uri opens a messaging app addressed to the
                        // number; nothing is sent automatically.
                        Uri smsToUri = Uri.parse("smsto:" + msgNumber);
                        Intent intentMsg = new Intent(Intent.ACTION_SENDTO, smsToUri);
                        startActivity(intentMsg);
                    } else {
                        ToastManager.getInstance(getApplicationContext()).showToast("手机号码未设置");
                    }
                    break;
                case R.id.call_phone:
                    String callNumber = telphoneNum.getText().toString();
                    if (!"未设置".equals(callNumber) && !"保密".equals(callNumber)) {
                        Uri callUri = Uri.parse("tel:" + callNumber);
                        // ACTION_DIAL only fills the dialer with the number; the user still places
                        // the call, so no call permission is involved.
                        Intent intentCall = new Intent(Intent.ACTION_DIAL, callUri);
                        startActivity(intentCall);
                    } else {
                        ToastManager.getInstance(getApplicationContext()).showToast("手机号码未设置");
                    }
                    break;
                case R.id.delete_friend_btn:
                    // The button text is the mode switch; changing the "去加好友" label set in the
                    // init methods without changing this check would send every click to
                    // deleteFriend.
                    if ("去加好友".equals(deleteBtn.getText().toString())) {
                        // Comparing against DE.getUserId() stops the signed-in user from adding
                        // themself before any server call is made.
                        if (ID.equals(DE.getUserId())) {
                            ToastManager.getInstance(ContactDetailActivity.this).showToast("不能添加自己为好友");
                        } else {
                            findContactById(ID);
                        }
                    } else {
                        deleteFriend(ID);
                    }
                    break;
            }
        }
    };

    /*
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds no key handling; back presses keep the base class behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 选择图片后压缩并上传头像。
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The picked image's path and size come from the "_data" and
        // "_size" columns, the bitmap is scaled and rewritten under the message disk path, and the
        // copy goes to uploadFile. Any exception in the outer block is printed and nothing is
        // uploaded.
        if (resultCode == RESULT_OK) {
            try {
                Uri mImageCaptureUri = data.getData();
                Cursor cursor = getContentResolver().query(mImageCaptureUri, null, null, null, null);
                cursor.moveToFirst();
                String orgfilepath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                // The extension after the last dot, uppercased, picks the output format: "a.png"
                // gives "PNG", and anything else is written as JPEG. A path with no dot gives the
                // whole path uppercased, which also falls to JPEG.
                String filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
                String length = cursor.getString(cursor.getColumnIndexOrThrow("_size"));
                // The random double in the name makes repeated uploads from the same user produce
                // different file names.
                String newFilename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only reads dimensions; the second, with inJustDecodeBounds
                // reset, produces the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(orgfilepath, options);
                options.inJustDecodeBounds = false;
                // Sample size is the height over 200, truncated: a 1000-pixel-tall image gives 5,
                // so it is decoded at roughly a fifth per side, while anything under 200 pixels
                // gives 0, which is raised to 1 for a full-size decode.
                int be = (int) (options.outHeight / (float) 200);
                if (be <= 0) {
                    be = 1;
                }
                options.inSampleSize = be;
                Bitmap bitmap1 = BitmapFactory.decodeFile(orgfilepath, options);
                File filedir = new File(MSCApplication.DISK_PATH_MESSAGE);
                try {
                    if (!filedir.exists()) {
                        // mkdir creates only the last directory level, so the parent of
                        // DISK_PATH_MESSAGE has to exist already.
                        filedir.mkdir();
                    }
                    File file = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
                    FileOutputStream out = new FileOutputStream(file);
                    // Quality 100 keeps the most detail for JPEG; PNG is lossless and ignores the
                    // quality value.
                    if (bitmap1.compress(filetype.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error while saving the copy ends here with a toast, and no upload is
                    // started.
                    ToastManager.getInstance(this).showToast("发送失败，图片太大！");
                    return;
                }
                Map<String, Object> map = new HashMap<String, Object>();
                // file is the local copy to send, filename becomes the remote name under
                // HEAD_IMG/, and length is the original image's size as the content resolver
                // reported it, not the size of the rewritten copy.
                map.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
                map.put("filename", newFilename);
                map.put("length", length);
                uploadFile(map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 上传新头像
     * @param map 图像数据
     */
    protected void uploadFile(Map<String, Object> map) {
        // Writes the local file to cloud storage at "HEAD_IMG/" plus the generated name, passing
        // the map as well; the result arrives in cloudClallBack.
        CloudEngine.writeFile(map.get("file").toString(), "HEAD_IMG/" + map.get("filename").toString(), map, cloudClallBack);
    }

    /**
     * 上传文件后的返回值。
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        @Override
        public boolean cloudCallback(String name, Object data, String url, boolean success, int code,
                                     String desc) {
            // A failed upload skips the head-image update and only shows the failure toast.
            if (!success) {
                mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_ERR);
                return true;
            }
            Message msg = Message.obtain();
            // When data is a Map, the uploaded file's url is added under "url", the key that the
            // WHAT_UPLOADFILE case reads.
            if (data instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) data;
                map.put("url", url);
                msg.obj = map;
            } else
                msg.obj = url;
            msg.what = WHAT_UPLOADFILE;
            mHandler.sendMessage(msg);
            return true;

        }
    };

    /**
     * 为头像设置一个图片
     */
    private void setImageView(final String url) {
        // Sets the head image of the signed-in user (DE.getUserId()), not of the contact on
        // screen; the progress dialog opened here is closed first thing in the callback.
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("user_id", DE.getUserId());
        paraMap.put("headImg", url);
        showProgress();
        ServerEngine.serverCall("updateHeadImg", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
                                          String desc, Map<String, Object> request_params) {
                closeProgress();
                // Only a success flag plus a "result" of "true" counts; the url is stored as the
                // "headImg" global before the handler reads it back.
                if (success && data.get("result") != null && data.get("result").toString().equals("true")) {
                    DE.setGlobalVar("headImg", url);
                    // 头像设置成功
                    mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_OK);
                } else {
                    mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_ERR);
                }
                return true;
            }
        }, false);
    }

    /**
     * 获得手机号和邮件信息
     */
    private void getOtherInfo() {
        // Reads cUser.ID, so it must only run after initDate has set cUser; initDate is its only
        // caller.
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("query_user_id", cUser.ID);
        ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
                                          String desc, Map<String, Object> request_params) {
                Message msg = Message.obtain();
                if (success) {
                    try {
                        // If "user" is not a Map, the cast throws and the error message is sent
                        // instead.
                        msg.obj = (Map<String, Object>) data.get("user");
                        msg.what = GET_OTHERINFO_OK;
                    } catch (Exception e) {
                        msg.obj = "获取其他信息失败";
                        msg.what = GET_OTHERINFO_ERR;
                    }
                } else {
                    msg.obj = "获取其他信息失败";
                    msg.what = GET_OTHERINFO_ERR;
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * 根据ID查找单个联系人
     * @param userId 用户id
     */
    private void findContactById(String userId) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("query_user_id", userId);
        showProgress();
        ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
                                          String desc, Map<String, Object> request_params) {
                Message msg = Message.obtain();
                if (success) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> strinMap = (Map<String, Object>) data.get("user");
                        // The reply is copied into a new HashMap because the handler puts it in a
                        // Bundle as a Serializable; a missing "user" entry makes putAll throw,
                        // which is reported as a query failure.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.putAll(strinMap);
                        msg.what = GET_CONTACT_INFO_OK;
                        msg.obj = map;
                    } catch (Exception e) {
                        msg.what = GET_CONTACT_INFO_ERR;
                        msg.obj = "查询联系人失败";
                    }
                } else {
                    msg.what = GET_CONTACT_INFO_ERR;
                    msg.obj = "查询联系人失败";
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * 删除好友
     * @param id 需要删除的联系人的id
     */
    protected void deleteFriend(final String id) {
        // Nothing is sent until the user confirms; cancel does nothing and leaves the page as it
        // is.
        ConfirmDialog deleteDialog = new ConfirmDialog(this, getResources().getString(R.string.hint),
                getResources().getString(R.string.drop_friend_message), new OnClickOKListener() {
            @Override
            public void doOK() {
                Map<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("friend_id", id);
                showProgress();
                ServerEngine.serverCall("delFriend", paraMap, new ServerCallback() {

                    @Override
                    public boolean serverCallback(String name, Map<String, Object> data, boolean succes, int code,
                                                  String desc, Map<String, Object> request_params) {
                        closeProgress();
                        String successs;
                        Message msg = Message.obtain();
                        // A null reply or a missing "result" counts as "false", so only success
                        // plus a result of "true" reports DELETE_FRIEND_OK.
                        if (data != null && data.get("result") != null)
                            successs = data.get("result").toString();
                        else
                            successs = "false";
                        if (succes && data != null && "true".equals(successs)) {
                            msg.what = DELETE_FRIEND_OK;
                        } else {
                            msg.what = DELETE_FRIEND_ERR;
                        }
                        mHandler.sendMessage(msg);
                        return true;
                    }
                }, false);
            }

            @Override
            public void doCancel() {
            }
        });
        deleteDialog.show();
    }

    /**
     * 通迅录好友的删除
     */
    private void deleteLoackContacts() {
        // The one-to-one chat session for this contact is keyed "p2p_" plus the user id; it is
        // removed locally, and a SQLException there is printed without stopping the address-book
        // refresh.
        String sessionId = "p2p_" + cUser.ID;
        try {
            MessageSessionDao.deleteMessageSession(sessionId);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // The address-book version is stored per signed-in user under their real id plus
        // "AddressBookVersion"; with none stored, "0" is sent.
        String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
        if (addressBookVersion == null)
            addressBookVersion = "0";
        paraMap.put("AddressBookVersion", addressBookVersion);
        ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
                                          String desc, Map<String, Object> request_params) {
                Message message2 = Message.obtain();
                if (success) {
                    try {
                        // The "txl" part of the reply goes to the local contact database; if that
                        // call throws, the failure is reported through DELETE_FRIEND_ERR, the same
                        // toast as a failed delete.
                        DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true, null, null);
                        message2.what = UPDATE_CONTACT_OK;
                    } catch (Exception e) {
                        message2.what = DELETE_FRIEND_ERR;
                    }
                } else {
                    message2.what = DELETE_FRIEND_ERR;
                }
                mHandler.sendMessage(message2);
                return true;
            }
        }, false);
    }

    /**
     * 接收联系人信息已改变的广播
     * */
    private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes this page when the broadcast names this contact's chat session, "p2p_" plus
            // cUser.ID; on the search path cUser is null and every broadcast is ignored.
            String _sessionId = intent.getStringExtra("sessionID");
            if (cUser != null) {
                String thisSessId = "p2p_" + cUser.ID;
                if (_sessionId != null && _sessionId.equals(thisSessId)) {
                    finish();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered; catching that still
            // lets super.onDestroy run.
            unregisterReceiver(ContactChangeBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
