package com.zenbevio.bridge;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's analytics, called by AndroidNativeBridge with JSON strings. Events and user
 * properties go to ThinkingData; trackEventForFirebaseAndAdjust goes to Firebase Analytics and
 * Adjust. Bad JSON throws JSONException, which the bridge reports to Unity.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    // The project's ThinkingData project id and receiver are not part of this tree; these name them.
    static final String TD_APP_ID = "gearworld";
    static final String TD_SERVER_URL = "https://receiver.thinkingdata.example";

    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    private AnalyticsManager() {
    }

    private static Context appContext() {
        if (UnityPlayer.currentActivity == null) {
            throw new IllegalStateException("No current activity");
        }
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    public void initAnalytics(AnalyticsInitCompletion completion) {
        try {
            TDAnalytics.init(appContext(), TD_APP_ID, TD_SERVER_URL);
        } catch (Exception e) {
            Log.e(TAG, "initAnalytics failed: " + e.getMessage());
            completion.onComplete(false, "initAnalytics failed: " + e.getMessage());
            return;
        }
        completion.onComplete(true, null);
    }

    public void login(String accountId) {
        TDAnalytics.login(accountId);
    }

    public void trackEvent(String eventName, String propertiesJson) throws JSONException {
        TDAnalytics.track(eventName, new JSONObject(propertiesJson));
    }

    public void calibrateTime(long timestampMillis) {
        TDAnalytics.calibrateTime(timestampMillis);
    }

    public void setSuperProperties(String json) throws JSONException {
        TDAnalytics.setSuperProperties(new JSONObject(json));
    }

    public void setUserProperties(String json) throws JSONException {
        TDAnalytics.userSet(new JSONObject(json));
    }

    public void addUserProperties(String json) throws JSONException {
        TDAnalytics.userAdd(new JSONObject(json));
    }

    public void setUserPropertiesOnce(String json) throws JSONException {
        TDAnalytics.userSetOnce(new JSONObject(json));
    }

    /** Logs the Firebase event and tracks the Adjust event; an empty name or token is skipped. */
    public void trackEventForFirebaseAndAdjust(String firebaseEventName, String adjustToken) {
        if (firebaseEventName != null && !firebaseEventName.isEmpty()) {
            FirebaseAnalytics.getInstance(appContext()).logEvent(firebaseEventName, new Bundle());
        }
        if (adjustToken != null && !adjustToken.isEmpty()) {
            Adjust.trackEvent(new AdjustEvent(adjustToken));
        }
        Log.i(TAG, "trackEventForFirebaseAndAdjust " + firebaseEventName + " / " + adjustToken);
    }
}
