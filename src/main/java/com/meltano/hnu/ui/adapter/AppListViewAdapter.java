/*
 * Adapts a list of PublicAccount records to ListView rows in which the user can put an app on or
 * off the home page, or subscribe to it. Rows with isMyItem true show the home toggle, the rest
 * the subscribe button. A tap first changes the record, then opens the activity's progress
 * indicator and calls ServerEngine. The callback closes the indicator and posts to the handler. On
 * success the handler saves the change with PublicAccountDao, updates the button and broadcasts a
 * refresh; on failure the callback reverts the record and the handler shows a toast. Every stage
 * works on the same PublicAccount instances stored in list.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.extend.ConfirmDialog;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用列表的适配器
 */
public class AppListViewAdapter extends BaseAdapter {

    // 同步应用状态信息
    private static final int SYNC_HOME_APP_SUC = 1001;
    /**
     * msg.what codes for the handler's switch; the four values must differ.
     */
    private static final int SYNC_HOME_APP_FAILED = 1002;
    // 应用关注
    private static final int SYNC_APP_SUBSCRIBE_STATUS_SUC = 1003;
    private static final int SYNC_APP_SUBSCRIBE_STATUS_FAILED = 1004;

    private PublicAccount publicAccount = null;
    /**
     * Read by getView and mutated by the listeners and server callbacks; the objects are shared
     * with whoever passed the list in.
     */
    private List<PublicAccount> list = null;
    private BitmapUtils imageFetcher;
    private LayoutInflater mInflater;
    private ConfirmDialog confirmDialog;
    /**
     * Typed as BaseMSCActivity because the server calls use its showProgress and closeProgress as
     * well as ordinary Context services.
     */
    private BaseMSCActivity context;

