/*
 * Lets the user pick contacts to add to a new discussion chat, to an existing group, or to a group
 * being created. initData builds the list model: a recent-contacts entry first, then each known
 * contact type found in the local database. initView binds that model to an expandable list with a
 * groups/chats header. The chosen members live in the shared list DE.getAddedMembers(), which the
 * bottom strip shows and the expandable adapter changes. The action button branches on
 * DE.getAddMemberType(); server results go through handler, which refreshes the local address book
 * before returning to MainActivity.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Dict;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.adapter.AddMemberContactExpandableAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.uitls.TextViewUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明：通讯录
 */
public class AddMemberContactActivity extends BaseMSCActivity {
    private EditText etCommSearch;
    private HorizontalListView lvBottomMembers;
    private TextView tvAddMember;
    private ExpandableListView orgListView;
    /**
     * The expandable adapter reports selection changes through its listener; bottomAdapter renders
     * the shared DE.getAddedMembers() list, so each change to that list must be followed by
     * notifyDataSetChanged and setBottomBtnText.
     */
    private AddMemberContactExpandableAdapter contactExpandableAdapter;
    private AddMemberBottomAdapter bottomAdapter;

    /**
     * Codes handled by handler. The first five report server results. OK_AFTER_CREATE_CHAT and
     * OK_AFTER_ADD_MEMBER are passed into updataLoackContacts and come back only once the
     * address-book refresh has succeeded.
     */
    private static final int ADD_MEBMER_OK = 1001;
    private static final int ADD_MEBMER_OK_ERR = 1002;
    private static final int UPDATA_CONTACTS_ERR = 1010;
    private static final int CREATE_GROUP_OK = 1011;
    private static final int CREATE_GROUP_ERR = 1012;
    private static final int OK_AFTER_CREATE_CHAT = 2006;
    private static final int OK_AFTER_ADD_MEMBER = 2007;

