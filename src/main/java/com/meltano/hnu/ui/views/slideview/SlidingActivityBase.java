/*
 * Contract for an activity that hosts a SlidingMenu: it sets the view shown behind the content and
 * opens, closes or toggles the primary and secondary menus.
 */
package com.meltano.hnu.ui.views.slideview;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

    void setBehindContentView(int id);

    void setBehindContentView(View v, ViewGroup.LayoutParams params);

    void setBehindContentView(View v);

    SlidingMenu getSlidingMenu();

    void toggle();

    void showContent();

    void showMenu();

    void showSecondaryMenu();

    void setSlidingActionBarEnabled(boolean b);

}
