/*
 * Callback that receives a single int, w, when a size changes.
 */
package com.ixvelix.bday.interfaces;

public interface OnSizeChangedListener{
	void onSizeChanged(int w);
}
