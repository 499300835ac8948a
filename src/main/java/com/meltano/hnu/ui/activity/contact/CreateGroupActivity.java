/*
 * Builds a new group from a name, a type checkbox, optional tags, an optional group to mount
 * under, and the members held in the shared DE added-members list, then sends it to the server.
 * Members and tags are chosen in other activities. AddMemberContactActivity edits the shared list,
 * which onResume reads again, while MultiSelectActivity and MountGroupActivity return their
 * choices through onActivityResult. Server callbacks only post a message to handler, which shows
 * the outcome and, after a successful create, refreshes the local contacts before returning to
 * MainActivity. Each path that finishes this screen first clears the shared member list.
 */
package com.meltano.hnu.ui.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.dataengine.ServerCallback;
import com.meltano.hnu.dataengine.ServerEngine;
import com.meltano.hnu.entity.Group;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.adapter.AddMemberBottomAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.MyScrollView;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;
import com.meltano.hnu.uitls.ormLite.Contact;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建群组
 */
public class CreateGroupActivity extends BaseMSCActivity {

	/**
	 * Message codes for the contact refresh. They must differ from CREATE_OK and CREATE_ERR
	 * because all four codes share one handler.
	 */
	private final static int UPDATA_CONTACTS_SUC = 1011;
	private final static int UPDATA_CONTACTS_ERR = 1010;

	private CheckBox checkBox;
	private TextView tvMemberTitle;
	private EditText editText;
	private View LayoutMount;
	private ImageView ivGroupHeadImg;
	private TextView tvMount;
	private View lin_btn;
	private Toast toast;

	private GridView gvMembers;

	private AddMemberBottomAdapter bottomAdapter;
	private Group toMountGroup;
	private TextView tvSetTags;
	/**
	 * Set when a create request is sent, so repeated taps on 完成 send only one request. Only a
	 * failed create clears it, so after a success further taps send nothing.
	 */
	private boolean locked = false;
	private String groupType = "";
	private String groupName = "";

	private final int CREATE_OK = 1000;
	private final int CREATE_ERR = 1001;

