/*
 * Binds a list of Contact records to rows that show a name and a head image, each with a call
 * button and a message button. A button press records the chosen action in the shared isCall flag
 * and asks the server for that contact's user info. The server callback stores the phone number in
 * the shared telphone field and posts a Message to otherInfoHandler. The handler then opens the
 * dialer or an SMS composer, or shows a toast on failure. setDataList must run before the adapter
 * is asked for rows, because getCount reads the list without a null check.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentAdapter extends BaseAdapter {
	private List<Contact> dataList;
	private LayoutInflater inflater;
	private Context context;
	private BitmapUtils bitmapUtils;
	/**
	 * This flag is shared by all rows, so the most recent button press decides whether the handler
	 * dials or composes a message.
	 */
	private boolean isCall=false;
	private String telphone="";
	public StudentAdapter(Context context ,BitmapUtils bitmapUtils)
	{
		inflater=LayoutInflater.from(context);
		this.bitmapUtils=bitmapUtils;
		this.context=context;
	}
	public void setDataList(List<Contact> dataList) {
		this.dataList = dataList;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact contact=dataList.get(position);
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.item_contact_student, null);
		}
		TextView nameText=(TextView) convertView.findViewById(R.id.contact_student_name);
		ImageView headImg=(ImageView) convertView.findViewById(R.id.imgview_contact_item);
		ImageView callImg=(ImageView) convertView.findViewById(R.id.contact_call);
		ImageView sendMSG=(ImageView) convertView.findViewById(R.id.contact_sendMSG);
		nameText.setText(contact.NAME);
		bitmapUtils.loadImage(contact.HEAD_IMG,headImg);
		
		callImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isCall=true;
				getOtherInfo(contact.ID);				
			}
		});
		
		sendMSG.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isCall=false;
				getOtherInfo(contact.ID);
			}
		});
		return convertView;
	}

	
	private void getOtherInfo(String ID)
	{
		Map<String,Object> paraMap=new HashMap<String,Object>();
		paraMap.put("query_user_id", ID);
		// Calls "queryUserInfo" with the contact id as query_user_id; on success the phone is read
		// from data.user.phone.
		ServerEngine.serverCall("queryUserInfo", paraMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Message msg = Message.obtain();
				if(success){
					// A missing "user" map or a non-String phone throws inside the try, and is
					// reported with the same message as a failed call.
					try{
						Map<String,Object> map=(Map<String, Object>) data.get("user");
						telphone=(String) map.get("phone");
						msg.what=GET_OTHERINFO_OK;
					}catch (Exception e) {
						msg.obj = "获取其他信息失败";
						msg.what=GET_OTHERINFO_ERR;
					}	
				}else{
					msg.obj = "获取其他信息失败";
					msg.what=GET_OTHERINFO_ERR;
				}
				// The result goes through the handler so that the toast and startActivity run on
				// the handler's Looper, not on whatever thread invokes the callback.
				otherInfoHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}
	private final int GET_OTHERINFO_OK=1000;
	private final int GET_OTHERINFO_ERR=1001;
	/**
	 * The handler is created at field initialization with no Looper argument, so it is bound to
	 * the Looper of the thread that constructs the adapter.
	 */
	private Handler otherInfoHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GET_OTHERINFO_OK:
				if(StringUtil.isEmpty(telphone)){
					ToastManager.getInstance(context).showToast("手机号码未设置");
				}else{
					if(isCall){
						Uri callUri = Uri.parse("tel:"+telphone);
						// ACTION_DIAL only fills the dialer with the number; the user still has to
						// place the call.
						Intent intentCall = new Intent(Intent.ACTION_DIAL,callUri);
						context.startActivity(intentCall);
					}else{
						Uri smsToUri = Uri.parse("smsto:"+telphone);
						Intent intentMsg = new Intent(Intent.ACTION_SENDTO,smsToUri);
						context.startActivity(intentMsg);
					}
				}
				break;
			case GET_OTHERINFO_ERR:
				ToastManager.getInstance(context).showToast((String)msg.obj);
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	
}
