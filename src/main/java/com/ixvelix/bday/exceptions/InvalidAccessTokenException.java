package com.ixvelix.bday.exceptions;

/**
 * Exception. Used to indicate a problem while getting Access token.
 */
public class InvalidAccessTokenException extends Exception {

    /**
     * Sets only the cause, so getMessage returns null for this form.
     */
    public InvalidAccessTokenException(Exception e) {
        this.initCause(e);
    }

    public InvalidAccessTokenException(String message) {
        super(message);
    }
}
