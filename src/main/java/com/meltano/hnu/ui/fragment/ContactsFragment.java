/*
 * Builds the contacts tab. In onEndTaskAddView it replaces the fragment's root children with a
 * freshly inflated layout. It then wires a search field and a header row of shortcuts (groups,
 * discussion groups and the phone dialer), and fills a pinned-header expandable list with one
 * category row per contact type. initView must run before getData, because getData writes counts
 * into the header and binds its adapter to the list that initView looks up. orgNameList is shared
 * state: getData rebuilds it, the adapter shows it, and the group click handler indexes it by
 * group position.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.contact.ContactSearchActivity;
import com.meltano.hnu.ui.activity.contact.ContactStudentActivity;
import com.meltano.hnu.ui.activity.contact.DiscussGroupActivity;
import com.meltano.hnu.ui.activity.contact.GroupChatActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.ContactExpandableAdapter;
import com.meltano.hnu.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.TextViewUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DBRecord;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页通讯录的组织结构，
 * 由两部分组成，一部分是 HeaderView 中的 “群组”、“讨论组”、“电话” 入口，
 * 另一部分是 ExpandListView 中 “我的老师”、“我的同学” 等分类的树形列表。
 */
public class ContactsFragment extends BaseContactFragment {

    private EditText seacherEdit;
    private TextView topTextView;
    private PinnedHeaderExpandableListView orgListView;
    private ContactExpandableAdapter contactOrgAdapter;
    private View headerView;
    private List<Contact> orgNameList;
    /**
     * Filled by onCreateTaskLoadData with message sessions whose sess_id lacks "PUB"; it is
     * cleared and rebuilt on every load.
     */
    private List<DBRecord> messageList = new ArrayList<DBRecord>();
    // 展开组序号，初始化为-1表示都不展开
    private int expandFlag = -1;

    /**
     * Clears messageList and refills it with every stored session whose sess_id does not contain
     * the substring "PUB". If the query throws, msgList stays null and the loop condition fails at
     * once, so messageList ends up empty rather than holding old entries. The return value is
     * always null.
     */
    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        messageList.clear();
        List<MessageSession> msgList = null;
        try {
            msgList = MessageSessionDao.getAllMessageSession();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (int i = 0; msgList != null && i < msgList.size(); i++) {
            MessageSession mSession = msgList.get(i);
            if (!mSession.sess_id.contains("PUB")) {
                messageList.add(mSession);
            }
        }
        return null;
    }

    /**
     * Only acts while the fragment has a root view: it swaps that root's children for a new
     * fragment_main_contact layout, then runs initView and getData in that order. If getView() is
     * null, nothing is inflated and both steps are skipped.
     */
    @Override
    protected Object onEndTaskAddView(Object result) {
        if(getView() != null){
            this.convertView = this.inflater.inflate(R.layout.fragment_main_contact, null);
            ((ViewGroup) getView()).removeAllViews();
            ((ViewGroup) getView()).addView(this.convertView);
            this.initView();
            this.getData();
        }
        return null;
    }

