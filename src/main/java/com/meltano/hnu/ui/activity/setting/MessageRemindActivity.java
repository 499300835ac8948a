/*
 * Edits four notification and loading preferences, stored as "ON"/"OFF" strings in DE's global
 * variables. onCreate runs findViews, initView and setViewClick in that order. First the views are
 * looked up with the settings area hidden. Next the check states are filled from the stored values
 * and the area is shown. Only then are the change listeners attached, so filling the boxes writes
 * nothing back. Each later toggle stores its new value at once.
 */
package com.meltano.hnu.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.listener.OnClickAvoidForceListener;
import com.meltano.hnu.uitls.WindowTitleUtil;

public class MessageRemindActivity extends BaseMSCActivity {
	private CheckBox ckbSound, ckbVibrate, ckbAuto,ckWifiPic;
	private LinearLayout allLayout;
	private View backBtn;
	private TextView topTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_messremind);
		findViews();
		initView();
		setViewClick();
	}

	private void findViews() {
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		backBtn = WindowTitleUtil.getLeftBackLayout(MessageRemindActivity.this);
		backBtn.setVisibility(View.VISIBLE);
		allLayout = (LinearLayout) findViewById(R.id.layout_messremind);
		ckbSound = (CheckBox) findViewById(R.id.chkbox_sound);
		ckbVibrate = (CheckBox) findViewById(R.id.chkbox_vibrate);
		ckbAuto = (CheckBox) findViewById(R.id.chkbox_start);
		ckWifiPic = (CheckBox) findViewById(R.id.chkbox_wifi_load);
		// Hidden here and shown again at the end of initView, once every box holds its stored
		// state.
		allLayout.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		topTitleTextView.setText(getResources().getString(
				R.string.setting_sound));
		// Sound, vibrate and auto-start count as on unless stored as "OFF", so a missing value
		// checks the box. Wi-Fi image loading works the other way and stays unchecked unless
		// stored as "ON".
		ckbSound.setChecked(!"OFF".equals(DE.getGlobalVar("ISSOUND")));
		ckbVibrate.setChecked(!"OFF".equals(DE.getGlobalVar("ISVIBRATE")));
		ckbAuto.setChecked(!"OFF".equals(DE.getGlobalVar("ISAUTOSTART")));
		ckWifiPic.setChecked("ON".equals(DE.getGlobalVar("ISWIFILOADPIC")));
		allLayout.setVisibility(View.VISIBLE);
	}

	private void setViewClick() {
		backBtn.setOnClickListener(onClickAvoidForceListener);
		ckbSound.setOnCheckedChangeListener(onCheckedChangeListener);
		ckbVibrate.setOnCheckedChangeListener(onCheckedChangeListener);
		ckbAuto.setOnCheckedChangeListener(onCheckedChangeListener);
		ckWifiPic.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * One listener serves all four boxes and chooses the key by view id; an unrecognised id
	 * changes nothing.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			if (id==R.id.chkbox_sound) {
				DE.setGlobalVar("ISSOUND", isChecked ? "ON" : "OFF");
			} else if (id==R.id.chkbox_vibrate) {
				DE.setGlobalVar("ISVIBRATE", isChecked ? "ON" : "OFF");
			} else if (id==R.id.chkbox_start) {
				DE.setGlobalVar("ISAUTOSTART", isChecked ? "ON" : "OFF");
			} else if (id==R.id.chkbox_wifi_load) {
				DE.setGlobalVar("ISWIFILOADPIC", isChecked ? "ON" : "OFF");
			}
		}
	};

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View view) {
			if(view.getId()==R.id.common_top_left_layout){
				finish();
			}
		}
	};
}
