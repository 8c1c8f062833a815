/*
 * Stand-in for com.facebook.FacebookException (Facebook SDK; Facebook's login service cannot be
 * had here): an error the SDK reports.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
