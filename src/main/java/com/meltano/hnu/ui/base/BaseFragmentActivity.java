package com.meltano.hnu.ui.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base for activities that host support fragments or loaders and need none of BaseMSCActivity's
 * helpers. Sets no content view, so subclasses can request window features after super.onCreate.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
