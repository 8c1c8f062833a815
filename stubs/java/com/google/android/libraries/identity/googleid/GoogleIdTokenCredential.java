/*
 * Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (Sign in
 * with Google for Credential Manager; Google's account services cannot be had here). It is a
 * custom credential whose data holds the account id, display name and ID token.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    static final String KEY_ID = "id";
    static final String KEY_DISPLAY_NAME = "displayName";
    static final String KEY_ID_TOKEN = "idToken";

    GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /** Reads a credential back from the data of a custom credential of this type. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || data.getString(KEY_ID_TOKEN) == null) {
            throw new IllegalArgumentException("The data holds no Google ID token.");
        }
        return new GoogleIdTokenCredential(data);
    }

    public String getId() {
        return getData().getString(KEY_ID);
    }

    public String getDisplayName() {
        return getData().getString(KEY_DISPLAY_NAME);
    }

    public String getIdToken() {
        return getData().getString(KEY_ID_TOKEN);
    }
}
