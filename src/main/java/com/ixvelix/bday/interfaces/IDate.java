/*
 * Date given as separate int day, month and year accessors.
 */
package com.ixvelix.bday.interfaces;

public interface IDate {

	int getDay();
	int getMonth();
	int getYear();
	
}
