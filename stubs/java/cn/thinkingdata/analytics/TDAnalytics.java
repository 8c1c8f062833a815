/*
 * Stand-in for the ThinkingData analytics SDK (the SDK and its collection service cannot be had
 * here). It does not send anything: it keeps what it is given in memory and logs it, so a run or a
 * test can read what the game reported. Only the members AnalyticsManager calls exist.
 */
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TDAnalytics {
    private static final String TAG = "TDAnalytics";

    public static String appId;
    public static String serverUrl;
    public static String accountId;
    /** Difference between the calibrated server time and the device clock, in milliseconds. */
    public static long timeOffsetMillis;
    public static JSONObject superProperties = new JSONObject();
    public static JSONObject userProperties = new JSONObject();
    /** Each tracked event: {"name", "time" (calibrated millis), "account", "properties"}. */
    public static final List<JSONObject> events = new ArrayList<>();

    private TDAnalytics() {
    }

    /** Clears everything kept, for tests. */
    public static synchronized void reset() {
        appId = null;
        serverUrl = null;
        accountId = null;
        timeOffsetMillis = 0;
        superProperties = new JSONObject();
        userProperties = new JSONObject();
        events.clear();
    }

    public static synchronized void init(Context context, String appId, String serverUrl) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        TDAnalytics.appId = appId;
        TDAnalytics.serverUrl = serverUrl;
        Log.i(TAG, "init appId=" + appId + " serverUrl=" + serverUrl);
    }

    public static synchronized void login(String accountId) {
        TDAnalytics.accountId = accountId;
        Log.i(TAG, "login " + accountId);
    }

    public static synchronized void calibrateTime(long timestampMillis) {
        timeOffsetMillis = timestampMillis - System.currentTimeMillis();
        Log.i(TAG, "calibrateTime " + timestampMillis + " offset=" + timeOffsetMillis);
    }

    public static synchronized void setSuperProperties(JSONObject properties) {
        copyInto(superProperties, properties);
        Log.i(TAG, "setSuperProperties " + properties);
    }

    /** Records the event with the super properties under its own properties. */
    public static synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject all = new JSONObject(superProperties.toString());
            copyInto(all, properties);
            JSONObject event = new JSONObject();
            event.put("name", eventName);
            event.put("time", System.currentTimeMillis() + timeOffsetMillis);
            event.put("account", accountId == null ? JSONObject.NULL : accountId);
            event.put("properties", all);
            events.add(event);
            Log.i(TAG, "track " + event);
        } catch (JSONException e) {
            Log.w(TAG, "track dropped: " + e.getMessage());
        }
    }

    public static synchronized void userSet(JSONObject properties) {
        copyInto(userProperties, properties);
        Log.i(TAG, "userSet " + properties);
    }

    /** Sets only the properties that have no value yet. */
    public static synchronized void userSetOnce(JSONObject properties) {
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!userProperties.has(key)) {
                    userProperties.put(key, properties.get(key));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "userSetOnce: " + e.getMessage());
        }
        Log.i(TAG, "userSetOnce " + properties);
    }

    /** Adds numeric values to the numbers kept; a property not kept yet starts at 0. */
    public static synchronized void userAdd(JSONObject properties) {
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = properties.get(key);
                if (!(value instanceof Number)) {
                    Log.w(TAG, "userAdd ignores non-numeric " + key);
                    continue;
                }
                double sum = userProperties.optDouble(key, 0) + ((Number) value).doubleValue();
                if (sum == Math.rint(sum) && Math.abs(sum) < Long.MAX_VALUE) {
                    userProperties.put(key, (long) sum);
                } else {
                    userProperties.put(key, sum);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "userAdd: " + e.getMessage());
        }
        Log.i(TAG, "userAdd " + properties);
    }

    private static void copyInto(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "copy: " + e.getMessage());
        }
    }
}
