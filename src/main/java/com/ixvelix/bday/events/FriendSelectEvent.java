/*
 * Holds the birthday of a selected friend, stored by the constructor and returned unchanged by
 * getBirthday.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.BirthdayVO;

public class FriendSelectEvent {
    private BirthdayVO _birthday;
    /**
     * CONSTRUCTOR
     */
    public FriendSelectEvent(BirthdayVO dBay) {
        _birthday = dBay;
    }
    /**
     * PUBLIC FUNCTIONS
     */
    public BirthdayVO getBirthday() {
        return _birthday;
    }
}
