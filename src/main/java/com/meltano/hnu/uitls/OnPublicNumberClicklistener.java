/*
 * Routes a click on a public-account item to the matching screen. The constructor registers the
 * listener on the given view, and clicks do nothing until setflag(false) is called, since flag
 * starts true. When setPosition has enabled use, each click first reloads the account from the
 * recommended list at that position.
 */
package com.meltano.hnu.uitls;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;

/*
 * 自定义事件监听器，实现跳转至公众号详情
 */
public class OnPublicNumberClicklistener implements View.OnClickListener {
	/* 节点View */
	private View view;
	/* 公众号信息 */
	private PublicAccount publicAccount;
	private Context context;
	/***
	 * 点击事件标志
	 */
	private boolean flag = true;
	private int position;
	boolean use = false;

	/**
	 * @param view
	 *            被点击监听的组件
	 * @param publicAccount
	 *            公众号信息实体
	 * @param context
	 *            环境上下文
	 */
	public OnPublicNumberClicklistener(View view, PublicAccount publicAccount,
			Context context) {
		this.view = view;
		this.publicAccount = publicAccount;
		this.context = context;
		this.view.setOnClickListener(this);
	}

	/**
	 * 传递该点击项的位置
	 * 
	 * @param p
	 */
	public void setPosition(int p, boolean use) {
		// Takes effect on later clicks; position must lie within the recommended list, which is
		// read again on every click.
		this.position = p;
		this.use = use;
	}

	/**
	 * 当流程完全结束之前不允许节点点击响应
	 * 
	 * @param flag
	 *            false 可响应 true 不可响应
	 */
	public void setflag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * 当点击时运行事件（接收的地方）
	 * 
	 * @param v
	 *            当前点击的View
	 */
	@Override
	public void onClick(View v) {
		if (!flag) {
			if (use) {
				queryPublicAccount();
			}
			// Accounts whose appId contains "PUB_" and whose subscribeStatus is "1" open their
			// indexUrl in WebActivity, or a p2p message screen when no URL is set; unsubscribed
			// ones and all other ids open PublicNumInfoActivity with the id under "public_id".
			if (publicAccount.appId.contains("PUB_")) {
				if (publicAccount.subscribeStatus.equals("1")) {
					if (!StringUtil.isBlank(publicAccount.indexUrl)) {
						Intent toRange = new Intent(context, WebActivity.class);
						toRange.putExtra("url", publicAccount.indexUrl);
						toRange.putExtra("publicId", publicAccount.appId);
						context.startActivity(toRange);
					} else {
						Intent intentMess = new Intent();
						intentMess.putExtra("sessionType", "p2p");
						intentMess.putExtra("messtype", "3");
						intentMess.putExtra("record_DB_ID",
								publicAccount.appId);
						intentMess.putExtra("recordID", publicAccount.appId);
						intentMess.setClass(context,
								MessageDetailViewActivity.class);
						context.startActivity(intentMess);
					}
				} else {

					Intent intent = new Intent();
					intent.putExtra("public_id", publicAccount.appId);
					intent.setClass(context, PublicNumInfoActivity.class);
					context.startActivity(intent);
				}
			} else {
				Intent intent = new Intent();
				intent.putExtra("public_id", publicAccount.appId);
				intent.setClass(context, PublicNumInfoActivity.class);
				context.startActivity(intent);
			}
		}
	}

	private void queryPublicAccount() {
		try {
			// If the query throws SQLException, the previously held account is kept and used for
			// this click.
			publicAccount = PublicAccountDao.getRecomendPublicAccount().get(
					position);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