	/**
	 * Tag choices, loaded from the dictionary in initData and replaced as a whole by
	 * MultiSelectActivity's reply; getTags reads their selected flags.
	 */
	private ArrayList<Option> tagOptions = new ArrayList<Option>();

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lin_common_right_function:
				// Type "2" goes with the checked box, which also shows the mount row, and "1"
				// otherwise. CreateGroup checks the name.
				groupName = editText.getText().toString();
				if (checkBox.isChecked()) {
					groupType = "2";
				} else {
					groupType = "1";
				}
				CreateGroup();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Created in a field initializer, so it is bound to the thread that creates the activity.
	 * Server callbacks post here so that toasts and navigation run on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_OK:
				// The toast mentions invitations only when members were added. The shared list is
				// cleared before the contact refresh starts.
				if (DE.getAddedMembers().size() > 0) {
					Toast.makeText(CreateGroupActivity.this, "群组创建成功,邀请入群信息已发送，待通过后入群！", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CreateGroupActivity.this, "群组创建成功！", Toast.LENGTH_LONG).show();
				}
				// 清空
				DE.getAddedMembers().clear();
				updataLoackContacts();
				break;
			case CREATE_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast("群组创建失败");
				// Unlocking lets the user retry with another tap on 完成.
				locked = false;
				break;
			case UPDATA_CONTACTS_SUC:
				// 通讯录更新成功
				Intent mainIntent = new Intent(CreateGroupActivity.this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				finish();
				break;
			case UPDATA_CONTACTS_ERR:
				// The group already exists at this point, but the screen stays open and locked
				// stays true.
				showToast("通讯录更新失败！");
				break;

			default:
				break;
			}

			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_group);
		// initView runs before initData, so the first grid shows the shared list as it stands.
		// Tags load afterwards, which works because they are only read on click.
		initView();
		initData();

	}

	private void initData() {

		getIntent().getStringExtra("groupType");
		// Sets the shared add-member mode to group creation, replacing the "createChat" mode that
		// the student screen sets.
		DE.setAddMemberType("createGroup");

		try {
			List<DictDataAccount> dicts = DictDataAccountDao.queryDictDataAccount("8");
			// Each dictionary row becomes an Option built from its name and value. If SQLException
			// is thrown, the list stays empty and the tag picker gets no choices.
			for (DictDataAccount dict : dicts) {
				tagOptions.add(new Option(dict.getDictdataName(), dict.getDictdataValue()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Member-grid preview: at most the first five added members, then one Contact flagged isSplit
	 * at the end. With 8 members it holds 5 + 1 = 6 items, with 3 it holds 4, and with none only
	 * the split item.
	 */
	private List<Contact> getShowMembers() {

		List<Contact> contacts = new ArrayList<Contact>();

		int size = 5;
		if (DE.getAddedMembers().size() <= 5) {
			size = DE.getAddedMembers().size();
		}
		for (int i = 0; i < size; i++) {
			contacts.add(DE.getAddedMembers().get(i));
		}

		Contact contact = new Contact();
		contact.isSplit = true;
		contacts.add(contact);

		return contacts;
	}

	private void initView() {

		TextView tittleView = (TextView) findViewById(R.id.common_title_view);
		tittleView.setText("创建群");
		View viewLeft = findViewById(R.id.common_top_left_layout);
		viewLeft.setVisibility(View.VISIBLE);
		View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setVisibility(View.VISIBLE);
		commonLeftReturnView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DE.getAddedMembers().clear();
				finish();
			}
		});

		// 添加人员
		tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);

		// 添加的群成员
		gvMembers = (GridView) findViewById(R.id.gv_members);
		bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
		gvMembers.setAdapter(bottomAdapter);
		// Any cell, the split item included, opens the member picker, and onResume shows the
		// changes.
		gvMembers.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();
				intent.setClass(CreateGroupActivity.this, AddMemberContactActivity.class);
				startActivity(intent);
			}
		});

		checkBox = (CheckBox) findViewById(R.id.checkbox_group_type);
		editText = (EditText) findViewById(R.id.groupName_editText);
		ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
		LayoutMount = findViewById(R.id.layout_mount);
		tvMount = (TextView) findViewById(R.id.tv_mount);
		tvMount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvSetTags = (TextView) findViewById(R.id.tv_set_tags);
		lin_btn = WindowTitleUtil.getRightLayout(this, "完成");
		lin_btn.setOnClickListener(onClickListener);

		MyScrollView scrollView = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
		scrollView.setGestureDetector(mGestureDetector);

		tvMount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (toMountGroup != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("toMountGroup", toMountGroup);
					intent.putExtras(bundle);
				}
				intent.setClass(CreateGroupActivity.this, MountGroupActivity.class);
				// The mount and tag pickers both use request code 0, so onActivityResult tells
				// them apart by result code alone.
				startActivityForResult(intent, 0);
			}
		});

		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LayoutMount.setVisibility(View.VISIBLE);
				} else {
					LayoutMount.setVisibility(View.GONE);
				}
			}
		});

		tvSetTags.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("options", tagOptions);
				intent.putExtras(bundle);
				intent.setClass(CreateGroupActivity.this, MultiSelectActivity.class);
				startActivityForResult(intent, 0);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume, including the first one after onCreate, because
		// AddMemberContactActivity may have changed the shared list.
		bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
		gvMembers.setAdapter(bottomAdapter);
		bottomAdapter.notifyDataSetChanged();
		tvMemberTitle.setText("添加群成员 ( " + DE.getAddedMembers().size() + "人 )");
	}

	/**
	 * Joins the selected option names with commas and drops the last comma: selecting A and C
	 * gives "A,C", and selecting none gives "".
	 */
	private String getTags() {
		StringBuffer sb = new StringBuffer();
		for (Option option : tagOptions) {
			if (option.isSelected()) {
				sb.append(option.getOptionName()).append(",");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	private void CreateGroup() {

		// The name must be 2 to 12 characters inclusive, so a 13-character name is refused. This
		// check runs before the lock, so a bad name does not block later tries.
		if (groupName == null || groupName.length() < 2 || groupName.length() > 12) {
			ToastManager.getInstance(this).showToast("请输入正确的群名称！");
			return;
		}

		if (!locked) {
			locked = true;

			showProgress();
			Map<String, Object> data = new HashMap<String, Object>();

			data.put("groupType", groupType);
			data.put("userIds", getUserIds());
			data.put("groupName", groupName);
			data.put("groupTags", getTags());
			// Null when no group was picked in MountGroupActivity.
			data.put("toMountGroupId",
					toMountGroup == null ? null : toMountGroup.getGroupId());

			ServerEngine.serverCall("createGrp", data, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
						String desc, Map<String, Object> request_params) {

					Message msg = Message.obtain();
					// Only the success flag is used; code and desc are not read here.
					msg.what = success ? CREATE_OK : CREATE_ERR;
					handler.sendMessage(msg);
					return true;
				}
			});
		}

	}

	/**
	 * Builds a comma list of the current user's ID followed by each added member's ID: user "u1"
	 * with members "a" and "b" gives "u1,a,b". The user's ID is always appended first, so there is
	 * always a trailing comma to remove, even with no members.
	 */
	private String getUserIds() {
		StringBuffer sb = new StringBuffer();
		sb.append(DE.getUserId()).append(",");
		for (Contact contact : DE.getAddedMembers()) {
			sb.append(contact.ID).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// RESULT_OK is the mount picker's reply. A returned group replaces the current one,
			// and its name is shown.
			Bundle bundle = data.getExtras();
			Group resultGroup = (Group) bundle.get("toMountGroup");
			if (resultGroup != null) {
				toMountGroup = resultGroup;
				tvMount.setText(toMountGroup.getGroupName());
			}
			break;

		case 10003:

			// Result code 10003 carries the whole option list back, so it replaces tagOptions,
			// selection flags included.
			tagOptions.clear();
			ArrayList<Option> resultOptions = (ArrayList<Option>) data.getSerializableExtra("options");
			tagOptions.addAll(resultOptions);
			break;

		default:
			break;
		}
	}

	/**
	 * 刷新通讯录
	 */
	private void updataLoackContacts() {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The stored version is kept per real user ID, and "0" is sent when none is stored.
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
		if (addressBookVersion == null) {
			addressBookVersion = "0";
		}
		paraMap.put("AddressBookVersion", addressBookVersion);
		showProgress();
		ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Message message = Message.obtain();
				if (success) {
					try {
						// The "txl" part of the reply updates the local contact database. Any
						// exception there becomes UPDATA_CONTACTS_ERR instead of leaving the
						// callback.
						DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true, null,
								null);
						message.what = UPDATA_CONTACTS_SUC;
					} catch (Exception e) {
						message.what = UPDATA_CONTACTS_ERR;
					}
				} else {
					message.what = UPDATA_CONTACTS_ERR;
				}
				handler.sendMessage(message);
				return true;
			}
		}, false);
	}

	@Override
	public void onBackPressed() {
		// Clears the shared list so members chosen here do not carry into the next add-member
		// flow.
		DE.getAddedMembers().clear();
		finish();
		super.onBackPressed();
	}

}
