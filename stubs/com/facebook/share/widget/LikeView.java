// Stand-in for the Facebook SDK's com.facebook.share.widget.LikeView: a plain view in the toolbar.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        // It shows nothing and takes no object to like.
        super(context, attrs);
    }
}
