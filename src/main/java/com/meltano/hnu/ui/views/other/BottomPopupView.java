/*
 * Builds a public account's bottom menu on a TabHost and shows each tab's sub-items in a
 * PopupWindow above that tab. The constructor fetches the menu through ServerEngine;
 * sendHandlerToUI stores its button list and sends WHAT_PUBLIC_INIT to the caller's Handler, after
 * which createBottomView can build the tabs from that list. A tab click either reports a button
 * without sub-items to OnPublicViewClick or toggles the popup, and picking a popup row reports
 * that row and closes it. The popupWindow field holds the popup only while it is open, and each
 * dismiss path sets it back to null.
 */
package com.meltano.hnu.ui.views.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.adapter.PopWindowAdapter;
import com.meltano.hnu.ui.adapter.PopupTabAdapter;
import com.meltano.hnu.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.hnu.uitls.ChaUtil;
import com.meltano.hnu.uitls.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BottomPopupView {
    /**
     * Non-null only while a sub-menu popup is open; getPopupWindow reads this to decide between
     * opening and closing.
     */
    private PopupWindow popupWindow;
    private TabHost tabHost; // 用于创建底部下拉菜单
    private Context mContext;
    /** 自定义popupwindow的布局填充器 */
    private LayoutInflater mInflater;

    /** 获取一级菜单名称 */
    private List<Map<String, Object>> list;

    /**
     * Sent to the server as the public_id parameter of queryMenus.
     */
    private String publicId;

    private ArrayList<View> tabView;
    private PopupTabAdapter tabAdapter;
    /** 处理公共号相关消息 */
    private Handler mHandler;
    /**
     * Message what sent to mHandler; arg1 -1 means no menu buttons are held, and arg2 -1 means the
     * reply reported failure.
     */
    public static final int WHAT_PUBLIC_INIT = 1200;

    /** 一级菜单和popupwindow的相关事件处理 */
    private OnPublicViewClick onPublicViewClick;

    public BottomPopupView(Context context, String pub_id, Handler handler, OnPublicViewClick onPublicViewlistener, ViewGroup layout) {
        mInflater = LayoutInflater.from(context);
        publicId = pub_id;
        mContext = context;
        mHandler = handler;
        onPublicViewClick = onPublicViewlistener;
        // The given layout must contain a TabHost with this id.
        tabHost = (TabHost) layout.findViewById(R.id.message_operate_for_public);
        tabAdapter = new PopupTabAdapter(mContext, tabHost);
        // setup must run before tabs are added, and the menu fetch comes after it.
        tabHost.setup();
        getBottonMenuData();
    }

    /**
     * Reports the chosen row's map and closes the popup; a null item is ignored and leaves the
     * popup open.
     */
    private OnItemClickAvoidForceListener onItemclick = new OnItemClickAvoidForceListener() {
        @Override
        public void onItemClickAvoidForce(AdapterView<?> parent, View view, int position, long id) {
            Object obj = parent.getAdapter().getItem(position);
            if (obj != null) {
                onPublicViewClick.onPublicClick((Map<String, Object>) obj);
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // createBottomView tags each tab with its button map; a map without a 'type' key is
            // treated as having sub-items and toggles the popup, while any other map selects the
            // tab and reports it directly.
            Map<String, Object> listMap = (Map<String, Object>) v.getTag();
            if (listMap == null || listMap.get("type") == null) {
                getPopupWindow(v);
            } else {
                int index = (Integer) listMap.get("id_index");
                tabHost.setCurrentTab(index);
                onPublicViewClick.onPublicClick(listMap);// 一级菜单的点击监听
            }

        }
    };

    /**
     * Back closes an open popup; returning false still lets other handlers see the key.
     */
    private View.OnKeyListener popKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
            }
            return false;
        }
    };

    /**
     * Any touch on the popup's root view closes it and consumes the event.
     */
    private View.OnTouchListener popTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            return true;
        }

    };

    /**
     * 获取公共号底部导航菜单
     */
    public void getBottonMenuData() {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("public_id", publicId);
        // 走缓存获取
        Map<String, Object> lastDate = ServerEngine.serverCall("queryMenus", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String controlName, Map<String, Object> result, boolean success, int requestId, String desc, Map<String, Object> request_params) {
                sendHandlerToUI(result, success);
                return true;
            }

        }, true);
        sendHandlerToUI(lastDate, true);
    }

    /**
     * A null result with success returns early and sends nothing; a failure keeps the current list
     * and still sends a message, with arg2 -1.
     */
    private void sendHandlerToUI(Map<String, Object> result, boolean success) {
        if (success) {
            if (result == null) {
                return;
            }
            try {
                if (list == null) {
                    list = new ArrayList<Map<String, Object>>();
                }
                list.clear(); // 添加之前检查数据是不是为空，不为空的话删除之前的数据
                // A result without 'menu' throws inside the try and leaves the cleared, empty
                // list, while a menu without 'button' sets list to null; either way arg1 becomes
                // -1.
                list = (List<Map<String, Object>>) ((Map<String, Object>) result.get("menu")).get("button");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Message msg = Message.obtain();
        msg.what = WHAT_PUBLIC_INIT;
        msg.arg1 = (list == null || list.size() == 0) ? -1 : 0;
        msg.arg2 = !success ? -1 : 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Needs a non-null list, so it belongs after a WHAT_PUBLIC_INIT message with arg1 0; calling
     * it again rebuilds all tabs from scratch.
     */
    public void createBottomView() {

        tabHost.getTabWidget().removeAllViews();
        if (tabView == null) {
            tabView = new ArrayList<View>();
        }
        tabView.clear();

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            View message = mInflater.inflate(R.layout.item_tabhost_public_tab, null);

            String textt = StringUtil.Object2String(map.get("name"));
            TextView tetView = (TextView) message.findViewById(R.id.detail_tab_tv);
            // Names longer than 12 by ChaUtil's measure get 12sp text, all others 16sp.
            if (ChaUtil.getLengthString(textt) > 12) {
                tetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                tetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

            tetView.setText(textt);
            tabView.add(message);
            // Each tab spec is tagged with its index as a string, such as "0" or "1".
            TabHost.TabSpec spec = tabHost.newTabSpec("" + i).setIndicator(message);
            tabAdapter.addTab(spec, null);

        }
        // 对每个tab设置点击效果
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Assumes one tab widget child per list entry; each child gets its map as tag, with
            // id_index added, which onClickListener and createPopWindow read back.
            View v = tabHost.getTabWidget().getChildAt(i);
            list.get(i).put("id_index", i);
            v.setTag(list.get(i)); // 设置tag,以便传递数据
            v.setOnClickListener(onClickListener);
        }

    }

    /**
     * 初始化popup item 数据
     * 
     * @param view
     */
    @SuppressLint("NewApi")
    protected void createPopWindow(View view) {
        Map<String, Object> listMap = (Map<String, Object>) view.getTag();
        if (listMap != null) {
            List<Map<String, Object>> listData = (List<Map<String, Object>>) listMap.get("sub_button");
            // id_index exists only on maps already tagged by createBottomView.
            int id_index = (Integer) listMap.get("id_index");
            // Buttons with an empty or missing sub_button list get no popup.
            if (listData != null && listData.size() > 0) {
                View popupWindow_view = mInflater.inflate(R.layout.layout_pubic_popup_listview, null, false);
                ListView listview = (ListView) popupWindow_view.findViewById(R.id.listview);
                PopWindowAdapter adapter = new PopWindowAdapter(mContext, listData);
                listview.setAdapter(adapter);
                getMaxLength(listData);

                int viewWidth;
                // With three or more tabs the popup is 110 px wider than its tab and is shifted to
                // stay on screen: the first tab keeps offset 0, the last moves 110 px left, middle
                // tabs 55 px left, e.g. a 240 px tab gives a 350 px popup overhanging 55 px on
                // each side.
                if (list.size() > 2) {
                    viewWidth = view.getWidth() + 110;
                } else {
                    viewWidth = view.getWidth();
                }
                int off_x = 0;
                if (list.size() > 1) {
                    if (id_index == 0) {
                        off_x = 0;
                    } else if (id_index == list.size() - 1) {
                        if (list.size() > 2) {
                            off_x = -110;
                        } else {
                            off_x = 0;
                        }

                    } else {
                        off_x = -55;

                    }

                } else if (list.size() == 1) {
                    viewWidth = view.getWidth();

                }
                popupWindow = new PopupWindow(popupWindow_view, viewWidth,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(R.style.AnimationFade);
                // Clearing the field on every dismissal lets the next tab click open a fresh popup
                // instead of only closing one.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });

                Log.i("", "bottompopup  list.size-->" + list.size() + ", id_index--->" + id_index);

                // The negative y offset lifts the popup above its tab by the list height, the tab
                // height and 20% more, e.g. list 300 px and tab 100 px give -(300 + 100) - 20 =
                // -420.
                if (list.size() == 3 && id_index == 2) {
                    popupWindow.showAsDropDown(view, off_x,
                            -(this.getTotalHeightofListView(listview) + view.getHeight()) - (int) (view.getHeight() * 0.2));
                } else {
                    popupWindow.showAsDropDown(view, off_x,
                            -(this.getTotalHeightofListView(listview) + view.getHeight()) - (int) (view.getHeight() * 0.2));
                }

                // Touch and Back listeners close the popup, and the item listener reports the
                // chosen row.
                popupWindow_view.setOnTouchListener(popTouchListener);
                listview.setOnKeyListener(popKeyListener);
                listview.setOnItemClickListener(onItemclick);
            }
        }

    }

    /**
     * @Description: 获取底部菜单字符个数的最大值
     * @param listData
     * @return
     */
    private int getMaxLength(List<Map<String, Object>> listData) {
        int maxLength = 0;
        for (Map<String, Object> map : listData) {
            String name = (String) map.get("name");
            if (name != null) {
                if (maxLength < name.length()) {
                    maxLength = name.length();
                }
            }
        }

        return maxLength;
    }

    /**
     * Toggle: a click while a popup is open only closes it, and the following click opens one.
     */
    private void getPopupWindow(View view) {
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
            return;
        } else {
            createPopWindow(view);
        }
    }

    /**
     * Measures each row unconstrained, sums the heights, then fixes the ListView's height to that
     * sum plus dividers, e.g. three 60 px rows with 1 px dividers give height 182 but return 180.
     */
    public int getTotalHeightofListView(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        // Without an adapter the height is 0 and the layout params are left untouched.
        if (mAdapter == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
        return totalHeight;
    }

    /**
     * Receives a button's map, either from a tab without sub-items or from a chosen popup row.
     */
    public interface OnPublicViewClick {
        /**
         * @Title: onPublicClick 公众号的底部按钮事件
         * @param map 按钮数据
         */
        void onPublicClick(Map<String, Object> map);
    }
}
