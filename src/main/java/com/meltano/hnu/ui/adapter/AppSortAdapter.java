/*
 * Lists app categories (DictDataAccount). Each row shows the category name, a horizontal strip of
 * its PublicAccounts from AppUtil.calculation(dictdataName), and a "show all (N)" link that opens
 * SortAppActivity for that category. A tap in a strip queries the type "6" categories again from
 * DictDataAccountDao and rebuilds that category's accounts to find the tapped item, then chooses
 * the screen to open: WebActivity, MessageDetailViewActivity or PublicNumInfoActivity.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.message.MessageDetailViewActivity;
import com.meltano.hnu.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.hnu.ui.activity.publicnum.SortAppActivity;
import com.meltano.hnu.ui.activity.webview.WebActivity;
import com.meltano.hnu.ui.base.HorizontalListView;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;

import java.sql.SQLException;
import java.util.List;

public class AppSortAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater mInflater;
	private List<DictDataAccount> list = null;
	private BitmapUtils imageFetcher;
	/**
	 * Replaced on every getView call, so it only holds the strip adapter of the most recently
	 * bound row.
	 */
	private HorizontalListViewAdapter adapter;
	
	public AppSortAdapter(List<DictDataAccount> list, Context context, BitmapUtils imagefetcher){
		this.list = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.imageFetcher = imagefetcher;
	}
	@Override
	public int getCount() {
		// The list must not be null; unlike the other adapter, there is no empty fallback.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DictDataAccount dict = list.get(position);
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.item_app_sort, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null category value is shown as empty text.
		holder.app_type_name
		.setText(dict.getDictdataValue() == null ? "" : dict
				.getDictdataValue());
		List<PublicAccount> accs=null;
		try {
			// The strip's accounts are recomputed and a new HorizontalListViewAdapter is made on
			// every bind, including for recycled rows.
			accs = AppUtil.calculation(dict.dictdataName);
			adapter = new HorizontalListViewAdapter(accs, context, imageFetcher);
			holder.listview.setAdapter(adapter);
			// Copies the row position because the click method's own position parameter, the index
			// inside the strip, hides it.
			final int pos = position;
			holder.listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					PublicAccount publicAccount;
					try {
						// The row position indexes this fresh query, so the query must return
						// categories in the same order as this adapter's list.
						List<DictDataAccount> appTypes = DictDataAccountDao.queryDictDataAccount("6");
						DictDataAccount dict = appTypes.get(pos);
						List<PublicAccount> acc = AppUtil.calculation(dict.dictdataName);
						publicAccount=acc.get(position);
					} catch (SQLException e) {
						e.printStackTrace();
						// If the lookup fails the tap is ignored.
						return;
					}
					// A subscribed "PUB_" account opens its indexUrl in WebActivity when it has
					// one, or its message screen otherwise. Unsubscribed and non-PUB accounts open
					// PublicNumInfoActivity.
					if (publicAccount.appId.contains("PUB_")) {
						if (publicAccount.subscribeStatus.equals("1")) {
							if (!StringUtil.isBlank(publicAccount.indexUrl)) {
								Intent intent = new Intent(context,
										WebActivity.class);
								intent.putExtra("url", publicAccount.indexUrl);// WEB请求连接
								intent.putExtra("publicId",
										publicAccount.appId);
								context.startActivity(intent);
							} else {
								Intent intentMess = new Intent();
								intentMess.putExtra("sessionType", "p2p");
								intentMess.putExtra("messtype", "3");
								intentMess.putExtra("record_DB_ID",
										publicAccount.appId);
								intentMess.putExtra("recordID",
										publicAccount.appId);
								intentMess.setClass(
										context,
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
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The count is taken from accs, for example 3 accounts give "显示全部(3个)".
		holder.expand.setText("显示全部("+String.valueOf(accs.size() + "个)"));
		holder.expand.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Passes both the category's name and its display value to SortAppActivity.
				Intent intentMess = new Intent();  
				intentMess.putExtra("typeName", dict.dictdataName);
				intentMess.putExtra("typeValue", dict.dictdataValue);
				intentMess.setClass(context,SortAppActivity.class);
				context.startActivity(intentMess);  
			}
			
		});
		return convertView;
	}
	
	public class ViewHolder {
		private TextView app_type_name;
		private TextView expand;
		private HorizontalListView listview;
		public ViewHolder(View convertView){
			app_type_name = (TextView) convertView.findViewById(R.id.app_sort_name);
			expand = (TextView) convertView.findViewById(R.id.study_show);
			listview = (HorizontalListView) convertView.findViewById(R.id.study_public_account);
		}
	}
}
