/*
 * Carries a birthday to be added as a friend, together with an integer code for where the request
 * came from; both are set in the constructor and only read afterwards.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.BirthdayVO;

public class AddFriendEvent {
    private BirthdayVO _birthdayVO;
    /**
     * A code chosen by the caller; this class does not check its range.
     */
    private int _fromWhereCalled;
    /**
     * CONSTRUCTOR
     */
    public AddFriendEvent(BirthdayVO birthdayVO,int fromWhereCalled) {
        _birthdayVO = birthdayVO;
        _fromWhereCalled = fromWhereCalled;
    }
    /**
     * PUBLIC FUNCTIONS
     */
    public BirthdayVO getBirthday () {
        return _birthdayVO;
    }
    public int getFromWhereCalled(){
        return _fromWhereCalled;
    }
}
