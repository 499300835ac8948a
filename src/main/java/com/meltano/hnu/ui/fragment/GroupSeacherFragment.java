/*
 * Searches groups on the server with the searchGrp call, ten per page, and shows the results in a
 * list that grows as the user pulls up on the footer. The server callback appends rows to
 * dataList, the list shared with the adapter, and sends a message to groupHandler, which ends the
 * footer refresh and updates the views. onCreateTaskLoadData first loads the locally stored groups
 * that judge compares against. onEndTaskAddView then runs initData before initView, because
 * initView fires the first request, which reads type. A tapped row opens GroupInfoActivity for
 * groups already stored locally and StrangeGroupInfoActiviy for the rest.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.contact.GroupInfoActivity;
import com.meltano.hnu.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.hnu.ui.adapter.OrgTreeAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  班级群查询或者组织群查询
 */
public class GroupSeacherFragment extends BaseMSCFragment {

    private ListView listView;
    // 下拉刷新
    private PullToRefreshView mPullToRefresLayout;
    private String type = "";
    private String dbrecordDBPKID = null;
    private String groupName = "";
    /**
     * Current page, starting at 1; each footer pull increments it before the request, and a failed
     * request steps it back.
     */
    private int page = 1;
    private int pageSize = 10;
    private int lastItem;
    /**
     * Server rows whose groupId and groupName keys are read on click; the adapter is built on this
     * same list.
     */
    private List<Map<String,String>> dataList = new ArrayList<Map<String, String>>();
    private OrgTreeAdapter adapter;
    private List<Contact> groupDatalist;
    private final int GET_GROUP_OK=1000;
    private final int GET_GROUP_ERR=1001;
    private final int GET_GROUP_NULL=1002;
    private Handler groupHandler;

    /**
     * Loads the locally stored groups so judge can tell known groups from the others; on
     * SQLException groupDatalist stays null.
     */
    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        try {
            groupDatalist = ContactDao.queryGroups();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected Object onEndTaskAddView(Object result) {
        this.initData();
        this.initView();
        return null;
    }

    private void initView(){
        // Replaces the root's children with the new layout, so getView() must be non-null at this
        // point.
        this.convertView = inflater.inflate(R.layout.fragment_common_group, null);
        ((ViewGroup)getView()).removeAllViews();
        ((ViewGroup)getView()).addView(this.convertView);
        this.listView = (ListView) this.convertView.findViewById(R.id.group_listView);
        View footerView = inflater.inflate(R.layout.layout_footer_more, null);
        this.mPullToRefresLayout = (PullToRefreshView)convertView.findViewById(R.id.group_pull_push_layout);
        this.adapter  = new OrgTreeAdapter(getActivity(),getImageFetcherInstance(getActivity()),dataList);
        listView.setAdapter(this.adapter);
        mPullToRefresLayout.setEnablePullTorefresh(false);
        // Pull-down refresh is off and load-more is on: each footer pull requests the next page.
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(true);
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                page++;
                getDataGroup();
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Map<String, String> map = (Map<String, String>) adapter.getItem(position);
                if(!judge(map.get("groupId"))){
                    Intent intent = new Intent();
                    intent.putExtra("groupId",map.get("groupId"));
                    intent.putExtra("groupName",map.get("groupName"));
                    intent.setClass(getActivity(), StrangeGroupInfoActiviy.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("groupId",map.get("groupId"));
                    intent.setClass(getActivity(), GroupInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        this.getDataGroup();
    }

    /**
     * Returns true only when groupId is non-empty per StringUtil.isEmpty and equals the ID of some
     * group in groupDatalist. An empty id or no match gives false.
     */
    private Boolean judge(String groupId){
        if(!StringUtil.isEmpty(groupId)){
            for (Contact contact : groupDatalist) {
                if(groupId.equals(contact.ID)){
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }

    public GroupSeacherFragment() {
        // Handler(Callback) with no Looper binds to the looper of the thread that constructs the
        // fragment, and all three results are handled there. GET_GROUP_ERR steps page back so the
        // next pull retries the same page: if page 2 fails, page returns to 1 and the next pull
        // asks for 2 again. GET_GROUP_NULL keeps the increment and only shows a no-more-results
        // toast.
        groupHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    case GET_GROUP_OK:
                        mPullToRefresLayout.onFooterRefreshComplete();
                        adapter.notifyDataSetChanged();
                        break;
                    case GET_GROUP_NULL:
                        mPullToRefresLayout.onFooterRefreshComplete();
                        ToastManager.getInstance(getActivity()).showToast("已没有更多信息");
                        break;
                    case GET_GROUP_ERR:
                        page--;
                        mPullToRefresLayout.onFooterRefreshComplete();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Needs an arguments bundle: type "1" maps to groupType "2", and any other value, including a
     * missing one, maps to "1".
     */
    private void initData(){
        String getType = this.getArguments().getString("type");
        if("1".equals(getType)){
            this.type = "2";
        }else{
            this.type = "1";
        }
    }

    /**
     * Sends groupType, groupName, pageNo and pageSize as strings. A successful reply with a
     * non-empty grps list is appended to dataList before GET_GROUP_OK is sent. A success with no
     * rows sends GET_GROUP_NULL, and a failure sends GET_GROUP_ERR without touching the data.
     */
    private void getDataGroup(){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupType",type);
        map.put("groupName",groupName);
        map.put("pageNo",String.valueOf(page));
        map.put("pageSize",String.valueOf(pageSize));
        ServerEngine.serverCall("searchGrp", map, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> resultMap, boolean success, int error_code, String errorMsg, Map<String, Object> requestParams) {
                Message message = new Message();
                if(success){
                    List<Map<String,String>> moreList = (List<Map<String,String>>) resultMap.get("grps");
                    if(!StringUtil.isObjEmpty(moreList)){
                        dataList.addAll(moreList);
                        message.what = GET_GROUP_OK;
                    }else {
                        message.what = GET_GROUP_NULL;
                    }
                }else{
                    message.what =GET_GROUP_ERR;
                }
                groupHandler.sendMessage(message);
                return true;
            }
        });
    }


    /**
     * Always returns false.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
