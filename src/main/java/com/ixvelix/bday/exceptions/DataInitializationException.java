package com.ixvelix.bday.exceptions;

/**
 * Exception. Used to indicate an problem while initializing data.
 */
public class DataInitializationException extends Exception{

    /**
     * Wraps another exception as the cause and leaves the message unset.
     */
    public DataInitializationException(Exception e) {
        this.initCause(e);
    }

    public DataInitializationException(String message) {
        super(message);
    }
}
