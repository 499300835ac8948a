/*
 * Shows a titled list of Option objects passed in the extra "options" and lets the user toggle
 * each one. A tap flips the option's selected flag in place and redraws the list. The right-hand
 * confirm button returns the same list with result code 10003. The back button and the back key
 * both return result code 1 without data.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.ui.adapter.MultiSelectAdapter;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.ArrayList;

/**
 * 多选
 */
public class MultiSelectActivity extends BaseMSCActivity {

    private MultiSelectAdapter multiSelectAdapter;

    /**
     * The list the adapter shows and the click handler toggles; this same object is put into the
     * confirm result, so it carries the selections.
     */
    ArrayList<Option> options;

    private ListView lvOptions;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multi_select);
        initData();
        initView();
    }

    private void initData() {
        if (getIntent().getExtras() != null) {
            options = (ArrayList<Option>) getIntent().getExtras()
                    .get("options");
        }
        // Read even when extras are null; the title is then null.
        title = getIntent().getStringExtra("title");
    }

    public void initView() {
        final TextView tvTitle = (TextView) findViewById(R.id.common_title_view);
        tvTitle.setText(title);
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        final View commonLeftReturnView = WindowTitleUtil
                .getLeftBackLayout(this);
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 1 marks a cancel, the same as onBackPressed; no intent is attached.
                setResult(1);
                finish();
            }
        });
        lvOptions = (ListView) this.findViewById(R.id.lv_options);
        multiSelectAdapter = new MultiSelectAdapter(this,
                this.getImageFetcherInstance(this), options);
        lvOptions.setAdapter(multiSelectAdapter);
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option otherOption = (Option) parent.getItemAtPosition(position);
                // Flips the flag on the option object itself, then notifyDataSetChanged redraws
                // the row.
                otherOption.setSelected(!otherOption.isSelected());
                multiSelectAdapter.notifyDataSetChanged();
            }
        });
        View lin_Btn = WindowTitleUtil.getRightLayout(this, "确定");
        lin_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("options", options);
                intent.putExtras(bundle);
                // The caller must check for 10003 to tell a confirm from the cancel code 1.
                setResult(10003, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // setResult runs before super.onBackPressed, so the cancel code is set before the activity
        // finishes.
        setResult(1);
        super.onBackPressed();
    }


}
