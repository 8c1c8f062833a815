/*
 * Stand-in for com.google.android.libraries.identity.googleid.GetGoogleIdOption (Sign in with
 * Google for Credential Manager; Google's account services cannot be had here). The one local
 * stand-in account answers it with a Google ID token credential whose token is an unsigned
 * token body naming the account and the server client id it is meant for.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.Credential;
import androidx.credentials.CredentialOption;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGoogleIdOption extends CredentialOption {
    static final String LOCAL_ACCOUNT_ID = "player@localhost";
    static final String LOCAL_ACCOUNT_NAME = "Local Player";

    private final String serverClientId;

    private GetGoogleIdOption(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    @Override
    protected Credential credentialForLocalAccount() {
        JSONObject claims = new JSONObject();
        try {
            claims.put("aud", serverClientId);
            claims.put("sub", LOCAL_ACCOUNT_ID);
            claims.put("name", LOCAL_ACCOUNT_NAME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String idToken = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.KEY_ID, LOCAL_ACCOUNT_ID);
        data.putString(GoogleIdTokenCredential.KEY_DISPLAY_NAME, LOCAL_ACCOUNT_NAME);
        data.putString(GoogleIdTokenCredential.KEY_ID_TOKEN, idToken);
        return new GoogleIdTokenCredential(data);
    }

    public static class Builder {
        private String serverClientId;

        /** There is one local account to pick, so this changes nothing here. */
        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        /** There is one local account to pick, so this changes nothing here. */
        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GetGoogleIdOption build() {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("serverClientId must be set.");
            }
            return new GetGoogleIdOption(serverClientId);
        }
    }
}
