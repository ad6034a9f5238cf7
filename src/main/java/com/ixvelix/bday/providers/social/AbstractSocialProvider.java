/*
 * Gives social providers listener registration and event firing by forwarding each call unchanged
 * to one Dispatcher owned by the instance. Subclasses fire their events through these same
 * methods, so listeners added to a provider receive only events fired through that provider.
 */
package com.ixvelix.bday.providers.social;

import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.utils.Dispatcher;

public abstract class AbstractSocialProvider implements ISocialProvider{

    /**
     * Created with the instance and never replaced, so removeAllListeners clears only this
     * provider's listeners.
     */
    private IDispatcher _dispatcher = new Dispatcher();


    @Override
    public void addEventListener(String eventName, ILoadListener listener) {
        _dispatcher.addEventListener(eventName, listener);
    }

    @Override
    public void addEventListener(String eventName, ISelectListener listener) {
        _dispatcher.addEventListener(eventName,listener);
    }

    @Override
    public void fireItemLoadEvent(String eventName, Object result) {
        _dispatcher.fireItemLoadEvent(eventName,result);
    }

    @Override
    public void fireItemSelectEvent(String eventName, Object result) {
        _dispatcher.fireItemSelectEvent(eventName,result);
    }

    @Override
    public void removeAllListeners() {
        _dispatcher.removeAllListeners();
    }

    @Override
    public void removeEventListener(String eventName, ILoadListener listener) {
        _dispatcher.removeEventListener(eventName,listener);
    }

    @Override
    public void removeEventListener(String eventName, ISelectListener listener) {
        _dispatcher.removeEventListener(eventName,listener);
    }

}
