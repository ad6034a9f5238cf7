/*
 * Keyed event dispatcher: select and load listeners register under a string key, and the fire
 * methods pass a key and a payload object.
 */
package com.ixvelix.bday.interfaces;

public interface IDispatcher {
    void fireItemSelectEvent(String key, Object data);
    void fireItemLoadEvent(String key, Object data);
    void addEventListener(String key, ISelectListener listener);
    void addEventListener(String key, ILoadListener listener);
    void removeEventListener(String key, ISelectListener listener);
    void removeEventListener(String key, ILoadListener listener);
    void removeAllListeners();
}
