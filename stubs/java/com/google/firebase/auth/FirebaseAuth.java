/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication; Firebase's servers
 * cannot be had here). signInWithCredential signs in locally: a credential without a token
 * fails; otherwise the user's uid is derived from the provider and token of the credential (the
 * same credential always gives the same uid) and its provider data is that one provider.
 * Results come back as the real Task API.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.getToken();
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Sign-in refused: the " + credential.getProvider() + " credential has no token.");
            return Tasks.forException(new IllegalArgumentException(
                    "The supplied " + credential.getProvider() + " credential has no token."));
        }
        String providerId = credential.getProvider();
        UserInfo provider = () -> providerId;
        FirebaseUser user = new FirebaseUser(uidFor(providerId, token), Collections.singletonList(provider));
        currentUser = user;
        Log.i(TAG, "Signed in " + user.getUid() + " with " + providerId);
        return Tasks.forResult(new AuthResult());
    }

    /** 28 characters, like a Firebase uid, taken from a SHA-256 of provider and token. */
    private static String uidFor(String providerId, String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((providerId + ":" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (byte b : digest) {
                uid.append(String.format("%02x", b & 0xff));
            }
            return uid.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
