/*
 * Shows the message-session list loaded from MessageSessionDao. Swiping a row away deletes that
 * session and reloads the list. Tapping a row opens either the friend/group verification list for
 * the three command sessions or the message detail screen. A static refreshNow flag lets onResume
 * choose between a full reload and a plain redraw. refreshList is the shared reload path, and it
 * also asks the hosting MainActivity to recompute the badge count.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.adapter.ListViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.hnu.ui.views.listview.SwipeDismissListView;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseMSCFragment {

	private ListViewAdapter adapter;
	private SwipeDismissListView loadLstView;
	private List<MessageSession> list = new ArrayList<MessageSession>();
	/**
	 * Static, so it is shared by all instances; onResume clears it once it has served its reload.
	 */
	public static boolean refreshNow = false;

	@Override
	protected Object onCreateTaskLoadData(Object... params) {

		try {
			list = MessageSessionDao.getAllMessageSession();
			Log.e("MessageFragment", "OnCreate_msgList.size()="+list.size());

		} catch (SQLException e) {
			// A failed load falls back to an empty list, so the adapter always gets a non-null
			// list on the first build.
			list = new ArrayList<MessageSession>();
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {

		if (getView() != null) {
			convertView = inflater.inflate(R.layout.fragment_main_message, null);
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(convertView);
			 View topLayout = (View)
			 convertView.findViewById(R.id.common_top_left_layout);
			 topLayout.setVisibility(View.GONE);
			 TextView title = (TextView) convertView.findViewById(R.id.common_title_view);
			 title.setText("信息");
			loadLstView = (SwipeDismissListView) convertView.findViewById(R.id.load_listView_message);
			adapter = new ListViewAdapter(getActivity(), getImageFetcherInstance(getActivity()));
			loadLstView.setOnItemClickListener(onItemClickAvoidForceListener);
			adapter.setDataList(list);
			loadLstView.setAdapter(adapter);
			loadLstView.setOnDismissCallback(new SwipeDismissListView.OnDismissCallback() {

				@Override
				public void onDismiss(int dismissPosition) {
				   try{
					// Looks up the session id by the dismissed position in the adapter's current
					// list; any failure in the lookup, delete or reload is caught and printed.
					String sessionId=((MessageSession) (adapter.getList().get(dismissPosition))).sess_id;
					MessageSessionDao.deleteMessageSession(sessionId);
					refreshList();
				  }catch (Exception e) {
					e.printStackTrace();
				 }
				}
			});
		}
		return null;
	}



	private OnItemClickAvoidForceListener onItemClickAvoidForceListener = new OnItemClickAvoidForceListener() {

		@Override
		public void onItemClickAvoidForce(AdapterView<?> parent, View view,
				int position, long id) {
			int item = position;
			MessageSession ms = (MessageSession) adapter.getList().get(item);
			
			// These three reserved session ids are command sessions and are routed to the
			// verification list instead of a chat.
			if("cmd_friendValidate".equals(ms.sess_id)
					|| "cmd_applyToJoinGrp".equals(ms.sess_id)
					|| "cmd_sendJoinGrpRequest".equals(ms.sess_id)){
				Intent childIntent = new Intent();
				childIntent.setClass(getActivity(), FriendVerifyListActivity.class);
				childIntent.putExtra("sessionId", ms.sess_id);
				// Started for result with request code 1000 and returns early, so the
				// detail-screen intent below never runs for command sessions.
				startActivityForResult(childIntent,1000);
				return;
			}
			
			Intent intentMess = new Intent();
			// 公众号、群组聊天 消息类型定义为4
			intentMess.putExtra("messtype", "4");
			intentMess.putExtra("sessionId", ms.sess_id);
			intentMess.setClass(getActivity(), MessageDetailViewActivity.class);
			startActivity(intentMess);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null) {
			// Nothing happens until the view has been built; after that, a set flag forces a
			// database reload and otherwise the adapter only redraws its current list.
			if (refreshNow) {
				refreshNow = false;
				refreshList();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reloads every session, hands the list to the adapter when both exist, and then casts the
	 * host to MainActivity to update the badge, so the host must be a MainActivity.
	 */
	public void refreshList() {

		try {
			list = MessageSessionDao.getAllMessageSession();
			Log.e("MessageFragment", "refreshList_msgList.size()="+list.size());
		} catch (SQLException e) {
			// On failure the list keeps its previous contents, so the adapter is refreshed with
			// stale but non-null data.
			e.printStackTrace();
		}
		if (list != null && adapter != null) {
			adapter.setDataList(list);
			adapter.notifyDataSetChanged();
		}
		((MainActivity)getActivity()).computeMessageBadgeNum();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
