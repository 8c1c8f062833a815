/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): what a finished
 * sign-in gives, the signed-in user.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