    /**
     * Looks up the views in convertView and attaches all listeners. The adapter built here is
     * replaced by the one getData creates, so the list's final data comes from getData.
     */
    private void initView() {
        this.topTextView = (TextView) this.convertView.findViewById(R.id.common_title_view);
        this.seacherEdit = (EditText)this.convertView.findViewById(R.id.comm_search_edit);
        this.seacherEdit.setOnClickListener(onClickListener);
        this.topTextView.setText("通讯录");
        this.orgListView = (PinnedHeaderExpandableListView) this.convertView.findViewById(R.id.org_list);
        // Passing null removes the default expand/collapse arrow from each group row.
        this.orgListView.setGroupIndicator(null);
        this.contactOrgAdapter = new ContactExpandableAdapter(getActivity(),this.orgNameList,getImageFetcherInstance(getActivity()),orgListView);
        this.headerView = inflater.inflate(R.layout.layout_contact_header,null);
        // Added before setAdapter; the false isSelectable flag keeps the header itself from being
        // chosen as a list item.
        this.orgListView.addHeaderView(headerView,null,false);
        this.headerView.findViewById(R.id.layout_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),GroupChatActivity.class);
                startActivity(intent);
            }
        });
        this.headerView.findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),DiscussGroupActivity.class);
                startActivity(intent);
            }
        });
        this.headerView.findViewById(R.id.layout_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // ACTION_CALL_BUTTON opens the system dialer UI without placing a call, so no
                // phone number is needed.
                intent.setAction("android.intent.action.CALL_BUTTON");
                startActivity(intent);
            }
        });
        // 绑定适配器
        this.orgListView.setAdapter(contactOrgAdapter);
        // Tapping a contact opens a one-to-one chat with sessionType "p2p" and messtype "2",
        // passing the contact's PK_ID as record_DB_ID and its ID as recordID. Returning true marks
        // the click as handled.
        this.orgListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                Contact cUser = (Contact) contactOrgAdapter.getChild(groupPosition, childPosition);
                Intent intentMess = new Intent();
                intentMess.putExtra("sessionType", "p2p");
                intentMess.putExtra("messtype", "2");
                intentMess.putExtra("record_DB_ID", cUser.PK_ID);
                intentMess.putExtra("recordID", cUser.ID);
                intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
                startActivity(intentMess);
                return true;
            }
        });
        // Only the "InstruStudent" category is intercepted: it opens ContactStudentActivity with
        // type "0" and the category's name as title, and returns true so the group does not
        // expand. Every other category returns false, and the list toggles it normally.
        // groupPosition indexes orgNameList directly, which lines up because getData builds that
        // list and the bound adapter together.
        this.orgListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                Contact org = orgNameList.get(groupPosition);
                boolean f = false;
                if("InstruStudent".equals(org.REF_ID)){
                    Intent intent = new Intent();
                    intent.putExtra("selectOrgID",org.REF_ID);
                    intent.putExtra("type","0");
                    intent.putExtra("title",org.NAME);
                    intent.setClass(getActivity(),ContactStudentActivity.class);
                    startActivity(intent);
                    f=true;
                }
                return f;
            }
        });
    }

    /**
     * Rebuilds orgNameList from scratch, with one synthetic Contact per non-empty contact type, in
     * the fixed order friend, classmate, workmate, roommate, teacher, instructor, taught student,
     * advised student. Empty types get no row, so group positions shift with the data. Each row
     * carries its type in REF_ID, its member count as a string in number, and the members
     * themselves in childContacts; a new adapter is then bound to the list.
     */
    public void getData(){

        this.orgNameList = new ArrayList<Contact>();
        this.orgNameList.clear();

        List<Contact> ClassmateContact = null;
        List<Contact> WorkmateContact  = null;
        List<Contact> TeacherContact = null;
        List<Contact> InstructorContact = null;
        List<Contact> ClassStudentContact = null;
        List<Contact> InstruStudentContact = null;
        List<Contact> FriendContact = null;
        List<Contact> RoommateContact = null;
        // One try covers every query: if any of them throws, the lists after it stay null and
        // isObjEmpty skips their categories.
        try {
            ContactDao.queryGroups();
            ContactDao.queryChats();
            ClassmateContact = ContactDao.queryContactsByType("Classmate");
            WorkmateContact  = ContactDao.queryContactsByType("Workmate");
            TeacherContact = ContactDao.queryContactsByType("Teacher");
            InstructorContact = ContactDao.queryContactsByType("Instructor");
            ClassStudentContact = ContactDao.queryContactsByType("ClassStudent");
            InstruStudentContact = ContactDao.queryContactsByType("InstruStudent");
            FriendContact = ContactDao.queryContactsByType("Friend");
            RoommateContact = ContactDao.queryContactsByType("Roommate");

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The count sits between '(' and ')'. The start offset is the prefix length including the
        // bracket (3 for 群组(, 4 for 讨论组(), and the end is the index of ')'. For 12 groups the text
        // is 群组(12), giving offsets 3 and 5, which span exactly the digits "12". Failures here are
        // caught separately, so the category list below is still built.
        try{
            String groupString = "群组("+ContactDao.queryGroupCounts("Group")+")";
            TextViewUtil.setColorfulText((TextView)headerView.findViewById(R.id.tv_group),groupString,Color.WHITE, 3,groupString.indexOf(")"));
            groupString = "讨论组("+ContactDao.queryGroupCounts("Chat")+")";
            TextViewUtil.setColorfulText((TextView)headerView.findViewById(R.id.tv_chat),groupString, Color.WHITE,4,groupString.indexOf(")"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Example: three friends give a row named 我的好友 with REF_ID "Friend", number "3" and those
        // three contacts as children. The blocks below repeat this pattern for each type.
        if (!StringUtil.isObjEmpty(FriendContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的好友";
            contact.REF_ID = "Friend";
            contact.number = String.valueOf(FriendContact.size());
            contact.childContacts.addAll(FriendContact);
            contact.imageRId = R.drawable.myfriend;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(ClassmateContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的同学";
            contact.REF_ID = "Classmate";
            contact.number = String.valueOf(ClassmateContact.size());
            contact.childContacts.addAll(ClassmateContact);
            contact.imageRId = R.drawable.myclassmate;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(WorkmateContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的同事";
            contact.REF_ID = "Workmate";
            contact.number = String.valueOf(WorkmateContact.size());
            contact.childContacts.addAll(WorkmateContact);
            contact.imageRId = R.drawable.myworkmate;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(RoommateContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的舍友";
            contact.REF_ID = "Roommate";
            contact.number = String.valueOf(RoommateContact.size());
            contact.childContacts.addAll(RoommateContact);
            contact.imageRId = R.drawable.myroommate;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(TeacherContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的老师";
            contact.REF_ID = "Teacher";
            contact.number = String.valueOf(TeacherContact.size());
            contact.childContacts.addAll(TeacherContact);
            contact.imageRId = R.drawable.myteacher;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(InstructorContact)) {
            Contact contact = new Contact();
            contact.NAME = "我的辅导员";
            contact.REF_ID = "Instructor";
            contact.number = String.valueOf(InstructorContact.size());
            contact.childContacts.addAll(InstructorContact);
            contact.imageRId = R.drawable.myinstructor;
            this.orgNameList.add(contact);
        }
        if (!StringUtil.isObjEmpty(ClassStudentContact)) {
            Contact contact = new Contact();
            contact.NAME = "我授科的学生";
            contact.REF_ID = "ClassStudent";
            contact.number = String.valueOf(ClassStudentContact.size());
            contact.childContacts.addAll(ClassStudentContact);
            contact.imageRId = R.drawable.mystudent;
            this.orgNameList.add(contact);
        }
        // REF_ID "InstruStudent" is the value the group click listener checks to open
        // ContactStudentActivity instead of expanding the row.
        if (!StringUtil.isObjEmpty(InstruStudentContact)) {
            Contact contact = new Contact();
            contact.NAME = "我辅导的学生";
            contact.REF_ID = "InstruStudent";
            contact.number = String.valueOf(InstruStudentContact.size());
            contact.childContacts.addAll(InstruStudentContact);
            contact.imageRId = R.drawable.mystudent;
            this.orgNameList.add(contact);
        }
        /**
         *  分类个数，和分类人数数据加载完毕
         */

        this.contactOrgAdapter = new ContactExpandableAdapter(getActivity(),this.orgNameList,getImageFetcherInstance(getActivity()),orgListView);
        // getData is public; if orgListView has not been looked up yet, the new adapter is built
        // but not bound.
        if(this.orgListView == null){
            Log.e("", " orgListview is null ,see line 363 in ContactsFragment. ");
        }else{ this.orgListView.setAdapter(this.contactOrgAdapter);
            this.contactOrgAdapter.notifyDataSetChanged();

       }
    }

    /**
     * Returns the list's size as a string, or "0" when isObjEmpty reports the list empty.
     */
    private String getNumber(List<Contact> list){
        return !StringUtil.isObjEmpty(list) ? String.valueOf(list.size()) : "0" ;
    }

    /**
     * 搜索监听
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // The search field acts as a button: a click on it opens ContactSearchActivity, and clicks
        // from any other view id do nothing.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comm_search_edit:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),ContactSearchActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * Always returns false; this fragment takes no action of its own on back.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Accordion click handling that, through its own clicks, keeps at most one group expanded,
     * tracked in expandFlag. Example: with nothing open, tapping 2 expands it and moves it to the
     * top (flag 2); tapping 2 again collapses it (flag -1); tapping 4 while 2 is open collapses 2
     * and expands 4 (flag 4). Returning true stops the list's own toggle from running as well.
     */
    class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            if (expandFlag == -1) {
                // 展开被选的group
                orgListView.expandGroup(groupPosition);
                // 设置被选中的group置于顶端
                orgListView.setSelectedGroup(groupPosition);
                expandFlag = groupPosition;
            } else if (expandFlag == groupPosition) {
                orgListView.collapseGroup(expandFlag);
                expandFlag = -1;
            } else {
                orgListView.collapseGroup(expandFlag);
                // 展开被选的group
                orgListView.expandGroup(groupPosition);
                // 设置被选中的group置于顶端
                orgListView.setSelectedGroup(groupPosition);
                expandFlag = groupPosition;
            }
            return true;
        }
    }
}
