package com.ixvelix.bday.exceptions;

/**
 * Exception. Used to indicate a problem while fetching some data
 */
public class FetchDataException extends Exception {

    /**
     * Keeps the given exception only as the cause, so the message is null.
     */
    public FetchDataException(Exception e) {
        this.initCause(e);
    }

    public FetchDataException(String message) {
        super(message);
    }
}
