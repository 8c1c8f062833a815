/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the signed-in
 * user, with its Firebase uid and the providers it signed in with.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, List<UserInfo> providerData) {
        this.uid = uid;
        this.providerData = Collections.unmodifiableList(providerData);
    }

    public String getUid() {
        return uid;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
