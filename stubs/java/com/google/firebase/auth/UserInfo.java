/*
 * Stand-in for com.google.firebase.auth.UserInfo (Firebase Authentication): one provider a
 * Firebase user signed in with.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
