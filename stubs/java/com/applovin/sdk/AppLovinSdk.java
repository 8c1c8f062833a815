/*
 * Stand-in for the AppLovin MAX SDK entry point (the ad service cannot be had here). One instance
 * per process with its settings and event service; initializeSdk answers the listener at once.
 * reset() forgets the instance (for tests).
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();

    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "initializeSdk user=" + settings.userIdentifier);
        if (listener != null) {
            listener.onSdkInitialized();
        }
    }

    public static synchronized void reset() {
        instance = null;
    }
}
