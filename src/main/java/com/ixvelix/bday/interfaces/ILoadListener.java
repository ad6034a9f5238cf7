/*
 * Load-completion callback that receives an untyped data object and throws no checked exceptions.
 */
package com.ixvelix.bday.interfaces;

public interface ILoadListener {

	void onLoadComplete(Object data);
	
}
