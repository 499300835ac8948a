/*
 * Shows a group's profile screen. It loads the group contact, its members and the tag dictionary
 * from the local database, then fills in the head image, name, member grid and toggles. It then
 * asks the server for group details and a join QR code. Each server callback only builds a Message
 * with a result code and posts it to the single handler field, which does the view work. Leaving
 * or dissolving runs as a chain: confirm dialog, server call, local session removal, address book
 * refresh, then a second handler message returns to the main screen. Child screens report back
 * through onActivityResult, keyed on result code.
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Group;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.ui.listener.OnClickOKListener;
import com.meltano.hnu.ui.views.IconsView;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.GsonUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群资料
 * 
 */
public class GroupInfoActivity extends BaseMSCActivity {

    /**
     * Server-side group details parsed in queryGroupInfoCallback. It stays null until
     * queryGroupInfo succeeds, yet refreshTags and amICreator read it, so those must run only
     * after that callback.
     */
    private Group group;
    private ImageView ivGroupHeadImg;// 群头像
    /**
     * Built once in initView with the scan layout. The QR image is loaded into it, and it can only
     * be opened after GET_EWCOID_OK makes the QR row clickable.
     */
    private Dialog dialog = null;//二维码弹出窗口
    private CheckBox checkboxSmsAvoid;
    private TextView tvGroupName;

    /** 群组标签 **/
    private ArrayList<Option> tagOptions = new ArrayList<Option>();// 所有的群标签 包括选中的
    private LinearLayout layoutGroupTags;

    /**
     * Taken from the launching intent's "groupId" extra. It is also the prefix of the per-group
     * "ISSOUND" mute key in DE's global variables.
     */
    private String groupId;
    /**
     * ORG_TYPE of the local contact. Only the value "Group" shows the single head image and the
     * tag row; any other value shows the composite icons and hides the tags.
     */
    private String groupType;
    /**
     * Local contact row for this group, re-read in onStart. Its ID is the groupId sent with every
     * group server call here.
     */
    private Contact currGroup;
    /** 群成员 **/
    private List<Contact> groupMembers;

    private View layoutMembers;// 点击进入群成员
    private TextView tvMemberTitle;//显示群成员总数
    private GridView gvMembers;//群成员
    private IconsView iconsView;//群头像
    private LinearLayout layoutMount;
    private TextView tvMount;//所挂载的父群
    private AddMemberBottomAdapter bottomAdapter;
    /**
     * Parent group chosen in MountGroupActivity. It is handed back to that screen on the next open
     * so it can start from the current choice.
     */
    private Group toMountGroup;// 要挂载的群
    private View layoutOfficial;
    private LinearLayout layoutQrcode;// 获取二维码

    private CheckBox checkboxGroupType;
    private View layoutGroupName;
    private View btnDrop;
    private View btnExit;