    private List<Contact> orgNameList;
    /**
     * Each Dict maps a type key, compared with a Contact's REF_ID, to a display label and an icon.
     * The order of this array has no effect on the list order.
     */
    private Dict[] contactTypeDicts = new Dict[] { new Dict("Friend", "我的好友", R.drawable.myfriend),
            new Dict("Classmate", "我的同学", R.drawable.myclassmate),
            new Dict("Workmate", "我的同事", R.drawable.myworkmate),
            new Dict("Roommate", "我的舍友", R.drawable.myroommate),
            new Dict("Instructor", "我的辅导员", R.drawable.myinstructor),
            new Dict("Teacher", "我的老师", R.drawable.myteacher),
            new Dict("ClassStudent", "我授课的学生", R.drawable.mystudent),
            new Dict("InstruStudent", "我辅导的学生", R.drawable.mystudent) };
    private List<Contact> contactTypes;
    /**
     * Set to true when a createGrp or addGrpMember request starts, so repeated taps send nothing.
     * Only the two server-error branches in handler clear it.
     */
    private boolean locked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if it is called
        // after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addmember_contact);
        // initData must run first, because initView passes orgNameList to the expandable adapter.
        initData();
        initView();
    }

    private void initData() {
        try {
            contactTypes = ContactDao.queryContactTypes();
        } catch (SQLException e) {
            e.printStackTrace();
            // An empty list makes the type loop below skip, so only the recent entry can appear.
            contactTypes = new ArrayList<Contact>();
        }
        orgNameList = new ArrayList<Contact>();
        // A synthetic group entry whose number field holds the child count as text; with 5 recent
        // users it is "5".
        Contact recent = new Contact();
        // If queryRecentUsers throws, orgNameList stays empty. If queryContactsByType throws
        // partway through the loop, the groups already added stay in the list.
        try {
            List<Contact> recents = ContactDao.queryRecentUsers();
            recent.number = String.valueOf(recents.size());
            recent.NAME = "最近联系人";
            recent.childContacts.addAll(recents);
            recent.imageRId = R.drawable.clk;
            orgNameList.add(recent);
            // A type from the database is listed only if its REF_ID matches one of the known
            // dictionary names, and in the order the database returns them; unknown types are
            // dropped. contactTypes is empty if the first query failed, so no type groups are added.
            for (Contact contact : contactTypes) {
                for (Dict dict : contactTypeDicts) {
                    if (contact.REF_ID.equals(dict.getDictName())){
                        contact.imageRId = dict.getHeadImgRes();
                        contact.NAME = dict.getDictValue();
                        contact.childContacts = ContactDao.queryContactsByType(dict.getDictName());
                        orgNameList.add(contact);
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Wires the title bar, the search field, the groups/chats header, the expandable contact list,
     * the bottom strip of selected members and the action button. It relies on orgNameList already
     * being filled.
     */
    public void initView() {

        // 标题
        TextView titleView = (TextView) findViewById(R.id.common_title_view);
        titleView.setText("添加群成员");

        // 顶部左方导航布局显示
        View topLeftLayout = findViewById(R.id.common_top_left_layout);
        topLeftLayout.setVisibility(View.VISIBLE);
        View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In createGroup mode the shared selection is kept when leaving. In every other
                // mode it is cleared, so the next visit starts empty.
                if (!"createGroup".equals(DE.getAddMemberType())) {
                    DE.getAddedMembers().clear();
                }
                AddMemberContactActivity.this.finish();
            }
        });

        etCommSearch = (EditText) findViewById(R.id.et_comm_search);
        lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
        // The adapter receives the shared selection list itself, so changes made to that list are
        // shown after notifyDataSetChanged.
        bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), DE.getAddedMembers());
        lvBottomMembers.setAdapter(bottomAdapter);
        lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a member in the strip removes that object from the shared selection,
                // then refreshes the strip and the button count.
                DE.getAddedMembers().remove(parent.getItemAtPosition(position));
                bottomAdapter.notifyDataSetChanged();
                setBottomBtnText();
            }

        });

        tvAddMember = (TextView) findViewById(R.id.tv_add_member);
        orgListView = (ExpandableListView) findViewById(R.id.org_list);
        View headerView = this.getLayoutInflater().inflate(R.layout.layout_add_member_contact_header, null);
        // The header is added as not selectable. Its group and chat rows handle taps through their
        // own listeners, set below.
        orgListView.addHeaderView(headerView, null, false);
        headerView.findViewById(R.id.tv_split).setVisibility(View.VISIBLE);
        try {
            // The counts are read from the local database while the view is being built. On any
            // exception the header keeps its layout's default texts.
            String groupString = "我的群组(" + ContactDao.queryGroupCounts("Group") + ")";
            ((TextView) headerView.findViewById(R.id.tv_group)).setText(groupString);
            groupString = "我的讨论组(" + ContactDao.queryGroupCounts("Chat") + ")";
            ((TextView) headerView.findViewById(R.id.tv_chat)).setText(groupString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        headerView.findViewById(R.id.layout_group).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("groupType", "Group");
                intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                startActivity(intent);
            }
        });
        headerView.findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("groupType", "Chat");
                intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                startActivity(intent);
            }
        });
        // Called when a member is toggled inside the expandable list. It refreshes the bottom
        // strip and the count so both match the shared selection.
        contactExpandableAdapter = new AddMemberContactExpandableAdapter(this, orgNameList, getImageFetcherInstance(this),
                orgListView, new AddMemberContactExpandableAdapter.OnMemberChangedListener() {
                    public void onChanged() {
                        bottomAdapter.notifyDataSetChanged();
                        setBottomBtnText();
                    }
                });
        orgListView.setAdapter(contactExpandableAdapter);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries marked as split do nothing. The names "groups" and "chats" open the
                // groups screen with the matching groupType. Any other name opens the member list
                // for that contact type, passing its key and label.
                Dict dict = (Dict) parent.getItemAtPosition(position);
                if (!dict.isSplit()) {
                    if ("groups".equals(dict.getDictName())) {
                        Intent intent = new Intent();
                        intent.putExtra("groupType", "Group");
                        intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                        startActivity(intent);
                    }
                    else if ("chats".equals(dict.getDictName())) {
                        Intent intent = new Intent();
                        intent.putExtra("groupType", "Chat");
                        intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("contactType", dict.getDictName());
                        intent.putExtra("contactTypeName", dict.getDictValue());
                        intent.setClass(getApplicationContext(), AddMemberContactMemberActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        tvAddMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // createGroup returns to the existing CreateGroupActivity using CLEAR_TOP and
                // SINGLE_TOP, with no minimum-count check. createChat and addMember need at least
                // one selected member. Any other mode does nothing.
                if ("createGroup".equals(DE.getAddMemberType())) {
                    Intent intent = new Intent(AddMemberContactActivity.this, CreateGroupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                else if ("createChat".equals(DE.getAddMemberType())) {
                    if (DE.getAddedMembers().size() == 0) {
                        showToast("请至少选择1个成员！");
                    }
                    else {
                        createGrpAsync();
                    }
                }
                else if ("addMember".equals(DE.getAddMemberType())) {
                    if (DE.getAddedMembers().size() == 0) {
                        showToast("请至少选择1个成员！");
                    }
                    else {
                        addGrpMemberAsync();
                    }
                }
            }
        });
        etCommSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddMemberContactActivity.this, AddMemberSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends createGrp with the current user plus the selected IDs. The callback only posts a
     * CREATE_GROUP_OK or CREATE_GROUP_ERR Message, and handler does the UI work. handler does not
     * read the response map placed in msg.obj.
     */
    private void createGrpAsync() {
        if (!locked) {
            locked = true;
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("groupType", "3");
            data.put("userIds", getUserIds());
            showProgress();
            ServerEngine.serverCall("createGrp", data, new ServerCallback() {

                @Override
                public boolean serverCallback(String op_name, Map<String, Object> data, boolean success, int error_code, String error_desc, Map<String, Object> request_params) {
                    Message msg = Message.obtain();
                    msg.what = success ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
                    msg.obj = data;
                    handler.sendMessage(msg);
                    return true;
                }
            });
        }
    }

    /**
     * Same flow as createGrpAsync, but it targets the group given by DE.getAddMemberGroupId() and
     * reports ADD_MEBMER_OK or ADD_MEBMER_OK_ERR.
     */
    private void addGrpMemberAsync() {
        if (!locked) {
            locked = true;
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("groupId", DE.getAddMemberGroupId());
            data.put("userIds", getUserIds());
            showProgress();
            ServerEngine.serverCall("addGrpMember", data, new ServerCallback() {

                @Override
                public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc, Map<String, Object> request_params) {
                    Message msg = Message.obtain();
                    msg.what = success ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
                    msg.obj = data;
                    handler.sendMessage(msg);
                    return true;
                }
            });
        }
    }

    /**
     * Builds a comma-separated ID list with the current user first. The user's ID is always
     * appended with a comma, so there is always a trailing comma to drop. For user 7 with 12 and
     * 15 selected, the buffer is "7,12,15," and the result is "7,12,15".
     */
    private String getUserIds() {
        StringBuffer sb = new StringBuffer();
        sb.append(DE.getUserId()).append(",");
        for (Contact contact : DE.getAddedMembers()) {
            sb.append(contact.ID).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Re-reads the shared selection on every resume, so the strip and button count show its
     * current contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bottomAdapter.notifyDataSetChanged();
        setBottomBtnText();
    }

    /**
     * Created in a field initializer while the activity is constructed, so it is bound to the main
     * looper. Server callbacks reach the UI only through the messages they send here.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            // Success does not leave the screen yet. It first refreshes the local address book,
            // and navigation happens when OK_AFTER_ADD_MEMBER arrives. If the refresh fails,
            // UPDATA_CONTACTS_ERR shows a toast and the screen stays open.
            case ADD_MEBMER_OK:
                updataLoackContacts(OK_AFTER_ADD_MEMBER);
                showToast("添加群成员成功！");
                break;
            case ADD_MEBMER_OK_ERR:
                ToastManager.getInstance(getApplicationContext()).showToast("添加群成员失败。");
                locked = false; // 解锁
                break;
            case UPDATA_CONTACTS_ERR:
                showToast("通讯录更新失败！");
                break;
            case CREATE_GROUP_OK:
                updataLoackContacts(OK_AFTER_CREATE_CHAT);
                showToast("创建讨论组成功！");
                break;
            case CREATE_GROUP_ERR:
                ToastManager.getInstance(getApplicationContext()).showToast("创建讨论组失败。");
                locked = false; // 解锁
                break;
            // Brings MainActivity to the front, clearing the activities above it, then finishes
            // this screen.
            case OK_AFTER_CREATE_CHAT:
                Intent intente = new Intent(AddMemberContactActivity.this, MainActivity.class);
                intente.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intente.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intente);
                finish();
                break;
            case OK_AFTER_ADD_MEMBER:
                Intent intentd = new Intent(AddMemberContactActivity.this, MainActivity.class);
                intentd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentd);
                finish();
                break;
            default:
                break;
            }
            return true;
        }
    });

    /**
     * Calls refreshAdBook with the address-book version stored under the real user ID plus
     * "AddressBookVersion", or "0" if none is stored. On success the "txl" map is written to the
     * local database and what is posted. A failed call, or any exception while writing, posts
     * UPDATA_CONTACTS_ERR instead.
     */
    private void updataLoackContacts(final int what) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
        if (addressBookVersion == null) {
            addressBookVersion = "0";
        }
        paraMap.put("AddressBookVersion", addressBookVersion);
        ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int error_code, String error_desc, Map<String, Object> request_params) {
                Message message = Message.obtain();
                if (success) {
                    try {
                        DE.getDataEngine().updateLocalDBContacts((Map) data.get("txl"), true, null, null);
                        message.what = what;
                    }
                    catch (Exception e) {
                        message.what = UPDATA_CONTACTS_ERR;
                    }
                }
                else {
                    message.what = UPDATA_CONTACTS_ERR;
                }
                handler.sendMessage(message);
                return true;
            }

        }, false);
    }

    /**
     * Uses the same rule as the title-bar back button: the selection is cleared unless the mode is
     * createGroup.
     */
    @Override
    public void onBackPressed() {
        if (!"createGroup".equals(DE.getAddMemberType())) {
            DE.getAddedMembers().clear();
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Shows the selection count on the action button. It passes 3 and the index of the closing
     * parenthesis to setColorfulText. With 2 members the text is 开始(2), so those two values are 3
     * and 4, around the digit.
     */
    public void setBottomBtnText() {
        String text = "开始(" + DE.getAddedMembers().size() + ")";
        TextViewUtil.setColorfulText(tvAddMember, text, 0xffffff00, 3, text.lastIndexOf(")"));
    }
}
