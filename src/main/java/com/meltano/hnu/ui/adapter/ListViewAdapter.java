/*
 * Binds MessageSession records to message-list rows. All per-row display work is left to
 * MainMsgTabViewHolder.setValue. The holder is created once for each inflated view and kept in the
 * view's tag, so recycled rows reuse it. setDataList stores the list as given, and getCount
 * returns 0 until it is set.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.adapter.holder.MainMsgTabViewHolder;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.DBRecord;
import com.meltano.hnu.uitls.ormLite.MessageSession;

import java.util.List;

/*
 * 消息适配器
 */
public class ListViewAdapter extends BaseAdapter {

	private List<MessageSession> list = null;
	private Context context;

	private BitmapUtils imageFetcher;

	private LayoutInflater inflater = null;

	public ListViewAdapter(Context context, BitmapUtils imageFetcher1) {
		super();
		this.context = context;
		this.imageFetcher = imageFetcher1;
		inflater = LayoutInflater.from(context);
	}

	public void setDataList(List<MessageSession> list) {
		this.list = list;
	}

	public List<MessageSession> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return (null == list) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// Each MessageSession is passed to the holder as a DBRecord.
		DBRecord map = list.get(position);

		if (view == null) {
			view = inflater.inflate(R.layout.item_main_msgtab_listview, null);
		}

		// A recycled view already has its holder in the tag; only a new view gets one.
		MainMsgTabViewHolder holder = (MainMsgTabViewHolder) view.getTag();
		if (holder == null) {
			holder = new MainMsgTabViewHolder(context, view, imageFetcher);
		}

		// setValue rewrites the row for this record, which replaces whatever a recycled view
		// showed before.
		holder.setValue(map);
		view.setTag(holder);
		
		Log.d("", "message getview!" + position);

		return view;
	}
}
