/*
 * Lets the user pick a work status from a locally stored dictionary list and reports the choice
 * when the screen stops. initview fills the header with the user's name, role and avatar from DE's
 * global variables. It then loads the dictionary rows with code "7", checks the row whose index is
 * stored under "workinfo" and binds MyAdapter. A row tap moves the single check mark and copies
 * that row's text into the status line. onStop broadcasts a change notice, stores the text under
 * "workstate" and the index under "workinfo", and sends the text to the server as workStatus.
 */
package com.meltano.hnu.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalWorkState extends BaseMSCActivity {
	private View returnButton;
	private ListView lv;
	private MyAdapter adapter;
	private ImageView linkmanImg;
	private TextView topTitleTextView, workinfo, nameTextView;
	private LayoutInflater inflater;
	private List<DictDataAccount> list;
	private String info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.activity_personal_workstate);
		initview();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent("CHNAGE_HOME_WORK_STATUS_BROADCASE");
		sendBroadcast(intent);
		//通知服务器更新用户信息
		Map<String,Object> map = new HashMap<String, Object>();
		DE.setGlobalVar("workstate", workinfo.getText().toString());
		
		// getwrokstate walks the same list that initview loads, so the stored index matches the
		// row that initview checks on the next visit.
		DE.setGlobalVar("workinfo", String.valueOf(getwrokstate()));
		map.put("workStatus", workinfo.getText().toString());
		ServerEngine.serverCall("updateUserInfo", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				if (success) {
					if(data.get("result") != null &&data.get("result").toString().equals("true")){
						
					}
					
					
				}
				return true;
			}
		});
	}
	private void initview() {
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(PersonalWorkState.this);
		linkmanImg = (ImageView) findViewById(R.id.img_workstate_information);
		nameTextView = (TextView) findViewById(R.id.workstate_personal_name);
		workinfo = (TextView) findViewById(R.id.workstate_personal_info);
		workinfo.setText(DE.getGlobalVar("workstate") == null ? "" : DE
				.getGlobalVar("workstate").toString());
		lv = (ListView) findViewById(R.id.personal_workstate);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("我的工作状态");
		returnButton.setVisibility(0);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		//图片和姓名
		String k="";
		if(DE.getGlobalVar("type")==null){
			k="";
		}else{
		// Type "T" is shown as staff; any other non-null type is shown as student, and a missing
		// type leaves the brackets empty.
		if(DE.getGlobalVar("type").toString().equals("T")){
			k="教职工";
			}else{
			k="学生";
			}
		}
		nameTextView.setText(DE.getGlobalVar("userName") == null ? "" : DE
		.getGlobalVar("userName").toString() + "(" + k + ")");
		String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
		String urlPath;
		// Relative paths get the file host prepended, so "/a.png" becomes the host URL plus
		// "/a.png". Anything starting with "http" is used unchanged.
		if (url.startsWith("http"))
			urlPath = url;
		else
			urlPath = CloudEngine.getfileHostURL() + url;
		Log.d("PersonalWorkState", urlPath);
		getImageFetcherInstance(PersonalWorkState.this).loadImage(urlPath,linkmanImg);
		//获取工作状态并且回显
		try {
			list = DictDataAccountDao.queryDictDataAccount("7");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// workinfo holds a row index as text. For "2", row 2 is checked. For "-1" no row is
		// checked, since no index matches; an empty value skips parsing entirely.
		info = DE.getGlobalVar("workinfo")==null?"":DE.getGlobalVar("workinfo").toString();
		for (int i = 0; i < list.size(); i++) {
			// Every flag in the list is set here, so MyAdapter's null check never skips a row from
			// this list.
			list.get(i).setIschecked(false);
			//获取用户之前选中的条目并回显
			if(info.trim().length()==0){
				continue;
			}
			int workstate=Integer.valueOf(info);
			if(i==workstate){
				list.get(Integer.valueOf(info)).setIschecked(true);
			}
		}
		adapter = new MyAdapter(list);
		lv.setAdapter(adapter);
		// 选中的条目发生变化
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tvinfo = (TextView) view
						.findViewById(R.id.personal_tv_workstate);
				// Clearing all flags before setting the tapped one keeps exactly one row checked,
				// and getwrokstate relies on that to return the row's index.
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setIschecked(false);
				}
				list.get(position).setIschecked(true);
				workinfo.setText(tvinfo.getText().toString());
				adapter.notifyDataSetChanged();
			}
		});
	}

	class MyAdapter extends BaseAdapter {
		List<DictDataAccount> listdict;

		public MyAdapter(List<DictDataAccount> list) {
			listdict = list;
		}

		@Override
		public int getCount() {
			return listdict.size();
		}

		@Override
		public Object getItem(int position) {

			return listdict.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_activity_personal_workstate, null);
			}
			ViewHolder vh;
			// The tag holds the ViewHolder, so a recycled row skips the findViewById lookups.
			if (convertView.getTag() == null) {
				vh = new ViewHolder();
				vh.tv = (TextView) convertView.findViewById(R.id.personal_tv_workstate);
				vh.img = (ImageView) convertView.findViewById(R.id.personal_img_workstate);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv.setText((listdict.get(position)).getDictdataName());
			if((listdict.get(position)).getIschecked()!=null){
				boolean k=(listdict.get(position)).getIschecked();
				if (k) {
					// Checked rows get one tinted background and a visible icon. Unchecked rows
					// get the other tint and an INVISIBLE icon, which still takes up its space, so
					// the row layout stays the same.
					convertView.setBackgroundColor(Color.parseColor("#202988D3"));
					vh.img.setVisibility(View.VISIBLE);
				} else {
					convertView.setBackgroundColor(Color.parseColor("#20FFFFFF"));
					vh.img.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv;
			ImageView img;
		}
	}
	private OnClickAvoidForceListener onClickAvoidForceListener=new OnClickAvoidForceListener() {
		 @Override
        public void onClickAvoidForce(View view) {
			 if(view.getId()==R.id.common_top_left_layout){
				 // Runs the onStop save and server update before finish is requested.
				 onStop();
				  finish();
			 }
		}
	};
	

	
	
	
	/**
	 * 获取工作状态
	 */
	private int getwrokstate(){
		for(int i=0;i<list.size();i++){
			if(list.get(i).getIschecked()){
				return i;
			}
		}
		// 没有选中的条目：-1 不会回显成第 0 条
		return -1;
	}
}
