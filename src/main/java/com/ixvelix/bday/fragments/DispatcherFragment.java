/*
 * Base fragment that inflates a subclass-supplied layout, reports analytics events through the
 * application's tracker, and forwards listener registration and event firing to a private
 * Dispatcher. The tracker is only assigned in onActivityCreated, so analytics calls depend on that
 * callback having run. Detaching clears every registered listener, so none of them fire after
 * detach.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.utils.Dispatcher;

import analytics.EventBuilder;
import analytics.HitBuilder;
import analytics.Tracker;

public class DispatcherFragment extends Fragment implements IDispatcher {
    /**
     * Null until onActivityCreated assigns it from the application.
     */
    public Tracker _gaTracker;

    /**
     * Static, so one flag governs transition animations for every instance of every subclass.
     */
    public static boolean withAnim = true;

    /**
     * Builds a single event hit and sends it; _gaTracker must already be set, meaning
     * onActivityCreated has run.
     */
    public void sendAnalyticsAction(String category, String action, String label) {
        HitBuilder<EventBuilder> builder = new EventBuilder();
        // event category, action and label
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        _gaTracker.send(builder.build());
    }

    /**
     * Subclasses must override this; onCreateView calls it, so a subclass without an override
     * fails while its view is being created.
     */
    public int getLayoutId() {
        throw new IllegalArgumentException("You have to override getLayoutId in subclasses of DispatcherFragment");
    }

    public BaseActivity.Loader getLoader() {
        return SharedComponents.getLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _gaTracker = ((BdayApplication)getActivity().getApplication()).getTracker();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops every listener so the dispatcher keeps no references once the fragment is
        // detached.
        removeAllListeners();
    }

    public boolean onBackPressed() {
        return true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (!withAnim) {
            // An anonymous Animation with zero duration and no transformation replaces the default
            // transition, so the fragment enters or leaves without visible animation.
            return new Animation() { };
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout params are not resolved
        // against container.
        return inflater.inflate(getLayoutId(), null);
    }

    /**
     * Each fragment owns its own dispatcher; the add, fire and remove methods below delegate to it
     * while holding this fragment's lock.
     */
    private IDispatcher _dispatcher = new Dispatcher();

    @Override
    public synchronized void addEventListener(String action, ILoadListener listener) {
        _dispatcher.addEventListener(action, listener);
    }

    @Override
    public synchronized void addEventListener(String action, ISelectListener listener) {
        _dispatcher.addEventListener(action, listener);
    }

    @Override
    public synchronized void fireItemLoadEvent(String action, Object item) {
        _dispatcher.fireItemLoadEvent(action, item);
    }

    @Override
    public synchronized void fireItemSelectEvent(String action, Object item) {
        _dispatcher.fireItemSelectEvent(action, item);
    }

    @Override
    public void removeAllListeners() {
        _dispatcher.removeAllListeners();
    }

    @Override
    public synchronized void removeEventListener(String action, ILoadListener listener) {
        _dispatcher.removeEventListener(action, listener);
    }


    @Override
    public synchronized void removeEventListener(String action, ISelectListener listener) {
        _dispatcher.removeEventListener(action, listener);
    }
}
