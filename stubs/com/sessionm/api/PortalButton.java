// Replacement for the SessionM SDK's com.sessionm.api.PortalButton (the rewards-portal button in the menu
// layout): a plain Button whose look is the resource given to setResourceId.
package com.sessionm.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PortalButton extends Button {

    public PortalButton(Context context) {
        this(context, null);
    }

    public PortalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceId(int resourceId) {
        setBackgroundResource(resourceId);
    }
}
