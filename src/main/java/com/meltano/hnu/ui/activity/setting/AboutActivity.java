/*
 * Shows the app name with the current version, in the form "name(vX)", under the about title, and
 * finishes when the left back layout is tapped. The version string comes from MSCApplication for
 * this activity.
 */
package com.meltano.hnu.ui.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.WindowTitleUtil;

public class AboutActivity extends BaseMSCActivity {
	private TextView topTitleTextView;
	private View backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_about);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		backBtn = WindowTitleUtil.getLeftBackLayout(AboutActivity.this);
		TextView tx=(TextView) findViewById(R.id.about_version_text);
		String currentVersion = MSCApplication.getInstance().getVersionCode(AboutActivity.this);
		tx.setText(getResources().getString(R.string.app_name)+"(v"+currentVersion+")");
		topTitleTextView.setText(getResources().getString(R.string.setting_about));
		backBtn.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId()==R.id.common_top_left_layout){
				finish();
			}
		}
	};

	/**
	 * Every key is reported as handled by returning true. Only the back key is also passed on to
	 * the default Activity handling, so other keys get no further processing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
