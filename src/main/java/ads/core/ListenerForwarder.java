/*
 * Extends the listener bundle so that notifyListeners sends ExtraEventListener.onExtraEvent
 * through the ListenerDispatcher the bundle was built with.
 */
package ads.core;

public final class ListenerForwarder extends ListenerBundle {

    public final ListenerDispatcher listener;

    public ListenerForwarder(AdClickDispatcher clickDispatcher, AdImpressionDispatcher impressionDispatcher, AdLoadDispatcher loadDispatcher, AdOpenDispatcher openDispatcher, AdRewardDispatcher rewardDispatcher, AdLifecycleDispatcher lifecycleDispatcher, com.google.android.gms.internal.ads.c2_2 extraComponent, ListenerDispatcher dispatcher, AdFailureDispatcher failureDispatcher) {
        super(clickDispatcher, impressionDispatcher, loadDispatcher, openDispatcher, rewardDispatcher, lifecycleDispatcher, extraComponent, dispatcher, failureDispatcher);
        // The same dispatcher goes to the superclass and is kept here so notifyListeners can use
        // it.
        this.listener = dispatcher;
    }

    @Override
    public final void notifyListeners() {
        this.listener.dispatch(ExtraEventListener::onExtraEvent);
    }
}
