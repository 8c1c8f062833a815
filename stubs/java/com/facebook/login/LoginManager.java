/*
 * Stand-in for com.facebook.login.LoginManager (Facebook SDK; Facebook's login service and app
 * cannot be had here). A login signs in one local stand-in account without leaving the app: on
 * the main thread it makes a token for that account with the asked read permissions, makes it
 * the current token and reports it to the callback registered last.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    public static final String LOCAL_USER_ID = "1000000000000001";
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager instance;

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** A later registration replaces the earlier one, as a new activity replaces the old. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = new AccessToken("local-" + activity.getPackageName() + "-" + LOCAL_USER_ID,
                    activity.getPackageName(), LOCAL_USER_ID, new HashSet<>(permissions),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
            AccessToken.setCurrentAccessToken(token);
            Log.i("LoginManager", "Signed in the local stand-in account " + LOCAL_USER_ID + " with " + permissions);
            FacebookCallback<LoginResult> current = callback;
            if (current != null) {
                current.onSuccess(new LoginResult(token));
            }
        });
    }
}
