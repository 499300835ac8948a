/*
 * Lets the user choose who may add them as a friend, using two checkboxes. The boxes start from
 * the global "friendRange" value. The confirm button sends both choices to the server, which
 * stores the new range locally only on success. The result reaches mHandler on the main thread,
 * which closes the progress indicator and shows a toast.
 */
package com.meltano.hnu.ui.activity.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

public class FriendSettingActivity extends BaseMSCActivity {

	/**
	 * Message codes that the server callback sets as msg.what, for mHandler to switch on.
	 */
	private static final int SETTING_OK = 1001;
	private static final int SETTING_ERROR = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_setting);

		((TextView) findViewById(R.id.common_title_view)).setText("好友设置");

		teacherCheck = (CheckBox) findViewById(R.id.agree_all_checkbox);
		studentCheck = (CheckBox) findViewById(R.id.agree_some_checkbox);
		queryBtn = (Button) findViewById(R.id.query);
		View backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Decodes the stored range: "T" checks the first box only, "S" the second only, "TS" both;
		// blank or any other value clears both.
		String typpe = DE.getGlobalVar("friendRange");
		if (StringUtil.isBlank(typpe)) {
			teacherCheck.setChecked(false);
			studentCheck.setChecked(false);
		} else if ("S".equals(typpe)) {
			teacherCheck.setChecked(false);
			studentCheck.setChecked(true);
		} else if ("T".equals(typpe)) {
			teacherCheck.setChecked(true);
			studentCheck.setChecked(false);
		} else if ("TS".equals(typpe)) {
			teacherCheck.setChecked(true);
			studentCheck.setChecked(true);
		} else {
			teacherCheck.setChecked(false);
			studentCheck.setChecked(false);
		}

		queryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateFriendConfig();
			}

		});

	}

	private CheckBox teacherCheck;
	private CheckBox studentCheck;
	private Button queryBtn;

	/**
	 *更新加好友设置
	 */
	private void updateFriendConfig() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		showProgress();
		// Sends "1" when at least one box is checked and "0" when neither is.
		paraMap.put("isFriendAccept", teacherCheck.isChecked()
				|| studentCheck.isChecked() ? "1" : "0");
		// Encodes the four box combinations as the same strings onCreate decodes ("TS", "T", "S",
		// or "" for none), so reopening the screen restores the saved choice.
		if (teacherCheck.isChecked() && studentCheck.isChecked())
			paraMap.put("friendRange", "TS");

		else if (teacherCheck.isChecked() && !studentCheck.isChecked())
			paraMap.put("friendRange", "T");
		else if (studentCheck.isChecked() && !teacherCheck.isChecked())
			paraMap.put("friendRange", "S");
		else
			paraMap.put("friendRange", "");

		// Read before the call and kept final so the callback can store exactly the value that was
		// sent.
		final String type = paraMap.get("friendRange").toString();
		ServerEngine.serverCall("updateFriendConfig", paraMap,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String serverUniName,
							Map<String, Object> res, boolean is_success_data,
							int error, String error_info,
							Map<String, Object> params) {

						Message msg = Message.obtain();
						if (is_success_data) {
							msg.what = SETTING_OK;
							// The global value changes only on server success; after a failure it
							// keeps the previous setting, even though the checkboxes still show
							// the user's edits.
							DE.setGlobalVar("friendRange", type);
							mHandler.sendMessage(msg);
						} else {
							msg.what = SETTING_ERROR;
							mHandler.sendMessage(msg);
						}

						return true;
					}
				}, false);

	}

	/**
	 * Built on the main thread, so the progress and toast calls run there whichever thread the
	 * server callback used.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SETTING_OK:
				closeProgress();
				ToastManager.getInstance(FriendSettingActivity.this).showToast(
						"设置成功");
				break;
			case SETTING_ERROR:
				closeProgress();
				ToastManager.getInstance(FriendSettingActivity.this).showToast(
						"设置失败，请检查您的网络");
				break;
			default:
				break;
			}
			return false;
		}
	});
}
