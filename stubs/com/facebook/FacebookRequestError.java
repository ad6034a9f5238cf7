// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError: the error of a Graph request.
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError code:" + errorCode + " message:" + errorMessage + "}";
    }
}
