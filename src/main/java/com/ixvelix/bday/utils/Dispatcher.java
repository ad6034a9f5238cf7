/*
 * Keeps two separate registries, keyed by event name, one for load listeners and one for select
 * listeners, and calls them back when an event is fired. Every public method is synchronized on
 * the dispatcher, so adding, removing and firing never interleave across threads. A fire call
 * delivers one shared CustomEvent to the listeners of that name, in the order they were added; an
 * event name with no listeners is silently ignored.
 */
package com.ixvelix.bday.utils;

import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Dispatcher implements IDispatcher {
    /**
     * Each list holds listeners in registration order and may contain the same listener more than
     * once, since adding never checks for duplicates; removing the last listener of a name drops
     * the key entirely.
     */
    private Map<String, ArrayList<ILoadListener>> _loadListeners;
    private Map<String, ArrayList<ISelectListener>> _selectListeners;

    public Dispatcher() {
        _loadListeners = new HashMap<>();
        _selectListeners = new HashMap<>();
    }

    @Override
    public synchronized void addEventListener(String eventName, ILoadListener listener) {
        // Reuses the list already stored for the name or starts a new one; the put below is what
        // stores a new list, and for an existing one it just replaces the entry with the same
        // list.
        ArrayList<ILoadListener> listeners;
        if(!_loadListeners.containsKey(eventName)) {
            listeners = new ArrayList<>();
        } else {
            listeners = _loadListeners.get(eventName);
        }
        listeners.add(listener);
        _loadListeners.put(eventName, listeners);
    }

    @Override
    public synchronized void addEventListener(String eventName, ISelectListener listener) {
        ArrayList<ISelectListener> listeners;
        if(!_selectListeners.containsKey(eventName)) {
            listeners = new ArrayList<>();
        } else {
            listeners = _selectListeners.get(eventName);
        }
        listeners.add(listener);
        _selectListeners.put(eventName, listeners);
    }

    @Override
    public synchronized void fireItemLoadEvent(String eventName, Object data) {
        if(_loadListeners.containsKey(eventName)) {
            ArrayList<ILoadListener> listeners = _loadListeners.get(eventName);
            // One event object is built per fire and handed to every listener, so a change one
            // listener makes to it is seen by the listeners after it.
            CustomEvent event = new CustomEvent(data);
            event.setEventName(eventName);
            // The loop walks the stored list itself while holding the lock, so a listener must not
            // add or remove listeners for this same name from inside its callback, since ArrayList
            // iteration fails when the list changes underneath it.
            for(ILoadListener listener : listeners) {
                listener.onLoadComplete(event);
            }
        }
    }

    @Override
    public synchronized void fireItemSelectEvent(String eventName, Object data) {
        if(_selectListeners.containsKey(eventName)) {
            ArrayList<ISelectListener> listeners = _selectListeners.get(eventName);
            CustomEvent event = new CustomEvent(data);
            event.setEventName(eventName);
            for(ISelectListener listener : listeners) {
                listener.handleItemSelectEvent(event);
            }
        }
    }

    @Override
    public synchronized void removeAllListeners() {
        // Inner lists are emptied before the maps are cleared, so any list already fetched is left
        // empty as well.
        for(String key : _loadListeners.keySet()) {
            ArrayList<ILoadListener> listeners = _loadListeners.get(key);
            listeners.clear();
        }
        _loadListeners.clear();

        for(String key : _selectListeners.keySet()) {
            ArrayList<ISelectListener> listeners = _selectListeners.get(key);
            listeners.clear();
        }
        _selectListeners.clear();
    }

    @Override
    public synchronized void removeEventListener(String eventName, ILoadListener listener) {
        if(_loadListeners.containsKey(eventName)) {
            ArrayList<ILoadListener> listeners = _loadListeners.get(eventName);
            // ArrayList.remove drops only the first entry equal to the listener, so a listener
            // added twice needs two removals; removing a listener that is not there leaves the
            // list as it was.
            listeners.remove(listener);
            if(listeners.size() == 0)
                _loadListeners.remove(eventName);
        }
    }

    @Override
    public synchronized void removeEventListener(String eventName, ISelectListener listener) {
        if(_selectListeners.containsKey(eventName)) {
            ArrayList<ISelectListener> listeners = _selectListeners.get(eventName);
            listeners.remove(listener);
            if(listeners.size() == 0) {
                _selectListeners.remove(eventName);
            }
        }
    }
}
