/*
 * Reports a change to one birthday as an action code plus the birthday it applies to.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.BirthdayVO;

public class BirthdayEditEvent {
	/**
	 * The three action codes, 1 to 3; the constructor accepts any int and does not check it
	 * against them.
	 */
	public static final int ACTION_ADDED = 1;
	public static final int ACTION_EDITED= 2;
	public static final int ACTION_REMOVED = 3;
	
	public int action;
	public BirthdayVO birthdayVO;
	
	/*
	 * CONSTRUCTOR
	 */
	public BirthdayEditEvent(int actionValue, BirthdayVO bDay) {
		action = actionValue;
		birthdayVO = bDay;
	}
	/*
	 * PUBLIC FUNCTIONS
	 */
	public int getAction() {
		return action;
	}
	public BirthdayVO getBirthday() {
		return birthdayVO;
	}
}
