/*
 * Single callback method with no arguments and no result.
 */
package com.ixvelix.bday.interfaces;

public interface ICallback {
    void call();
}
