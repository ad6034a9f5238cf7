// Replacement for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (no registry
// serves it): a view holding a menu behind the content. While the menu shows it is visible and the
// content is slid aside; showing and hiding it tell the open / close listeners. The touch mode is kept
// but no drag gesture opens the menu (toggle, showMenu and showContent do).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean menuShowing;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        if (menuShowing) return;
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        // The content jumps at once by a fixed 80% of the view's width, where the library scrolls
        // it aside with an animation.
        above.setTranslationX(getWidth() * 0.8f);
        if (openListener != null) openListener.onOpen();
    }

    public void showContent() {
        if (!menuShowing) return;
        menuShowing = false;
        behind.setVisibility(GONE);
        above.setTranslationX(0);
        if (closeListener != null) closeListener.onClose();
    }

    public void toggle() {
        if (menuShowing) showContent();
        else showMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /** Drops the listeners and closes the menu without telling them. */
    public void clear() {
        openListener = null;
        closeListener = null;
        showContent();
    }
}