    /**
     * All these numbers are message codes read by the one handler switch, together with the
     * 1000–1202 codes declared beside the handler, so they must stay distinct. The *_GROUPNAME_*
     * codes come straight from the exit and drop calls. OK_AFTER_* is posted only after the
     * address book refresh.
     */
    private final static int OK_AFTER_DROP = 2007;// 解散成功
    private final static int OK_AFTER_EXIT = 2006;// 退出成功
    private final static int DROP_GROUPNAME_OK = 1007;// 解散成功
    private final static int DROP_GROUPNAME_ERR = 1008;// 解散失败
    private final static int EXIT_GROUPNAME_OK = 1006;// 退出成功
    private final static int EXIT_GROUPNAME_ERR = 1009;// 退出失败
    private final static int GET_EWCOID_OK = 2008;//二维码获取成功
    private final static int GET_EWCOID_ERR = 2009;//二维码获取失败
    private final static int MODIFY_GROUP_TAGS_OK = 3001;//群标签修改成功
    private final static int MODIFY_GROUP_TAGS_ERR = 3002;//群标签修改失败
    /**
     * Posted by updataLoackContacts when the refresh call fails or the local contact update
     * throws.
     */
    private final static int UPDATA_CONTACTS_ERR = 1010;//更新通讯录失败

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView; calling it after content is set throws
        // an AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除Activity最上方的title栏
        setContentView(R.layout.activity_group_info);
        // initData must run first, because initView reads currGroup, groupType and groupMembers,
        // which only it fills.
        initData();
        initView();
    }

    private void initData() {
        groupId = this.getIntent().getStringExtra("groupId");

        // Sets DE's add-member type and target group id before any screen is opened from here.
        DE.setAddMemberType("addMember");
        DE.setAddMemberGroupId(groupId);
        try {
            // If a query throws, the remaining assignments in this block are skipped and the
            // exception is only printed.
            currGroup = ContactDao.getContactById(groupId);
            groupType = currGroup.ORG_TYPE;
            // Members are queried by the group's ID. The list feeds the member count text and the
            // first five grid tiles.
            groupMembers = ContactDao.queryContactsByType(currGroup.ID);
            // Each dictionary entry of category "8" becomes a tag Option with name first, then
            // value. Matching and the string sent to the server use the name, while refreshTags
            // displays the value.
            List<DictDataAccount> dicts = DictDataAccountDao.queryDictDataAccount("8");
            for (DictDataAccount dict : dicts) {
                tagOptions.add(new Option(dict.getDictdataName(), dict.getDictdataValue()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Re-reads the group contact each time the activity becomes visible, so later reads of
            // currGroup, such as the name passed to the member list, use the stored row.
            currGroup = ContactDao.getContactById(groupId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 获取显示的列表项 = 前5条 + 1个添加项
    private List<Contact> getShowMembers() {
        // Returns at most five members followed by one placeholder. For example, 3 members give 3
        // + 1 = 4 items, 8 members give 5 + 1 = 6 items, and an empty list gives only the
        // placeholder.
        int size = 5;
        List<Contact> contacts = new ArrayList<Contact>();
        if (groupMembers.size() <= 5) {
            size = groupMembers.size();
        }
        for (int i = 0; i < size; i++) {
            contacts.add(groupMembers.get(i));
        }
        // The placeholder is a blank Contact flagged isSplit. The grid click handler opens the
        // add-member picker for it instead of the member list.
        Contact contact = new Contact();
        contact.isSplit = true;
        contacts.add(contact);
        return contacts;

    }

    private void initView() {
        ((TextView) findViewById(R.id.common_title_view)).setText("群资料");
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        // 返回键监听事件
        commonLeftReturnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layoutGroupName = findViewById(R.id.layout_group_name);
        ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
        iconsView = (IconsView) findViewById(R.id.view_icons);

        // Non-"Group" types swap the plain image for the composite IconsView. Its icons come from
        // ContactDao.getChatIcons and are cached on currGroup.headImages.
        if (!"Group".equals(groupType)) {
            ivGroupHeadImg.setVisibility(View.GONE);
            iconsView.setVisibility(View.VISIBLE);
            try {
                currGroup.headImages = ContactDao.getChatIcons(currGroup.ID);
                iconsView.setImageIcons(currGroup.headImages);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            getImageFetcherInstance(this).loadImage(currGroup.HEAD_IMG, ivGroupHeadImg);
        }

        checkboxSmsAvoid = (CheckBox) findViewById(R.id.checkbox_sms_avoid);
        // Only the stored value "OFF" checks the box; null or any other value leaves it unchecked.
        // This runs before the listener below is attached, so setting the initial state sends no
        // server update.
        if (DE.getGlobalVar(groupId + "ISSOUND") != null && DE.getGlobalVar(groupId + "ISSOUND").equals("OFF")) {
            checkboxSmsAvoid.setChecked(true);
        } else {
            checkboxSmsAvoid.setChecked(false);
        }
        layoutOfficial = findViewById(R.id.layout_official);
        layoutQrcode = (LinearLayout) findViewById(R.id.layout_qrcode);
        layoutMembers = findViewById(R.id.layout_members);
        tvGroupName = (TextView) findViewById(R.id.tv_group_name);
        tvGroupName.setText(currGroup.NAME);
        tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);
        gvMembers = (GridView) findViewById(R.id.gv_members);
        layoutGroupTags = (LinearLayout) findViewById(R.id.layout_group_tags);

        // The count is taken from the list loaded in initData, e.g. 12 members shows "群成员 ( 12人
        // )".
        tvMemberTitle.setText("群成员 ( " + groupMembers.size() + "人 )");
        btnDrop = findViewById(R.id.btn_drop);
        btnExit = findViewById(R.id.btn_exit);

        // The adapter gets the trimmed list from getShowMembers, not the full member list;
        // onResume rebuilds it the same way.
        bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
        gvMembers.setAdapter(bottomAdapter);

        gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Member tiles (isSplit false) open the full member list. The trailing placeholder
                // tile opens AddMemberContactActivity.
                Contact contact = (Contact) adapterView.getItemAtPosition(position);
                if (contact.isSplit == false) {
                    jump2MembersActivity();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(GroupInfoActivity.this, AddMemberContactActivity.class);
                    startActivity(intent);
                }
            }
        });

        layoutMembers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                jump2MembersActivity();
            }
        });

        checkboxGroupType = (CheckBox) findViewById(R.id.checkbox_group_type);
        // The initial state is set before the change listener below is attached, so it does not
        // trigger that listener.
        checkboxGroupType.setChecked(isCurrGroupOfficial());

        ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
        layoutMount = (LinearLayout) findViewById(R.id.layout_mount);
        tvMount = (TextView) findViewById(R.id.tv_mount);
        tvMount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        MyScrollView mScrollView = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
        mScrollView.setGestureDetector(mGestureDetector);

        // Passing toMountGroup lets the picker show the current choice. The result comes back as
        // resultCode -1 in onActivityResult. queryGroupInfoCallback replaces this listener with a
        // toast when an official group already has a parent.
        tvMount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (toMountGroup != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("toMountGroup", toMountGroup);
                    intent.putExtras(bundle);
                }
                intent.setClass(GroupInfoActivity.this, MountGroupActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        checkboxGroupType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // An official group (REF_ID "2") cannot be unchecked: the box is forced back to checked
        // and a toast is shown. For other groups, checking reveals the mount row and unchecking
        // hides it.
        checkboxGroupType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isCurrGroupOfficial()) {
                    checkboxGroupType.setChecked(true);
                    ToastManager.getInstance(GroupInfoActivity.this).showToast("行政群不能设置回普通群！");
                } else {
                    layoutMount.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });

        // Opens GroupTagsActivity with the current options, started without requesting a result.
        layoutGroupTags.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("tagOptions", tagOptions);
                intent.putExtras(bundle);
                intent.setClass(GroupInfoActivity.this, GroupTagsActivity.class);
                startActivity(intent);
            }
        });

        checkboxSmsAvoid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means muted: the server gets isNotify "0" when checked and "1" when
                // unchecked, and the DE global stores "OFF" or "ON" to match. The global is
                // written at once, before the server answers.
                updateUsrGrpNotifyStatusAsync(isChecked ? "0" : "1");
                DE.setGlobalVar(groupId + "ISSOUND", checkboxSmsAvoid.isChecked() ? "OFF" : "ON");
            }
        });

        btnDrop.setOnClickListener(new OnClickListener() {// 解散
            @Override
            public void onClick(View v) {
                dropGrpAsync();
            }
        });
        btnExit.setOnClickListener(new OnClickListener() {// 退出
            @Override
            public void onClick(View v) {
                exitGrpAsync();
            }
        });

        // Details arrive later through QUERY_GROUP_INFO_OK, which sets group, the tags, the drop
        // or exit button and the mount info.
        queryGroupInfoAsync();// 查询详细信息

        // The dialog is built before the QR code is requested, so the GET_EWCOID_OK case can find
        // iv_scan inside it.
        dialog = new Dialog(GroupInfoActivity.this, R.style.dialog);// 二维码窗口
        dialog.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_group_scan, null);
        dialog.setContentView(view);
        /** 生成二维码 开始 **/
        getJoinGrpQrCodeAsync();//重新获取二维码

        // Runs after the listeners are attached, so for non-"Group" types the tag row is hidden
        // even though its click listener exists.
        if (!"Group".equals(groupType)) {//不是自定义群，隐藏群标签
            layoutGroupTags.setVisibility(View.GONE);
        }
    }

    // 修改消息免打扰状态
    private void updateUsrGrpNotifyStatusAsync(String isNotify) {
        // The callback posts 1201 or 1202, which are NOTIFY_OK and NOTIFY_ERR in the handler and
        // only show a toast.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("groupId", currGroup.ID);
        data.put("isNotify", isNotify);
        ServerEngine.serverCall("updateUsrGrpNotifyStatus", data, new ServerCallback() {
            @Override
            public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                    String message, Map<String, Object> docData) {
                Message msg = Message.obtain();
                msg.what = success ? 1201 : 1202;
                msg.obj = data;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    // 根据群组ID查询群组详细信息
    private void queryGroupInfoAsync() {
        // The callback posts 1101 or 1102 (QUERY_GROUP_INFO_OK or ERR) with the reply map as
        // msg.obj. queryGroupInfoCallback reads its "group" entry.
        Map<String, Object> data = new HashMap<>();
        data.put("groupId", currGroup.ID);
        ServerEngine.serverCall("queryGroupInfo", data, new ServerCallback() {
            @Override
            public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                    String message, Map<String, Object> docData) {
                Message msg = Message.obtain();
                msg.what = success ? 1101 : 1102;
                msg.obj = data;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    // 获取群二维码
    private void getJoinGrpQrCodeAsync() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", currGroup.ID);
        ServerEngine.serverCall("getJoinGrpQrCode", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                    String message, Map<String, Object> docData) {
                Message msg = Message.obtain();
                // On success msg.obj is the "qrCodeSrc" value, which the handler turns into a
                // string. Any exception while reading it, such as a null data map, becomes the
                // error code with a fixed message.
                try {
                    msg.what = success ? GET_EWCOID_OK : GET_EWCOID_ERR;
                    msg.obj = success ? data.get("qrCodeSrc") : message;
                } catch (Exception e) {
                    msg.what = GET_EWCOID_ERR;
                    msg.obj = "获取群组二维码失败！";
                }
                handler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    // 退出群
    protected void exitGrpAsync() {
        // The exit request is sent only after the user confirms; cancelling does nothing. The
        // progress indicator is closed in the callback, and again by the handler on failure.
        new ConfirmDialog(this, getResources().getString(R.string.hint),
                getResources().getString(R.string.exit_group_message), new OnClickOKListener() {
            @Override
            public void doOK() {
                Map<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("groupId", currGroup.ID);
                showProgress();
                ServerEngine.serverCall("exitGrp", paraMap, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                            String message, Map<String, Object> docData) {
                        closeProgress();
                        Message msg = Message.obtain();
                        msg.what = success ? EXIT_GROUPNAME_OK : EXIT_GROUPNAME_ERR;
                        // On success this text travels on as msg.obj through updataLoackContacts
                        // and the final OK_AFTER_EXIT message.
                        msg.obj = success ? "成功退出群组" : message;
                        handler.sendMessage(msg);
                        return true;
                    }
                }, false);
            }

            @Override
            public void doCancel() {

            }
        }).show();
    }

    // 解散群
    protected void dropGrpAsync() {
        // Same flow as exiting: confirm, send the group ID, then the handler starts session
        // removal and the address book refresh on success.
        new ConfirmDialog(this, getResources().getString(R.string.hint),
                getResources().getString(R.string.drop_group_message), new OnClickOKListener() {
            @Override
            public void doOK() {
                Map<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("groupId", currGroup.ID);
                showProgress();
                ServerEngine.serverCall("dropGrp", paraMap, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                            String message, Map<String, Object> docData) {
                        closeProgress();
                        Message msg = Message.obtain();
                        msg.what = success ? DROP_GROUPNAME_OK : DROP_GROUPNAME_ERR;
                        msg.obj = success ? "成功解散群组" : message;
                        handler.sendMessage(msg);
                        return true;
                    }
                }, false);
            }

            @Override
            public void doCancel() {

            }
        }).show();
    }

    //修改群标签
    protected void modifyGroupTagsAsync() {
        // Sends the comma-joined names of the selected options. It is called from onActivityResult
        // after tagOptions has been replaced, and on success the handler redraws the tags from the
        // same selection.
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", currGroup.ID);
        paraMap.put("groupTags", getTags());
        showProgress();
        ServerEngine.serverCall("modifyGroupTags", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count,
                    String message, Map<String, Object> docData) {
                closeProgress();
                Message msg = Message.obtain();
                msg.what = success ? MODIFY_GROUP_TAGS_OK : MODIFY_GROUP_TAGS_ERR;
                msg.obj = success ? "设置群标签成功" : message;
                handler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    private void jump2MembersActivity() {
        Intent intent = new Intent();
        intent.putExtra("selectOrgID", currGroup.ID);
        intent.putExtra("groupName", currGroup.NAME);
        intent.putExtra("type", "1");
        intent.setClass(GroupInfoActivity.this, OrgPeopleListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume from getShowMembers. groupMembers is only loaded
        // in initData, so the tiles come from that list.
        bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
        gvMembers.setAdapter(bottomAdapter);
        bottomAdapter.notifyDataSetChanged();
    }

    // 拼接标签
    private String getTags() {
        // Joins the names of the selected options. For example, "a" and "c" selected give "a,c",
        // and none selected gives an empty string. The trailing comma is removed only when
        // something was appended.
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // 子页面返回结果处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode, not requestCode. All child screens here are started with request
        // code 0, so the result code each one returns tells them apart. -1 is Activity.RESULT_OK.
        switch (resultCode) {
            case -1:// 选择挂载群
                // A null group in the result leaves the previous selection and label unchanged.
                Group resultGroup = (Group) data.getExtras().get("toMountGroup");
                if (resultGroup != null) {
                    toMountGroup = resultGroup;
                    tvMount.setText(toMountGroup.getGroupName());
                }
                break;
            case 10003:// 修改群标签
                // The returned list replaces the contents of tagOptions in place, keeping the same
                // list object that later screens receive. The new selection is then sent to the
                // server.
                tagOptions.clear();
                ArrayList<Option> resultOptions = (ArrayList<Option>) data.getSerializableExtra("options");
                tagOptions.addAll(resultOptions);
                modifyGroupTagsAsync();
                break;
            case 10011:// 群名称
                // Only the name label and the plain head image are updated here, and the image
                // only when a headImg extra is present.
                String groupName = data.getStringExtra("groupName");
                String headImg = data.getStringExtra("headImg");
                tvGroupName.setText(groupName);
                if (headImg != null) {
                    getImageFetcherInstance(this).loadImage(headImg, ivGroupHeadImg);
                }
                break;
        }
    }

    // 刷新群标签
    private void refreshTags(String tags) {
        // Walks the children backwards so a removal does not shift the indices still to be
        // visited. Every child except the tv_tag_title view is removed, clearing earlier tags and
        // the add button.
        for (int i = layoutGroupTags.getChildCount() - 1; i >= 0; i--) {
            View view = layoutGroupTags.getChildAt(i);
            if (R.id.tv_tag_title != view.getId()) {
                layoutGroupTags.removeView(view);
            }
        }
        // i counts the tags added, and the loop breaks once it reaches 2, so at most two matching
        // tags are shown in tagOptions order.
        int i = 0;
        for (Option option : tagOptions) {
            // Both sides are wrapped in commas before searching. For example, tags "x,y" become
            // ",x,y,", and option "y" is found as ",y,".
            if (("," + tags + ",").indexOf("," + option.getOptionName() + ",") == -1) {// 没有
                continue;
            }
            TextView tv = new TextView(this);
            tv.setText(option.getOptionValue());
            tv.setBackgroundResource(R.drawable.shape_tv_tag);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 0, 0);
            tv.setLayoutParams(layoutParams);
            tv.setPadding(20, 20, 20, 20);
            tv.setTextColor(getResources().getColor(R.color.common_item_white));
            layoutGroupTags.addView(tv);
            i++;
            if (i > 1) {// 只显示两个
                break;
            }
        }
        // 增加标签按钮
        if (amICreator(group)) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.add);
            // LayoutParams sizes and margins are in pixels: a 100 by 100 px icon with a 30 px left
            // margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = 30;
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("options", tagOptions);
                    intent.putExtras(bundle);
                    intent.setClass(GroupInfoActivity.this, MultiSelectActivity.class);
                    startActivityForResult(intent, 0);
                }
            });

            layoutGroupTags.addView(iv);
        }

        // The name row gets its click listener only here, so it does nothing until group info has
        // loaded. It is wired for group type "3" or for the creator.
        if ("3".equals(group.getGroupType()) || amICreator(group)) {//群类型为3的群和群主可以修改群名称
            layoutGroupName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("group", currGroup);
                    intent.putExtras(bundle);
                    intent.setClass(GroupInfoActivity.this, UpdateGroupNameActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
        }

    }


    /**
     * REF_ID "2" is treated as official: the mount row is shown and the group type box cannot be
     * unchecked.
     */
    private boolean isCurrGroupOfficial() {
        return "2".equals(currGroup.REF_ID);
    }

    private boolean amICreator(Group group) {
        // Compares the current user id with the group's creator; group must already be set.
        return DE.getUserId().equals(group.getCreateUser());
    }

    /**
     * These instance codes share the handler switch with the static codes declared above.
     */
    private final int UPDATE_OK = 1000;// 群更新资料success
    private final int UPDATE_ERR = 1001;// 群更新资料error
    private final int QUERY_GROUP_INFO_OK = 1101;// 查询组信息成功
    private final int QUERY_GROUP_INFO_ERR = 1102;// 查询组信息失败
    private final int NOTIFY_OK = 1201;// 修改消息免打扰状态success
    private final int NOTIFY_ERR = 1202;// 修改消息免打扰状态error
    /**
     * Created during field initialisation on the thread constructing the activity, so its callback
     * runs on that thread's looper. Server callbacks post here instead of touching views
     * themselves.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_OK:// 群更新资料success
                    ToastManager.getInstance(getApplicationContext()).showToast("修改群信息成功");
                    finish();
                    break;
                case UPDATE_ERR:// 群更新资料error
                    ToastManager.getInstance(getApplicationContext()).showToast("修改群信息失败");
                    break;
                case DROP_GROUPNAME_OK:
                    // After a successful drop or exit, the local chat session is removed first,
                    // then the address book is refreshed. Navigation happens only when that
                    // refresh posts OK_AFTER_DROP or OK_AFTER_EXIT.
                    removeThisSeesion();
                    updataLoackContacts(OK_AFTER_DROP, msg);
                    break;
                case DROP_GROUPNAME_ERR:
                case EXIT_GROUPNAME_ERR:
                    closeProgress();
                    ToastManager.getInstance(GroupInfoActivity.this).showToast(msg.obj);
                    break;
                case EXIT_GROUPNAME_OK:
                    removeThisSeesion();
                    updataLoackContacts(OK_AFTER_EXIT, msg);
                    break;
                case OK_AFTER_EXIT:
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the
                    // front, clears the activities above it and delivers the intent to that
                    // instance instead of creating a new one.
                    Intent i = new Intent(GroupInfoActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                    break;
                case OK_AFTER_DROP:
                    Intent d = new Intent(GroupInfoActivity.this, MainActivity.class);
                    d.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    d.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(d);
                    finish();
                    break;
                case QUERY_GROUP_INFO_OK:
                    queryGroupInfoCallback((Map<String, Object>) msg.obj);
                    break;
                case QUERY_GROUP_INFO_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("查询群资料失败");
                    break;
                case NOTIFY_OK:
                    ToastManager.getInstance(getApplicationContext()).showToast("修改消息免打扰状态成功！");
                    break;
                case NOTIFY_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("修改消息免打扰状态失败！");
                    break;
                case GET_EWCOID_OK:

                    // iv_scan belongs to the dialog's content view, so it is looked up through the
                    // dialog rather than the activity.
                    ImageView ivScan = (ImageView) dialog.findViewById(R.id.iv_scan);
                    getImageFetcherInstance(GroupInfoActivity.this).loadImage(msg.obj.toString(), ivScan);

                    // The QR row becomes clickable only once a code has been loaded. The error
                    // case below does nothing, so after a failure the row stays inert.
                    layoutQrcode.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                        }
                    });

                    break;
                case GET_EWCOID_ERR:
                    break;
                case MODIFY_GROUP_TAGS_OK:
                    showToast((String) msg.obj);
                    // The tags are redrawn from the local selection sent to the server, not from
                    // the server's reply.
                    refreshTags(getTags());//刷新标签
                    break;
                case MODIFY_GROUP_TAGS_ERR:
                    showToast((String) msg.obj);
                    break;
            }
            return true;
        }
    });

    private void queryGroupInfoCallback(Map<String, Object> dataMap) {
        // The nested "group" map in the reply is converted to a Group through GsonUtil.fromMap.
        group = GsonUtil.fromMap((Map) dataMap.get("group"), Group.class);

        // Both sides are wrapped in commas: tags "x,y" become ",x,y,", which contains ",x," for
        // option "x". Matching options are selected, and unmatched ones keep their previous flag.
        for (Option option : tagOptions) {
            if (group.getGroupTags() != null && ("," + group.getGroupTags() + ",").indexOf("," + option.getOptionName() + ",") != -1) {// 有
                option.setSelected(true);
            }
        }
        refreshTags(group.getGroupTags());

        // Exactly one of the two buttons is made visible here: dissolve for the creator, exit for
        // everyone else.
        if (amICreator(group)) {//群主
            btnDrop.setVisibility(View.VISIBLE);// 解散
        } else {
            btnExit.setVisibility(View.VISIBLE);// 退出
        }
        // Official groups always show the mount row. If a parent name is set, it is shown and the
        // earlier picker listener is replaced with a toast, so the parent cannot be changed.
        if (isCurrGroupOfficial()) {//行政群，显示挂载信息
            layoutMount.setVisibility(View.VISIBLE);
            if (group.getParentName() != null && group.getParentName().length() > 0) {
                tvMount.setText(group.getParentName());// 挂载群
                tvMount.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastManager.getInstance(GroupInfoActivity.this).showToast("已挂载的上级群组不允许更换!");
                    }
                });
            }
        }
    }

    private void removeThisSeesion() {
        // The session id is "p2g_" plus the group ID, e.g. "p2g_42" for ID "42". After deletion, a
        // broadcast on DE's message action carries sessionId "-1".
        String sessionId = "p2g_" + currGroup.ID;
        try {
            MessageSessionDao.deleteMessageSession(sessionId);
            Intent i = new Intent(DE.getMessageBroadcastName());
            i.putExtra("sessionId", "-1");
            sendBroadcast(i);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void updataLoackContacts(final int what, final Message msg) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // The address book version is stored per user under the real user id plus
        // "AddressBookVersion"; a missing value is sent as "0".
        String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
        if (addressBookVersion == null) {
            addressBookVersion = "0";
        }
        paraMap.put("AddressBookVersion", addressBookVersion);
        ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean serverCallback(String code, Map<String, Object> data, boolean success, int count, String message, Map<String, Object> docData) {
                Message message2 = Message.obtain();
                if (success) {
                    try {
                        // The "txl" part of the reply is written into the local contacts. On
                        // success the caller's code is posted with the original message text. A
                        // thrown exception or a failed call posts UPDATA_CONTACTS_ERR with that
                        // same text.
                        DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true, null, null);
                        message2.what = what;
                        message2.obj = msg.obj;

                    } catch (Exception e) {
                        message2.what = UPDATA_CONTACTS_ERR;
                        message2.obj = msg.obj;
                    }
                } else {
                    message2.what = UPDATA_CONTACTS_ERR;
                    message2.obj = msg.obj;
                }
                handler.sendMessage(message2);
                return true;
            }
        }, false);
    }
}
