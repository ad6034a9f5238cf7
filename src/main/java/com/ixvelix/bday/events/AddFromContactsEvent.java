/*
 * Carries only an integer code for where an add-from-contacts request started, fixed at
 * construction.
 */
package com.ixvelix.bday.events;

public class AddFromContactsEvent {
    private int _fromWhereCalled;
    public AddFromContactsEvent(int fromWhereCalled) {
        _fromWhereCalled = fromWhereCalled;
    }
    public int getFromWhereCalled(){
        return _fromWhereCalled;
    }
}
