/*
 * Stand-in for the AppLovin MAX event service (the ad service cannot be had here): logs each event
 * and keeps it, name and parameters, in trackedEvents.
 */
package com.applovin.sdk;

import android.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLovinEventService {
    public final List<Map.Entry<String, Map<String, Object>>> trackedEvents = new CopyOnWriteArrayList<>();

    public void trackEvent(String name, Map<String, Object> parameters) {
        Log.i("AppLovinSdk", "trackEvent " + name + " " + parameters);
        trackedEvents.add(new AbstractMap.SimpleImmutableEntry<>(name,
                parameters == null ? new HashMap<>() : new HashMap<>(parameters)));
    }
}
