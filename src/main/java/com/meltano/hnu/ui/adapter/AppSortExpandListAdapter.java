/*
 * Builds a two-level expandable list of public accounts loaded from PublicAccountDao, grouped by
 * type code. The constructor calls setDataList, which keeps only accounts that have an appType and
 * then calls packageData to build one AppSets per code that matched at least one account.
 * judgeName adds each group's label to groupList at the same moment, so groupList and
 * ChildAppSetsList stay index-aligned. The BaseExpandableListAdapter callbacks read that shared
 * state: group rows use groupList, and child rows use ChildAppSetsList.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AppSortExpandListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    private BitmapUtils imageFetcher;
    private Contact currentSelectOrg = null;
    private List<PublicAccount> allApps;
    /**
     * Subset of allApps whose appType is non-empty; packageData only scans these, so it never
     * calls contains on an empty appType.
     */
    private List<PublicAccount> sortApps;
    /**
     * Type codes in the order groups are shown; each code becomes at most one group.
     */
    private List<String> dictList = new ArrayList<String>();
    /**
     * Group labels, index-aligned with ChildAppSetsList because both are appended together in
     * packageData.
     */
    private List<String> groupList = new ArrayList<String>();
    private List<AppSets> ChildAppSetsList;//小分组列表

    public AppSortExpandListAdapter(Context context, BitmapUtils imageFetcher) {
        this.imageFetcher = imageFetcher;
        this.inflater = LayoutInflater.from(context);
        setDataList();
    }

    /**
     * Loads every account, filters it into sortApps, seeds the four type codes and groups the
     * accounts; it must run before any getter, which the constructor ensures.
     */
    public void setDataList() {
        try {
            allApps = PublicAccountDao.getAllPublicAccount();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Rebuilt on each call so filtering starts from an empty list.
        sortApps = new ArrayList<PublicAccount>();
        sortApps.clear();
        for (PublicAccount publicAccount : allApps) {
            if (!StringUtil.isEmpty(publicAccount.appType)) {
                sortApps.add(publicAccount);
            }
        }
        // The order of these codes fixes the order of groups in the list.
        dictList.add("61");
        dictList.add("62");
        dictList.add("63");
        dictList.add("64");
        packageData();
    }

    /**
     * Maps one of the four codes to its display label in groupList; any other code adds nothing.
     */
    public void judgeName(String name) {
        if (name.equals("61")) {
            groupList.add("娱乐");
        }
        if (name.equals("62")) {
            groupList.add("新闻");
        }
        if (name.equals("63")) {
            groupList.add("信息");
        }
        if (name.equals("64")) {
            groupList.add("学校");
        }
    }

    /**
     * For each code, collects every account whose appType contains it, and keeps the group only if
     * it is non-empty. Example: codes 61 to 64 with matches only for 61 and 63 give two groups, at
     * positions 0 and 1.
     */
    public void packageData() {
        ChildAppSetsList = new ArrayList<AppSets>();
        List<PublicAccount> ChildAppList;
        AppSets appSets;
        for (String name : dictList) {
            ChildAppList = new ArrayList<PublicAccount>();
            for (PublicAccount publicAccount : sortApps) {
                // Substring match, so an account whose appType holds several codes, such as
                // "61,63", is listed in each matching group.
                if (publicAccount.appType.contains(name)) {
                    ChildAppList.add(publicAccount);
                }
            }
            // Empty groups are dropped, so a code with no accounts leaves no header and no gap in
            // the positions.
            if (!isObjEmpty(ChildAppList)) {
                judgeName(name);
                appSets = new AppSets(ChildAppList);
                ChildAppSetsList.add(appSets);
            }
        }
    }

    /**
     * Treats as empty: null, the strings "" and "0", Boolean false, and any empty Collection or
     * Map; any other object counts as non-empty.
     */
    public boolean isObjEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof String
                && (obj.equals("") || obj.equals("0"))) {// 1、如果是String以及String的相关类型
            return true;
        } else if ((obj instanceof Boolean && (Boolean) obj == false)) {// 2、Boolean类型，而且必须是false
            return true;
        } else if (obj instanceof Collection
                && ((Collection<?>) obj).isEmpty()) {// 3、如果是集合
            return true;
        } else {
            return obj instanceof Map
                    && ((Map<?, ?>) obj).isEmpty();// 4、如果是map
        }
    }

    /**
     * Holds the accounts of one group; get and size delegate to the wrapped list.
     */
    class AppSets {
        public List<PublicAccount> publicAccount;

        public AppSets(List<PublicAccount> publicAccount) {
            this.publicAccount = publicAccount;
        }

        public PublicAccount get(int location) {
            return publicAccount.get(location);
        }

        public int size() {
            return publicAccount.size();
        }
    }

    /**
     * 获取指定位置上的子项数据
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Index-based lookup; groupPosition refers to ChildAppSetsList, which lines up with
        // groupList.
        return ChildAppSetsList.get(groupPosition).get(childPosition);// 返回child对象
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;// 返回child的id
    }

    /**
     * 返回指定组的子项数目
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the group's AppSets.
        return ChildAppSetsList.get(groupPosition).size();// 分成组，将列表信息中的数据按组对应显示
    }

    /**
     * 获取子项的视图
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        //获取组件
        if (convertView == null) {
            // Inflated only when no recycled row is given; the views are looked up again on every
            // call because no holder is kept.
            convertView = inflater.inflate(R.layout.ltem_list_noapp, null);
        }
        TextView app_name = (TextView) convertView.findViewById(R.id.app_text);
        ImageView appPic = (ImageView) convertView.findViewById(R.id.app_pic);
        TextView app_info = (TextView) convertView.findViewById(R.id.app_info_text);
        TextView app_office = (TextView) convertView.findViewById(R.id.app_office_type);
        TextView app_debug = (TextView) convertView.findViewById(R.id.app_debug_mode);

        app_name.setText(ChildAppSetsList.get(groupPosition).get(childPosition).appName);
        app_info.setText(ChildAppSetsList.get(groupPosition).get(childPosition).funcDesc);
        // The debug badge shows only when the debugMode value is exactly "1"; null or any other
        // value hides it.
        app_debug.setVisibility("1".equals(ChildAppSetsList.get(groupPosition).get(childPosition).getValue("debugMode")) ? View.VISIBLE : View.GONE);
        app_office.setVisibility("1".equals(ChildAppSetsList.get(groupPosition).get(childPosition).getValue("isOfficial")) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);// 返回group对象
    }

    /**
     * 返回组的数目
     */
    @Override
    public int getGroupCount() {
        // One group per non-empty type code, at most four.
        return groupList == null ? 0 : groupList.size();// 共有分组的个 数
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;// 返回group的id
    }

    /**
     * 填充组元素数据
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_contact_list, null);
        }
        TextView treeText = (TextView) convertView.findViewById(R.id.treetext);

        treeText.setText(groupList.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * 返回指定组子选项
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }
}
