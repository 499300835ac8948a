/*
 * Contact picker that either creates a new group or adds members to an existing one. Which of the
 * two depends on whether the fragment arguments carry a "groupid". onCreateTaskLoadData fills
 * orgContactList from the local contact store for the user's organisation, and onEndTaskAddView
 * builds the list, the search box and the letter index over it. Tapping into an organisation
 * (responseItemClicked) or typing a search replaces the list and rebuilds the index overlay. On
 * confirm, the selection count is checked and createGrp or addGrpMember is sent. Every server
 * result and keystroke goes to mHandler; after a success it asks the server for refreshAdBook,
 * writes the contacts into the local store and finishes the activity.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.adapter.ContactsAdapter;
import com.meltano.hnu.ui.fragment.BaseContactFragment;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.SideBar;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperateContactsFragment extends BaseContactFragment {

    /**
     * The list the adapter shows; it is refilled on load and navigation and replaced by a new list
     * on search.
     */
    private List<Contact> orgContactList;

    /**
     * Message codes for mHandler; the three ERR codes share one toast branch, and the two success
     * codes share the address-book refresh branch.
     */
    private static final int WHAT_CREATOR_GROUP_ERR = 1;
    private static final int WHAT_CREATOR_GROUP_OK = 2;

    private static final int WHAT_SEARCHER_ACTION = 3;
    private static final int WHAT_REFRESH_CONTACT_DB_OK = 4;
    private static final int WHAT_REFRESH_CONTACT_DB_ERR = 5;

    private static final int WHAT_ADD_GROUP_OK = 6;
    private static final int WHAT_ADD_GROUP_ERR = 7;


    /**
     * The organisation whose children are listed and within which searches run; it starts as the
     * user's organisation and changes on item click.
     */
    private Contact currentSelectOrg = null;
    protected ContactsAdapter contractAdapter;
    private ListView listview;
    private EditText editableInfoBar;
    private TextView topTextView;
    private Button topOrgBtnC;
    private Button topOrgBtnT;

    //索引
    protected SideBar indexBar;
    // 弹出层，显示当前字母
    private TextView mDialogText;
    // 定义一个WindowManager变量，用于显示弹出的字母提示
    private WindowManager mWindowManager;

    /**
     * @description 当从其他界面转入该界面的时候传递过来的机构
     */
    private Contact passedOrg = null;
    /**
     * The child count ContactDao reports for passedOrg; it is added to the selection size in the
     * 99 limit check on confirm.
     */
    private int passedOrgChildCount = 0;

    @Override
    protected Object onCreateTaskLoadData(Object... arg0) {
        // Stays null if the query throws.
        List<Contact> listInDB = null;
        try {
            listInDB = ContactDao.getLeftNodeContact(DE.getOrgId());
            currentSelectOrg = ContactDao.getContactById(DE.getOrgId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The existing list instance is reused if there is one, so a reload refills it instead of
        // creating a new list.
        if (orgContactList == null) {
            orgContactList = new ArrayList<Contact>();
        } else {
            orgContactList.clear();
        }
        for (Contact con : listInDB) {
            orgContactList.add(con);
        }
        // The result is unused; the loaded data is passed on through orgContactList.
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object arg0) {
        // Views are only built when the fragment has a root view; the inflated layout then
        // replaces every child of that root.
        if (getView() != null) {
            Bundle bundle = getArguments();

            // Arguments present means add-member mode, with passedOrg loaded from "groupid".
            // Without them passedOrg stays null, which selects create mode for the title, the
            // confirm branch and the success toast.
            if (bundle != null) {
                String pasGroupId = bundle.getString("groupid");
                try {
                    passedOrg = ContactDao.getContactById(pasGroupId);
                    passedOrgChildCount = ContactDao.queryChildCount(
                            passedOrg.ID);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            convertView = inflater.inflate(R.layout.fragment_main_contact, null);
            ((ViewGroup) getView()).removeAllViews();
            ((ViewGroup) getView()).addView(convertView);

            topTextView = (TextView) convertView
                    .findViewById(R.id.common_title_view);
            topTextView.setText((bundle == null ? "创建群组" : "添加群成员"));

            // 1:设置文本输入监听.
            editableInfoBar = (EditText) convertView
                    .findViewById(R.id.comm_search_edit);
            editableInfoBar.addTextChangedListener(textWatcher);
            listview = (ListView) convertView.findViewById(R.id.listview_contacts_slideMenu_above);
            listview.setVisibility(View.VISIBLE);
            contractAdapter = new ContactsAdapter(getActivity(), getImageFetcherInstance(getActivity()));
            contractAdapter.setType(1);
            contractAdapter.setDataList(orgContactList);
            listview.setAdapter(contractAdapter);
            initIndexBar();
        }

        return null;
    }

    protected void initIndexBar() {

        // 2:设置索引
        mWindowManager = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        indexBar = (SideBar) convertView.findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);

        // The sidebar takes its letters from the adapter's current data, so this call must follow
        // each setDataList; every data change calls initIndexBar again.
        indexBar.setListView(listview, contractAdapter.getIncludeAlaphSet());

        if (mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
        mDialogText = (TextView) LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // The overlay window is neither focusable nor touchable, so the letter popup never takes
        // input from the list beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // The previous overlay view is removed before a new one is added, as this method runs
        // again after each navigation and search.
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }

    /**
     * A null contact keeps the current organisation and simply re-lists its children; otherwise
     * the tapped contact becomes the organisation shown and searched.
     */
    public void responseItemClicked(Contact contact) {
        if (contact != null) {
            currentSelectOrg = contact;
        }
        topTextView.setText(currentSelectOrg.NAME);

        if (orgContactList == null) {
            orgContactList = new ArrayList<Contact>();
        }
        orgContactList.clear();
        List<Contact> nodes = null;
        try {
            nodes = ContactDao.getLeftNodeContact(currentSelectOrg.ID);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        // An organisation with no children hides the list and shows the no-user hint instead.
        if (nodes.size() > 0) {
            listview.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.hint_no_user_textview).setVisibility(
                    View.GONE);
            for (Contact con : nodes) {
                orgContactList.add(con);
            }
        } else {
            listview.setVisibility(View.GONE);
            convertView.findViewById(R.id.hint_no_user_textview).setVisibility(
                    View.VISIBLE);
        }

        contractAdapter.setDataList(orgContactList);
        contractAdapter.notifyDataSetChanged();

        initIndexBar();
    }

    /**
     * 1.添加群成员
     */
    private void addGroupMember() {
        // The chosen ids go into a set, so duplicates are dropped, then they are joined, each
        // followed by a comma: ids A and B give "A,B," in set iteration order.
        HashSet<Contact> choosedContact = contractAdapter
                .getChoosedContact();

        HashSet<String> choosedId = new HashSet<String>();
        Iterator<Contact> its = choosedContact.iterator();
        Contact cc = null;
        while (its.hasNext()) {
            cc = (Contact) its.next();
            choosedId.add(cc.ID);
        }
        StringBuffer sb = new StringBuffer();
        Iterator<String> iterator = choosedId.iterator();
        String id;
        while (iterator.hasNext()) {
            id = (String) iterator.next();
            sb.append(id);
            sb.append(",");
        }

        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("groupId", passedOrg.ID);
        paraMap.put("userIds", sb);
        this.showProgress();
        ServerEngine.serverCall("addGrpMember", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name,
                                          Map<String, Object> data, boolean result, int errorCode,
                                          String obj, Map<String, Object> requestInfo) {
                // The progress dialog is closed here whatever the result, before the message is
                // handled.
                OperateContactsFragment.this.closeProgress();

                Message msg = Message.obtain();
                msg.what = result ? WHAT_ADD_GROUP_OK : WHAT_ADD_GROUP_ERR;
                // The server's text goes with the message and becomes the toast text in the error
                // branch.
                msg.obj = obj;
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    private void searcherContactByName(String pram) throws SQLException {
        // A blank query passes "" to searcherNodeContact; otherwise the typed text is passed.
        // Either way the search covers only currentSelectOrg, and the returned list replaces
        // orgContactList.
        if (StringUtil.isBlank(pram)) {
            if (orgContactList != null) {
                orgContactList.clear();
            }
            orgContactList = ContactDao.searcherNodeContact(currentSelectOrg.ID,
                    "");
        } else {
            if (orgContactList != null) {
                orgContactList.clear();
            }
            orgContactList = ContactDao.searcherNodeContact(currentSelectOrg.ID,
                    pram);
        }
        contractAdapter.setDataList(orgContactList);
        contractAdapter.notifyDataSetChanged();
        initIndexBar();
    }


    /**
     * 2.创建群组
     */
    private void createGruoup() {
        HashSet<Contact> choosedContact = contractAdapter
                .getChoosedContact();
        // Between 2 and 99 picked contacts are accepted; with the user's own id added, 99 picks
        // send 100 ids.
        if (choosedContact.size() < 2) {
            ToastManager.getInstance(getActivity()).showToast("群组人员数必须在两人以上！");
            return;
        }

        if (choosedContact.size() > 99) {
            ToastManager.getInstance(getActivity()).showToast("群组人员数不能超过100人！");
            return;
        }
        HashSet<String> choosedId = new HashSet<String>();
        Iterator<Contact> its = choosedContact.iterator();
        Contact cc = null;
        while (its.hasNext()) {
            cc = (Contact) its.next();
            choosedId.add(cc.ID);
        }
        // The same dedupe and join as addGroupMember: picks A and B give "A,B,".
        StringBuffer sb = new StringBuffer();
        Iterator<String> iterator = choosedId.iterator();
        String id;
        while (iterator.hasNext()) {
            id = (String) iterator.next();
            sb.append(id);
            sb.append(",");
        }
        //添加自己
        sb.append(DE.getUserId());

        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("userIds", sb.toString());
        this.showProgress();
        ServerEngine.serverCall("createGrp", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name,
                                          Map<String, Object> data, boolean result, int errorCode,
                                          String obj, Map<String, Object> requestInfo) {
                Message msg = Message.obtain();
                msg.what = result ? WHAT_CREATOR_GROUP_OK : WHAT_CREATOR_GROUP_ERR;
                // A fixed message is sent instead of the server's text.
                msg.obj = result ? "创建成功！" : "创建失败！";
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each keystroke posts one search message, so the database query runs in mHandler and
            // not inside the watcher.
            Message msg = new Message();
            msg.what = WHAT_SEARCHER_ACTION;
            msg.obj = s.toString();
            mHandler.sendMessage(msg);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // The letter overlay was added straight to the WindowManager, so it is removed here, or it
        // would outlive the fragment's views.
        if (mDialogText != null) {
            mWindowManager.removeView(mDialogText);
            mDialogText = null;
        }
        super.onDestroyView();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CREATOR_GROUP_ERR:
                case WHAT_REFRESH_CONTACT_DB_ERR:
                case WHAT_ADD_GROUP_ERR:
                    // Closes the progress dialog for every error code and shows msg.obj as the
                    // toast text.
                    OperateContactsFragment.this.closeProgress();
                    ToastManager.getInstance(getActivity()).showToast(
                            StringUtil.Object2String(msg.obj));
                    break;


                case WHAT_CREATOR_GROUP_OK:
                case WHAT_ADD_GROUP_OK:
                    // A successful create or add is not final yet: the local contacts are
                    // refreshed first, and the screen only closes when that succeeds.
                    Map<String, Object> paraMap = new HashMap<String, Object>();
                    // The stored address-book version is kept under the user's real id plus
                    // "AddressBookVersion"; "0" is sent when none is stored.
                    String addressBookVersion = DE.getGlobalVar(DE.getUserRealId()
                            + "AddressBookVersion");
                    if (addressBookVersion == null) {
                        addressBookVersion = "0";
                    }
                    paraMap.put("AddressBookVersion", addressBookVersion);
                    ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
                        @Override
                        public boolean serverCallback(String name,
                                                      Map<String, Object> data, boolean result,
                                                      int errorCode, String obj,
                                                      Map<String, Object> requestInfo) {
                            Message msg = Message.obtain();
                            try {
                                // The "txl" map is written to the local store before the result
                                // flag is checked, and any exception during that write is reported
                                // as WHAT_REFRESH_CONTACT_DB_ERR.
                                DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true,
                                        null, null);
                                msg.what = result ? WHAT_REFRESH_CONTACT_DB_OK
                                        : WHAT_REFRESH_CONTACT_DB_ERR;
                            } catch (Exception e) {
                                msg.what = WHAT_REFRESH_CONTACT_DB_ERR;
                            }
                            mHandler.sendMessage(msg);
                            return true;
                        }
                    },false);
                    break;

                case WHAT_REFRESH_CONTACT_DB_OK:
                    // Reached only after the local store is updated, so the host activity finishes
                    // with the new group or members already saved locally.
                    OperateContactsFragment.this.closeProgress();
                    ToastManager.getInstance(getActivity()).showToast(
                            passedOrg == null ? "创建群组成功！" : "添加群成员成功！");
                    getActivity().finish();
                    break;

                case WHAT_SEARCHER_ACTION:
                    try {
                        // msg.obj holds the search text posted by textWatcher.
                        searcherContactByName(msg.obj.toString());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private OnClickAvoidForceListener onClickListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    break;
                case R.id.tv_common_right_function_btn:
                    // A null passedOrg means create mode; otherwise the selection is added to the
                    // passed group.
                    if (passedOrg == null) {
                        createGruoup();
                    } else {
                        HashSet<Contact> choosedContact = contractAdapter
                                .getChoosedContact();
                        // Confirming with nothing picked in add mode shows a toast and closes the
                        // screen without a request.
                        if (choosedContact.size() == 0) {
                            ToastManager.getInstance(getActivity()).showToast(
                                    "未选择任何人,操作取消");
                            getActivity().finish();
                        } else if ((choosedContact.size() + passedOrgChildCount) > 99) {
                            ToastManager.getInstance(getActivity()).showToast(
                                    "群组人员数不能超过100人！");
                        } else {
                            addGroupMember();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
