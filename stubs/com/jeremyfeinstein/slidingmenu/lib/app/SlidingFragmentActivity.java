// Replacement for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity
// (no registry serves it): an androidx FragmentActivity whose content view sits in a SlidingMenu, with the
// menu's view given by setBehindContentView.
package com.jeremyfeinstein.slidingmenu.lib.app;

import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) slidingMenu = new SlidingMenu(this);
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSlidingMenu().setContent(view);
        super.setContentView(getSlidingMenu(), params);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * Nothing checks that a menu view was set, whereas the library's activity throws an
     * IllegalStateException after onCreate if setBehindContentView was not called.
     */
    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }
}
