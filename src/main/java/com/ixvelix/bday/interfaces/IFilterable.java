/*
 * Contract for objects that narrow their content by a string value.
 */
package com.ixvelix.bday.interfaces;

public interface IFilterable {
	public void filter(String aFilterValue);
}
