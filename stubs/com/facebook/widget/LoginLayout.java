// Stand-in for com.facebook.widget.LoginLayout, a login view the app's legacy LoginManager builds in code
// (no Facebook SDK version has it): like the 3.x LoginButton, its LoginClickListener starts a login (see
// com.facebook.login.LoginManager) from the fragment set with setFragment (support or androidx), or else
// from the view's activity.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.List;

public class LoginLayout extends FrameLayout {

    private List<String> readPermissions = Collections.emptyList();
    private Object fragment;

    public LoginLayout(Context context) {
        this(context, null);
    }

    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new LoginClickListener());
    }

    public void setFragment(Object fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public class LoginClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logIn(fragment != null ? fragment : getContext(), readPermissions);
        }
    }
}