    /**
     * @param list         the list
     * @param context      the activity
     * @param imageFetcher the image fetcher
     */
    public AppListViewAdapter(List<PublicAccount> list, BaseMSCActivity context, BitmapUtils imageFetcher) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        this.context = context;
    }

    /**
     * 设置数据
     *
     * @param list
     */
    public void setDatalist(List<PublicAccount> list) {
        // Replaces the reference without notifying the ListView; call notifyDataSetChanged after
        // it.
        this.list = list;
    }

    @Override
    public int getCount() {
        // Null counts as zero rows, which keeps getItem and getView from indexing a null list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call fully rebinds the row: labels, colours, visibilities and both click listeners
        // are set again, because ListView may hand back a view that showed a different record or a
        // different row mode.
        ViewHolder holder = null;
        final PublicAccount homeApp = list.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ltem_list_noapp, null);
        }

        // The tag holds the ViewHolder once the view has been bound; a new view has none and is
        // given one, which is stored as the tag before returning.
        Object obj = convertView.getTag();
        if (obj == null) {
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) obj;
        }

        // Final copies of the two buttons are captured by the listeners and passed on to the
        // server callbacks, which restyle them later.
        final Button publicStatu = (Button) convertView.findViewById(R.id.addition_app);
        final Button btnHome = (Button) convertView.findViewById(R.id.ishome_app);
        View lin_addition_app = convertView.findViewById(R.id.lin_addition_app);
        View lin_ishome_app = convertView.findViewById(R.id.lin_ishome_app);
        // 显示应用图标
        imageFetcher.loadImage(StringUtil.Object2String(list.get(position).headImg), holder.app_pic);
        // 显示应用名称
        holder.app_name.setText(list.get(position).appName);
        // 显示应用描述
        holder.app_info.setText(list.get(position).funcDesc);
        // 是否显示应用debug
        holder.app_debug.setVisibility("1".equals(list.get(position).getValue("debugMode")) ? View.VISIBLE : View.GONE);
        // 是否显示官方图标标识
        holder.ivOfficial.setVisibility("1".equals(list.get(position).getValue("isOfficial")) ? View.VISIBLE : View.GONE);
        // The two modes are exclusive. Each branch sets the visibility of both buttons and both
        // containers, so a view reused from the other mode does not keep showing the wrong
        // controls.
        if (homeApp.isMyItem == true) {
            // 设置按钮显示状态{是否加入首页}
            holder.app_ishome.setText("1".equals(list.get(position).getIsHome()) ? "取消首页" : "加入首页");
            // Any isHome other than "1", null included, is treated as not on the home page. A text
            // colour of -1 is opaque white.
            if ("1".equals(list.get(position).getIsHome())) {
                // 设置按钮的背景
                holder.app_ishome.setBackgroundResource(R.drawable.select_ishome_cancel);
                // 设置按钮的字体颜色
                holder.app_ishome.setTextColor(-1);
            } else {
                // 设置按钮的背景
                holder.app_ishome.setBackgroundResource(R.drawable.select_ishome_btn);
                // 设置按钮的字体颜色
                holder.app_ishome.setTextColor(-1);
            }
            // 设置可见状态
            holder.app_ishome.setVisibility(View.VISIBLE);
            holder.addition_app.setVisibility(View.GONE);

            holder.lin_addition_app.setVisibility(View.GONE);
            holder.lin_ishome_app.setVisibility(View.VISIBLE);

        } else {
            // 设置按钮显示状态{是否已关注}
            holder.addition_app.setText("1".equals(list.get(position).getSubscribeStatus()) ? "已关注" : "关   注");
            // "1" means subscribed: white background and common_content text. Otherwise the
            // drawable background and white text are used, with the label padded by spaces.
            if ("1".equals(list.get(position).getSubscribeStatus())) {
                // 设置按钮的背景
                holder.addition_app.setBackgroundResource(R.color.white);
                // 设置按钮的字体颜色
                holder.addition_app.setTextColor(context.getResources().getColor(R.color.common_content));
            } else {
                // 设置按钮的背景
                holder.addition_app.setBackgroundResource(R.drawable.select_ishome_btn);
                // 设置按钮的字体颜色
                holder.addition_app.setTextColor(-1);
            }
            holder.addition_app.setVisibility(View.VISIBLE);
            holder.app_ishome.setVisibility(View.GONE);

            holder.lin_addition_app.setVisibility(View.VISIBLE);
            holder.lin_ishome_app.setVisibility(View.GONE);
        }

        // Same record as homeApp, captured so the listener acts on the app shown at bind time.
        final PublicAccount homeApp2 = list.get(position);
        lin_ishome_app.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // 判断是否称为首页
                if ("1".equals(homeApp2.isHome)) {
                    homeApp2.setIsHome("0");
                    homeApp2.setUserSort(0);
                    // 服务器同步首页
                    updateAppHomeStatus(homeApp2, btnHome, "0", 0);
                } else {
                    // 获取最大的排序号码
                    int maxSort = PublicAccountDao.getMaxSort() + 1;
                    homeApp2.setIsHome("1");
                    homeApp2.setUserSort(maxSort);
                    updateAppHomeStatus(homeApp2, btnHome, "1", maxSort);
                }
            }
        });

        final PublicAccount scribeApp = list.get(position);
        lin_addition_app.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Setting "1" before the request blocks repeat taps on this record and also
                // becomes the status parameter sent to the server.
                if (!"1".equals(scribeApp.getSubscribeStatus())) {
                    scribeApp.setSubscribeStatus("1");
                    SubscribeApp(scribeApp, publicStatu, "subscribe");
                }
            }
        });

        // Saves the holder so a later recycle of this view reuses it.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * listview
     */
    public class ViewHolder {
        private TextView app_name;
        private TextView app_info;
        private TextView app_debug;
        private ImageView app_pic, ivOfficial;
        private Button addition_app;
        private Button app_ishome;

        private View lin_addition_app;
        private View lin_ishome_app;

        /**
         * Resolves every row widget once per inflated view.
         */
        public ViewHolder(View convertView) {
            this.app_name = (TextView) convertView.findViewById(R.id.app_text);
            this.app_pic = (ImageView) convertView.findViewById(R.id.app_pic);
            this.app_info = (TextView) convertView.findViewById(R.id.app_info_text);
            this.ivOfficial = (ImageView) convertView.findViewById(R.id.iv_officail);
            this.app_debug = (TextView) convertView.findViewById(R.id.app_debug_mode);
            this.addition_app = (Button) convertView.findViewById(R.id.addition_app);
            this.app_ishome = (Button) convertView.findViewById(R.id.ishome_app);
            lin_addition_app = convertView.findViewById(R.id.lin_addition_app);
            lin_ishome_app = convertView.findViewById(R.id.lin_ishome_app);

        }
    }

    /**
     * 同步应用的首页状态到服务器
     *
     * @param app        the app
     * @param button     the button to update
     * @param statusCode the new home status
     * @param sort       the sort number
     */
    private void updateAppHomeStatus(final PublicAccount app, final Button button, String statusCode, final int sort) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("user_id", DE.getUserId());
        paraMap.put("appId", app.getAppId());
        paraMap.put("isHome", statusCode);
        paraMap.put("sort", sort);
        // The indicator opens before the call and closes in the callback.
        context.showProgress();
        ServerEngine.serverCall("updateSingleAppHomeStatus", paraMap, new ServerCallback() {

            @Override public boolean serverCallback(String request_code, Map<String, Object> result, boolean is_success, int error_code, String error_msg, Map<String, Object> request_params) {
                // Closing it before branching means both success and failure dismiss it.
                context.closeProgress();
                if (is_success == true) {
                    Message msg = new Message();
                    msg.what = SYNC_HOME_APP_SUC;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("app", app);
                    map.put("button", button);
                    msg.obj = map;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    // At this point isHome holds the requested value, so the failure text is
                    // chosen from it before it is flipped. A failed add (now "1") reports the add
                    // failure and returns to "0"; a failed removal does the reverse.
                    msg.obj = "1".equals(app.getIsHome()) ? "加入首页失败" : "取消首页失败";
                    app.setIsHome("1".equals(app.getIsHome()) ? "0" : "1");
                    msg.what = SYNC_HOME_APP_FAILED;
                    handler.sendMessage(msg);
                }
                return true;
            }
        }, false);
    }

    /**
     * 关注应用
     *
     * @param app        the app
     * @param button     the subscribe button
     * @param actionCode the server action
     */
    private void SubscribeApp(final PublicAccount app, final Button button, String actionCode) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        String publicid = app.appId;
        paraMap.put("userId", DE.getUserId());
        paraMap.put("publicId", publicid);
        // Carries the "1" that the click listener stored.
        paraMap.put("status", app.getSubscribeStatus());
        context.showProgress();
        ServerEngine.serverCall(actionCode, paraMap, new ServerCallback() {

            @Override public boolean serverCallback(String request_code, Map<String, Object> result, boolean is_success, int error_code, String error_msg, Map<String, Object> request_params) {
                context.closeProgress();
                // Success launches MainActivity in a new task, then posts the record and button
                // for the handler to save.
                if (is_success) {
                    Intent intet = new Intent();
                    intet.setClass(context, MainActivity.class);
                    intet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intet);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("app", app);
                    map.put("button", button);
                    Message msg = new Message();
                    msg.what = SYNC_APP_SUBSCRIBE_STATUS_SUC;
                    msg.obj = map;
                    handler.sendMessage(msg);
                } else {
                    // Reverting to "0" lets the subscribe button accept a tap again once the row
                    // is rebound.
                    app.setSubscribeStatus("0");
                    handler.sendEmptyMessage(SYNC_APP_SUBSCRIBE_STATUS_FAILED);
                }
                return true;
            }
        }, false);
    }

    /**
     * 消息返回处理
     */
    private Handler handler = new Handler(new Handler.Callback() {
        // Built during field initialisation without a Looper, so messages are handled on the
        // looper of the thread that created the adapter, whatever thread sends them.
        @Override public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SYNC_HOME_APP_SUC: {
                    // Both success codes carry a map keyed "app" and "button"; the failure codes
                    // carry a string or nothing.
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    PublicAccount app = (PublicAccount) map.get("app");
                    Button button = (Button) map.get("button");
                    try {
                        // A SQLException is only printed; the button update and broadcast still
                        // run.
                        PublicAccountDao.updatePublicAccount(app);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Sets text and background from the saved isHome; the white text colour from
                    // getView is left as is.
                    if ("1".equals(app.getIsHome())) {
                        button.setText("取消首页");
                        button.setBackgroundResource(R.drawable.select_ishome_cancel);
                    } else {
                        button.setText("加入首页");
                        button.setBackgroundResource(R.drawable.select_ishome_btn);

                    }
                    // 发送刷新信息的广告
                    context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                    break;
                }

                case SYNC_HOME_APP_FAILED: {
                    // Shows the failure text chosen in updateAppHomeStatus.
                    ToastManager.getInstance(context).showToast(msg.obj);
                    break;
                }
                case SYNC_APP_SUBSCRIBE_STATUS_SUC: {

                    // The subscribe button is not touched here; its new look appears when getView
                    // next binds the row.
                    ToastManager.getInstance(context).showToast("应用关注成功");
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    PublicAccount app = (PublicAccount) map.get("app");
                    Button button = (Button) map.get("button");
                    try {
                        PublicAccountDao.updatePublicAccount(app);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // 发送刷新信息的广告
                    context.sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
                    // A subscription success refreshes both the app list and the home list, while
                    // a home-status success sends only the home broadcast.
                    context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                    break;
                }
                case SYNC_APP_SUBSCRIBE_STATUS_FAILED: {
                    ToastManager.getInstance(context).showToast("应用关注失败");
                    break;
                }
            }
            return true;
        }
    });
}
