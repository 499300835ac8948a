/*
 * Lets the user pick one group from a server-side list of groups of type "2" and hands the choice
 * back to the caller. initData reads an optional preselected group, then initView wires the back
 * button and footer load-more and asks for the first page. queryMoreGroups sends each page
 * request, and its callback posts the outcome to handler, which parses the page, appends it to
 * groups and rebuilds the list. pageNo and groups carry state from page to page. Tapping a row
 * returns that group with RESULT_OK under the extra "toMountGroup".
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Group;
import com.meltano.hnu.resp.SearchGrpResponse;
import com.meltano.hnu.ui.adapter.MountGroupAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.pulllistview.PullToRefreshView;
import com.meltano.hnu.uitls.GsonUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择群组
 */
public class MountGroupActivity extends BaseMSCActivity {

    /**
     * 左边标题控件
     */
    private View commonLeftReturnView;
    private MountGroupAdapter mountGroupAdapter;
    /**
     * Message codes for handler: SEARCH_OK when the server reports success, SEARCH_ERR otherwise.
     */
    private final int SEARCH_OK = 1000, SEARCH_ERR = 1001;
    public PullToRefreshView pvGroups;
    private ListView lvGroups;
    private Group toMountGroup;
    /**
     * Holds every page received so far; each successful page is appended, never replaced.
     */
    private List<Group> groups = new ArrayList<Group>();
    /**
     * Last page number requested; 0 before the first request, so the first call asks for page 1.
     */
    private int pageNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mount_group);
        // Runs before initView because initView starts the first query, and marking that page's
        // rows depends on toMountGroup.
        initData();
        initView();
    }

    private void initData() {
        if (getIntent().getExtras() != null) {
            // The group to show as already chosen; it stays null without extras, and then no row
            // is marked.
            toMountGroup = (Group) getIntent().getExtras().get(
                    "toMountGroup");
        }
    }

    public void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.common_title_view);
        tvTitle.setText("挂载群");
        commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        pvGroups = (PullToRefreshView) this.findViewById(R.id.pv_groups);
        lvGroups = (ListView) this.findViewById(R.id.lv_groups);
        // Only footer loading is enabled, so the list grows page by page and is never reloaded
        // from the top.
        pvGroups.setEnablePullTorefresh(false);
        pvGroups.setEnablePullLoadMoreDataStatus(true);
        pvGroups.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                queryMoreGroups();
            }
        });
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // First load: pageNo goes from 0 to 1.
        queryMoreGroups();
    }

    /**
     * Requests the next page of ten groups of type "2". pageNo is stepped back when the request
     * fails, so a retry after an error asks for the same page again.
     */
    private void queryMoreGroups() {
        // Incremented before the request, so the number sent is the new one: after two pages load,
        // pageNo is 2 and the next pull sends "3".
        pageNo++;
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("groupType", "2");
        dataMap.put("pageNo", String.valueOf(pageNo));
        dataMap.put("pageSize", "10");
        ServerEngine.serverCall("searchGrp", dataMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name,
                                          Map<String, Object> data, boolean result, int errorCode,
                                          String obj, Map<String, Object> requestInfo) {
                // The result is forwarded to handler rather than touching views here, so all list
                // and toast work happens in handleMessage.
                Message msg = Message.obtain();
                msg.what = result ? SEARCH_OK : SEARCH_ERR;
                // The raw response map; it is only parsed in the SEARCH_OK branch.
                msg.obj = data;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_OK:
                    SearchGrpResponse searchGrpResponse = GsonUtil.fromMap((Map) msg.obj, SearchGrpResponse.class);
                    List<Group> grps = searchGrpResponse.getGrps();
                    if (grps != null) {
                        // Only the first group whose id equals the preselected group's id is
                        // marked; break stops the scan at that match.
                        if (toMountGroup != null) {
                            for (Group group : grps) {
                                if (group.getGroupId().equals(toMountGroup.getGroupId())) {
                                    group.setChoosed(true);
                                    break;
                                }
                            }
                        }
                        groups.addAll(grps);
                    }
                    // A fresh adapter and click listener are set after every successful page,
                    // always over the whole accumulated groups list.
                    mountGroupAdapter = new MountGroupAdapter(MountGroupActivity.this, MountGroupActivity.this.getImageFetcherInstance(MountGroupActivity.this), groups);
                    lvGroups.setAdapter(mountGroupAdapter);
                    lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Every loaded group is unmarked first, so only the tapped one is
                            // flagged in the returned object.
                            for (Group grp : groups) {
                                grp.setChoosed(false);
                            }
                            Group group = (Group) parent.getItemAtPosition(position);
                            group.setChoosed(true);
                            toMountGroup = group;
                            Intent intent = new Intent();
                            // Uses the same "toMountGroup" key that initData reads, so the caller
                            // can pass the result back in on the next launch.
                            intent.putExtra("toMountGroup", toMountGroup);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    // Ends the footer loading state; the error branch does the same, so a pull
                    // never stays stuck loading.
                    pvGroups.onFooterRefreshComplete();
                    // A missing or empty page only shows a toast; pageNo is not stepped back, so
                    // the next pull asks for the following page number.
                    if (grps == null || grps.size() == 0) {
                        ToastManager.getInstance(MountGroupActivity.this).showToast("已无更多数据。");
                    }
                    break;
                case SEARCH_ERR:
                    // Undoes the increment from queryMoreGroups, so a retry asks for the same
                    // page.
                    pageNo--;
                    ToastManager.getInstance(MountGroupActivity.this).showToast("获取群组失败，请稍后再试。");
                    pvGroups.onFooterRefreshComplete();
                    break;
            }
            return true;
        }
    });

}
