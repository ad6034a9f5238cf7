/*
 * Holds a selected holiday value object, set in the constructor and returned unchanged by
 * getHoliday.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.HolidayVO;

public class HolidaySelectEvent {
    private HolidayVO	_holiday;
    /**
     * CONSTRUCTOR
     */
    public HolidaySelectEvent(HolidayVO holiday) {
        _holiday = holiday;
    }
    /**
     * PUBLIC FUNCTIONS
     */
    public HolidayVO getHoliday() {
        return _holiday;
    }
}
