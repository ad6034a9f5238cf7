/*
 * Same relay as LifecycleFragment, but for an androidx Fragment and a FragmentActivity. Each
 * lifecycle handler calls the superclass, sets state to the stage number, then calls every
 * registered LifecycleCallback. On save, each callback writes a sub-bundle that is filed under its
 * key, and on create it gets that sub-bundle back. The static weak map links an activity to its
 * fragment without keeping either one alive.
 */
package gms.api.internal;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLifecycleFragment extends Fragment implements LifecycleHost {
    /**
     * Both the activity key and the fragment value are held weakly, so an entry does not keep
     * either from being collected.
     */
    public static final WeakHashMap<FragmentActivity, WeakReference<SupportLifecycleFragment>> fragmentsByActivity = new WeakHashMap<>();
    /**
     * A map key names a callback and also its sub-bundle in saved state; single map calls are
     * synchronized.
     */
    public final Map<String, LifecycleCallback> lifecycleCallbacks = Collections.synchronizedMap(new ArrayMap());
    @Nullable
    public Bundle savedState;
    /**
     * 0 before create; the handlers set 1 created, 2 started, 3 resumed, 4 stopped and 5
     * destroyed.
     */
    public int state = 0;

    @Override
    public final void dump(String str, @Nullable FileDescriptor fileDescriptor, PrintWriter printWriter, @Nullable String[] strArr) {
        super.dump(str, fileDescriptor, printWriter, strArr);
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.a(str, fileDescriptor, printWriter, strArr);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.b(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.state = 1;
        // Kept on the fragment as well as being handed to the callbacks below.
        this.savedState = bundle;
        for (Map.Entry<String, LifecycleCallback> entry : this.lifecycleCallbacks.entrySet()) {
            // A fresh create gives each callback null; a restore gives it only the sub-bundle
            // filed under its own key.
            entry.getValue().c(bundle != null ? bundle.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.state = 5;
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.getClass();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.state = 3;
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.d();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // With no outState bundle, no callback gets a chance to save.
        if (bundle == null) {
            return;
        }
        for (Map.Entry<String, LifecycleCallback> entry : this.lifecycleCallbacks.entrySet()) {
            // A separate bundle for each callback keeps identical keys from two callbacks from
            // clashing.
            Bundle bundle2 = new Bundle();
            entry.getValue().e(bundle2);
            // Filed under the callback's key, so onCreate can hand it back to the same callback.
            bundle.putBundle(entry.getKey(), bundle2);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.state = 2;
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.f();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.state = 4;
        for (LifecycleCallback callback : this.lifecycleCallbacks.values()) {
            callback.g();
        }
    }
}
