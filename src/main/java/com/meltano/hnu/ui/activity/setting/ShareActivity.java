/*
 * Invite screen that offers two ways to share the app through ShareSDK. The title-bar button opens
 * the OnekeyShare picker, while the dialog built in initview holds three WeChat targets (friends,
 * moments and favourites), each of which calls share with a platform name. Share outcomes return
 * through the PlatformActionListener methods: errors are posted to handler as code 3 and shown as
 * a toast, cancellation is toasted through runOnUiThread, and completion does nothing. The two
 * image buttons open WebActivity on the download page instead.
 */
package com.meltano.hnu.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.ui.views.dialog.CustomDialog;
import com.meltano.hnu.uitls.DensityUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.HashMap;

public class ShareActivity extends BaseMSCActivity implements PlatformActionListener {
    private ImageView ios, android_2;
    private TextView topTitleTextView;
    private View friends, lin, returnButton, cicle, fav;

    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        // initData sets up the title text and back button before initview reuses the same title
        // bar for the share button; both need the views inflated by setContentView.
        initData();

        initview();

    }


    private void initview() {
        // The dialog's view is inflated on its own, so its three WeChat rows are looked up on
        // view, whereas the image buttons and title-bar parts are looked up on the activity
        // layout.
        View view = View.inflate(this,
                R.layout.dialog_share, null);
        friends = view.findViewById(R.id.wx_friends);
        ios = (ImageView) findViewById(R.id.android_ios);
        android_2 = (ImageView) findViewById(R.id.android_share);

        ios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareActivity.this, WebActivity.class);
                intent.putExtra("url","http://campus-portal.example/mobile-app/download/appdownload.html");
                startActivity(intent);
            }
        });
        android_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareActivity.this, WebActivity.class);
                intent.putExtra("url","http://campus-portal.example/mobile-app/download/appdownload.html");
                startActivity(intent);
            }
        });
        cicle = view.findViewById(R.id.wx_cicle);
        fav = view.findViewById(R.id.wx_fav);
        dialog = new CustomDialog(this);
        dialog.setContentView(view);
        // Sizes are given in dp and converted to pixels, so the 300 by 108 dp dialog scales with
        // screen density.
        dialog.setDialogLayout(DensityUtil.dip2px(this, 300), DensityUtil.dip2px(this, 108));
        WindowTitleUtil.getRightLayout(this, R.drawable.wallet_base_close_normal);
        // This returned right-hand title layout becomes the share button, and iv_add inside the
        // title bar is made visible with the share icon.
        View rightLayout1 = WindowTitleUtil.getRightLayout(this, R.drawable.wallet_base_close_normal);
        ImageView ivAdd = (ImageView) findViewById(R.id.iv_add);
        ivAdd.setVisibility(View.VISIBLE);
        ivAdd.setImageResource(R.drawable.share_share);

        rightLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
            }
        });
        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(Wechat.NAME);
            }
        });

        cicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(WechatMoments.NAME);
            }
        });
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(WechatFavorite.NAME);
            }
        });
    }

    /**
     * Builds fixed share parameters, looks up the platform by the given name and registers this
     * activity as its listener before calling share, so the result arrives in onComplete, onError
     * or onCancel. The dialog is dismissed as soon as sharing starts, without waiting for that
     * result.
     */
    private void share(String WechatName) {


        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("邀请大家使用全新上线的掌上校园APP");
        sp.setTitleUrl("www.baidu.com"); // 标题的超链接
        sp.setText("消息推送、新闻展示、信息查询、各类应用统一入口，期待您的关注。");
        sp.setImageUrl("http://campus-portal.example/fe/upload/school/20170104091802.png");
        Platform platform = ShareSDK.getPlatform(WechatName);
        platform.setPlatformActionListener(this);
        platform.share(sp);
        dialog.dismiss();
    }

    private void initData() {
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);// 普通返回键
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        topTitleTextView = (TextView) findViewById(R.id.common_title_view);

        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(onClickAvoidForceListener);

        topTitleTextView.setText("邀请");
    }

    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            if (v.getId() == R.id.common_top_left_layout) {
                finish();
            }

        }
    };

    // 启动分享GUI
    private void showShare() {
        // initSDK is called on every tap, before the OnekeyShare picker is built and configured.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("邀请大家使用掌上校园APP");
        // text是分享文本
        oks.setText("消息推送、新闻展示、信息查询、各类应用统一入口，期待您的关注。");
        oks.setImageUrl("http://campus-portal.example/fe/upload/school/20170104091802.png");
        oks.setUrl("http://campus-portal.example/mobile-app/download/appdownload.html");
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://campus-portal.example/mobile-app/download/appdownload.html");

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * The no-argument Handler binds to the thread that creates the activity; onError posts code 3
     * here so the toast is shown on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3: {
                    showToast(String.valueOf(msg.obj));
                }
                break;
            }

        }
    };

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Message msg = new Message();
        msg.what = 3;
        // getMessage() may return null; String.valueOf in the handler then shows the text null
        // rather than throwing.
        msg.obj = throwable.getMessage();
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        //取消
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast("分享取消");
            }
        });

    }
}
