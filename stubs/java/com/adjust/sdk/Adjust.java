/*
 * Stand-in for the Adjust attribution SDK (its service cannot be had here). It keeps and logs what
 * it is given: the started config, tracked events, ad revenues and global callback parameters, in
 * static lists that tests can read and clear with reset(). Starting it makes a random adid and
 * reports an organic attribution (nothing here attributes an install to a campaign).
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    private static final String TAG = "Adjust";

    public static volatile AdjustConfig config;
    public static volatile String adid;
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> trackedAdRevenues = new CopyOnWriteArrayList<>();
    public static final Map<String, String> globalCallbackParameters = new ConcurrentHashMap<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i(TAG, "initSdk token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment + " adid=" + adid);
        if (adjustConfig.attributionChangedListener != null) {
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.trackerToken = adjustConfig.appToken;
            attribution.trackerName = "Organic";
            attribution.network = "Organic";
            adjustConfig.attributionChangedListener.onAttributionChanged(attribution);
        }
    }

    /** Answers the adid, or null before initSdk. */
    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(config == null ? null : adid);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
        trackedEvents.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i(TAG, "trackAdRevenue " + adRevenue);
        trackedAdRevenues.add(adRevenue);
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        Log.i(TAG, "addGlobalCallbackParameter " + key + "=" + value);
        globalCallbackParameters.put(key, value);
    }

    /** Forgets everything kept so far (for tests). */
    public static void reset() {
        config = null;
        adid = null;
        trackedEvents.clear();
        trackedAdRevenues.clear();
        globalCallbackParameters.clear();
    }
}
