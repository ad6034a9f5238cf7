// Stand-in for the Facebook SDK 3.x com.facebook.widget.LoginButton (older screens): a Button whose
// default click listener, LoginClickListener, starts a login (see com.facebook.login.LoginManager) from
// the fragment set with setFragment, or else from the button's activity.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Log in with Facebook");
        setOnClickListener(new LoginClickListener());
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public class LoginClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // This always starts a login; the 3.x button asks to log out instead when a session is
            // open.
            LoginManager.getInstance().logIn(fragment != null ? fragment : getContext(), readPermissions);
        }
    }
}
