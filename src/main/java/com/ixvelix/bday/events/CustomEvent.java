/*
 * Extends java.util.EventObject with an integer id and a name, both set through setters after
 * construction.
 */
package com.ixvelix.bday.events;

import java.util.EventObject;

public class CustomEvent extends EventObject {
	/**
	 * CONST
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * PRIVATE VARIABLES
	 */
	private int _eventId;
	/**
	 * The id above and this name keep their defaults, 0 and null, until the setters run;
	 * EventObject's constructor throws IllegalArgumentException on a null source.
	 */
	private String _eventName;
	/**
	 * CONSTRUCTOR
	 */
	public CustomEvent(Object source) {
		super(source);
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public int getEventId() {
		return _eventId;
	}
	public String getEventName() {
		return _eventName;
	}
	public void setEventId(int eventId) {
		this._eventId = eventId;
	}
	public void setEventName(String eventName) {
		this._eventName = eventName;
	}
}
