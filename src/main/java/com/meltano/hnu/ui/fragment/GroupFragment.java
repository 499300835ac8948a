/*
 * Shows the user's locally stored groups as one flat list under two heading rows, managed groups
 * and joined groups, and opens a group chat when a row is tapped. The work happens in
 * onEndTaskAddView. It inflates fragment_common_group into the fragment's root, then initView
 * binds an adapter to groupNameList, and getData refills that same list from
 * ContactDao.queryGroups().
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.CategoryOrgAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组相关的 fragment
 */
public class GroupFragment extends BaseMSCFragment{

    private View convertView;
    /**
     * groupNameList is the list handed to the adapter; getData clears and refills it in place.
     */
    private List<Contact> dataList = null,groupNameList = new ArrayList<Contact>();

    private PullToRefreshView mPullToRefresLayout;
    private ListView groupList;
    private CategoryOrgAdapter orgAdapter;

    /**
     *  异步加载 任务数据
     * @param params
     * @return
     */
    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        // Does no loading; all querying happens in getData.
        return null;
    }

    /**
     * 异步加载完毕后的致使操作。
     * @param result
     * @return
     */
    @Override
    protected Object onEndTaskAddView(Object result) {
        this.convertView = inflater.inflate(R.layout.fragment_common_group, null);
        ((ViewGroup)getView()).removeAllViews();
        ((ViewGroup)getView()).addView(this.convertView);
        initView();
        getData();
        return null;
    }

    private void initView(){
        this.groupList = (ListView) this.convertView.findViewById(R.id.group_listView);
        this.mPullToRefresLayout = (PullToRefreshView)convertView.findViewById(R.id.group_pull_push_layout);
        // Both pull-to-refresh and load-more are switched off, so the list changes only when
        // getData runs.
        this.mPullToRefresLayout.setEnablePullTorefresh(false);
        this.mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
        this.orgAdapter = new CategoryOrgAdapter(getActivity(),BitmapUtils.getInstance(getActivity()));
        this.orgAdapter.setDataList(groupNameList);
        this.groupList.setAdapter(orgAdapter);
        this.groupList.setOnItemClickListener(onItemClickAvoidForceListener);
    }


    /**
     * 列表点击事件，进入群消息界面。
     */
    private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
        // Opens a group chat with sessionType "p2g" and messtype "1", passing the row's PK_ID and
        // ID. Positions come from the adapter's list, so they count the heading rows too.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Contact selectContrat = (Contact) orgAdapter.getItem(position);
            Intent intentMess = new Intent();
            intentMess.putExtra("record_DB_ID", selectContrat.PK_ID);
            intentMess.putExtra("recordID", selectContrat.ID);
            intentMess.putExtra("messtype", "1");
            intentMess.putExtra("sessionType", "p2g");
            intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
            startActivity(intentMess);
        }
    };

    /**
     * If queryGroups throws, dataList keeps the empty list made above and no rows are added.
     * Groups with HAS_CHILD "1" go under 我管理的群 and all others under 我加入的群. Each section appears
     * only when non-empty and is headed by an isSplit Contact. Example: A with HAS_CHILD "1", and
     * B and C without it, give [我管理的群, A, 我加入的群, B, C].
     */
    public void getData(){
        dataList = new ArrayList<Contact>();
        dataList.clear();
        groupNameList.clear();
        try {
            dataList = ContactDao.queryGroups();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<Contact> ManagerList = new ArrayList<Contact>();
        List<Contact> JoinList = new ArrayList<Contact>();
        Contact Manager = new Contact();
        Manager.NAME = "我管理的群";
        Manager.isSplit=true;
        Contact Join = new Contact();
        Join.NAME = "我加入的群";
        Join.isSplit=true;
        for (Contact contact : dataList) {
            if("1".equals(contact.HAS_CHILD)){
                ManagerList.add(contact);
            }else{
                JoinList.add(contact);
            }
        }
        if(!StringUtil.isObjEmpty(ManagerList)){
            this.groupNameList.add(Manager);
            this.groupNameList.addAll(ManagerList);
        }
        if(!StringUtil.isObjEmpty(JoinList)){
            this.groupNameList.add(Join);
            this.groupNameList.addAll(JoinList);
        }
        orgAdapter.setDataList(this.groupNameList);
        orgAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
