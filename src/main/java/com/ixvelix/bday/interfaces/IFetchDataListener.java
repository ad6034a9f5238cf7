/*
 * Load-completion callback whose handler may throw FetchDataException.
 */
package com.ixvelix.bday.interfaces;

import com.ixvelix.bday.exceptions.FetchDataException;

public interface IFetchDataListener {
	void onLoadComplete(Object data) throws FetchDataException;
}
