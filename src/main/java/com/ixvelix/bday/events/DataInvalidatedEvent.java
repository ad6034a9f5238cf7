/*
 * Carries one integer code for the data type that was invalidated; the field is public and can be
 * changed.
 */
package com.ixvelix.bday.events;

public class DataInvalidatedEvent {

	public int mInvalidatedDataType;
	
	public DataInvalidatedEvent(int invalidatedDataType) {
		mInvalidatedDataType = invalidatedDataType;
	}

	public int getInvalidatedDataType() {
		return mInvalidatedDataType;
	}
}
