// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. A link can always be shown; the
// share ends, on the main looper, at the registered callback: a success (the FacebookSdk test account
// posted it) when a test set an account, otherwise a cancel. Shared content is kept for tests.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private static final List<ShareLinkContent> SHARED = Collections.synchronizedList(new ArrayList<ShareLinkContent>());

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The callbackManager is ignored, so the result goes straight to this callback and not
        // through CallbackManager.onActivityResult as in the SDK.
        this.callback = callback;
    }

    /**
     * The mode is ignored, while the SDK picks a native, web or feed dialog by it.
     */
    public void show(final ShareLinkContent content, Mode mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null || activity.isDestroyed()) return;
                if (FacebookSdk.getTestAccount() != null) {
                    SHARED.add(content);
                    callback.onSuccess(new Sharer.Result(Integer.toString(SHARED.size())));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /** Test API: the links shared so far (through the test account), oldest first. */
    public static List<ShareLinkContent> getSharedContents() {
        return SHARED;
    }
}
