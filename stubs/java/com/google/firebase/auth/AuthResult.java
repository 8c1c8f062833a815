/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result type
 * of a finished sign-in.
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
