/*
 * Holds app-wide weak references to the current floating action menu and loader, so screens can
 * reach them without keeping an activity alive. The menu may be stored as a ViewStub. The first
 * lookup inflates it, finds the view with id fab inside, and stores that instead. setFabMenu and
 * setLoader must be called before the getters, since the stored references are read without a null
 * check.
 */
package com.ixvelix.bday.ui;

import android.view.View;
import android.view.ViewStub;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.ref.WeakReference;

public class SharedComponents {

    public static WeakReference<BaseActivity.Loader> _loader;
    public static WeakReference<View> _fabMenu;

    public static void setFabMenu(View fab) {
        _fabMenu = new WeakReference<>(fab);
    }

    public static void setLoader(BaseActivity.Loader loader) {
        _loader = new WeakReference<>(loader);
    }

    /**
     * On first use this inflates the stub and hides the new menu before reporting its open state.
     * Later calls read the menu directly.
     */
    public static boolean isFabMenuOpen() {
        if (_fabMenu.get() != null) {
            View v = _fabMenu.get();
            if (v instanceof ViewStub) {
                v = ((ViewStub) v).inflate();
                v = v.findViewById(R.id.fab);
                _fabMenu = new WeakReference<>(v);
                v.setVisibility(View.GONE);
                return ((FloatingActionMenu) v).isOpened();
            } else {
                return ((FloatingActionMenu) getFabMenu()).isOpened();
            }
        } else
            return false;
    }


    public static void closeFab() {
        ((FloatingActionMenu) getFabMenu()).close(true);
    }

    /**
     * Unlike isFabMenuOpen, inflating here leaves the menu visible. A null result means the stored
     * view was collected.
     */
    public static View getFabMenu() {
        if (_fabMenu.get() != null) {
            View v = _fabMenu.get();
            if (v instanceof ViewStub) {
                v = ((ViewStub) v).inflate();
                v = v.findViewById(R.id.fab);
                _fabMenu = new WeakReference<>(v);
            }
            return v;
        }
        return null;
    }

    public static BaseActivity.Loader getLoader() {
        if (_loader.get() != null)
            return _loader.get();
        else
            return null;
    }
}
