/*
 * Holds the outcome of a billing call as a fixed response code and message. Success means only
 * that the code equals IabHelper's OK value, and every other code counts as failure.
 */
package com.ixvelix.billing.utils;

/**
 * Outcome of a billing operation: a response code (0 = OK, Play billing codes are positive, the
 * helper's own codes are negative) and a message.
 */
public class IabResult {
    private final int _response;
    private final String _message;

    public IabResult(int response, String message) {
        _response = response;
        // A null message is stored as an empty string, so getMessage and toString never show null.
        _message = message == null ? "" : message;
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + _message + " (response " + _response + ")";
    }
}
