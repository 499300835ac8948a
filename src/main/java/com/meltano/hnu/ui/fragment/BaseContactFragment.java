/*
 * Base for contact screens that shows a loading dialog which cannot be cancelled, with its text
 * set before the base onCreate runs.
 */
package com.meltano.hnu.ui.fragment;

import android.os.Bundle;

import com.meltano.hnu.ui.base.BaseMSCFragment;

public abstract class BaseContactFragment extends BaseMSCFragment  {


	protected static int contactMode = 0;


	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		isShowDialg=true;
		isCanCancel=false;
		dialogText="正在加载联系人，请稍候...";
        super.onCreate(savedInstanceState);
    }
	
}
