/*
 * Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Authentication): makes a
 * Firebase credential from a Facebook access token.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
