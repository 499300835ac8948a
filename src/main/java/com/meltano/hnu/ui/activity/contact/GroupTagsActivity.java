/*
 * Shows the selected entries of an Option list, passed in the "tagOptions" extra, as tags on a
 * SatelliteView, and toasts a tag's name when it is touched. initData builds the tags from the
 * selected options before initView hands that list to the view. A result with code 10003 replaces
 * the options with the returned list, rebuilds the same tags list through fromOptions and redraws.
 * The back key and the title bar's back button both finish the screen.
 */
package com.meltano.hnu.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.entity.Option;
import com.meltano.hnu.entity.Tag;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.ui.views.SatelliteView;
import com.meltano.hnu.uitls.ToastManager;
import com.meltano.hnu.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupTagsActivity extends BaseMSCActivity {

    private SatelliteView svTags;
    /**
     * The very list given to svTags; fromOptions clears and refills this same instance.
     */
    private ArrayList<Tag> tags = new ArrayList<>();
    private ArrayList<Option> options = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_tags);
        initData();
        initView();
    }


    private void initData() {
        // The launching intent must carry "tagOptions"; if it is absent this is null and the loop
        // below throws.
        options = (ArrayList<Option>) getIntent().getSerializableExtra("tagOptions");
        // Only selected options become tags: of three options with two selected, two tags are
        // made, each from the option's name and value.
        for (Option option : options) {
            if (option.isSelected()) {
                tags.add(new Tag(option.getOptionName(), option.getOptionValue()));
            }
        }
    }

    public void initView() {
        ((TextView)findViewById(R.id.common_title_view)).setText("群标签");
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        View commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnPrevious();
            }
        });

        svTags = (SatelliteView) findViewById(R.id.sv_tags);
        svTags.setTags(tags);
        svTags.setSatelliteTouchListener(new SatelliteView.SatelliteTouchListener() {
            @Override
            public void onTouched(Tag tag) {
                ToastManager.getInstance(GroupTagsActivity.this).showToast(tag.getName());
            }
        });

    }


    private void returnPrevious() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode, not requestCode; only 10003 changes anything.
        switch (resultCode) {
            case 10003:
            {
                ArrayList<Option> list = (ArrayList<Option>) data.getExtras().get("options");
                options.clear();
                // Cleared and refilled in place, so fromOptions reads the returned selection.
                options.addAll(list);
                svTags.setTags(fromOptions());
                svTags.postInvalidate();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bl = false;
        // Back is consumed (true) and closes through returnPrevious; every other key gets the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnPrevious();
                bl = true;
                break;
            default:
                bl = super.onKeyDown(keyCode, event);
                break;
        }
        return bl;
    }

    private List<Tag> fromOptions() {
        tags.clear();
        for (Option option : options) {
            if (option.isSelected()) {
                tags.add(new Tag(option.getOptionName(), option.getOptionValue()));
            }
        }
        return tags;
    }


}
