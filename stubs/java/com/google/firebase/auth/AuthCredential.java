/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication; Firebase's
 * servers cannot be had here): the provider a sign-in token comes from and the token itself.
 */
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }

    String getToken() {
        return token;
    }
}
