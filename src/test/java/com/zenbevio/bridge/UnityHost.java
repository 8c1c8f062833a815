package com.zenbevio.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Plays Unity's part in tests. UnityPlayerActivity.onCreate ends the process unless the app is
 * signed with the release key, so the activity is built without create() and what onCreate sets
 * after that check is put in place here. Singletons are reset so each test starts fresh.
 */
public final class UnityHost implements CallbackInterface {
    public final UnityPlayerActivity activity;
    public final Map<Integer, String> successes = new ConcurrentHashMap<>();
    public final Map<Integer, String> errors = new ConcurrentHashMap<>();

    private UnityHost() {
        UnityPlayer.sentMessages.clear();
        for (String name : new String[]{"com.zenbevio.bridge.AndroidNativeBridge._instance",
                "com.zenbevio.bridge.IAPManager.instance", "com.zenbevio.bridge.AnalyticsManager.instance",
                "com.hw.hwadssdk.HwAdsMain.instance"}) {
            int dot = name.lastIndexOf('.');
            try {
                setField(Class.forName(name.substring(0, dot)), null, name.substring(dot + 1), null);
            } catch (ClassNotFoundException ignored) {
            }
        }
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).get();
        UnityPlayer.currentActivity = activity;
        setField(UnityPlayerActivity.class, activity, "mUnityPlayer", new UnityPlayer(activity, activity));
    }

    /** The activity, Unity's current activity and the bridge with this host as its callback. */
    public static UnityHost start() {
        UnityHost host = new UnityHost();
        AndroidNativeBridge.getInstance().setCallbackHandler(host);
        return host;
    }

    @Override
    public void onSuccess(int callId, String result) {
        successes.put(callId, result);
    }

    @Override
    public void onError(int callId, String errorMessage) {
        errors.put(callId, errorMessage);
    }

    /** Sends one request as Unity does and waits for its answer; returns "ok:..." or "error:...". */
    public String call(int callId, String json) {
        AndroidNativeBridge.getInstance().callNativeAsyncMethod(callId, json);
        awaitTrue(() -> successes.containsKey(callId) || errors.containsKey(callId));
        return successes.containsKey(callId) ? "ok:" + successes.get(callId) : "error:" + errors.get(callId);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages sent to Unity through UnitySendMessage, as sent. */
    public static String messages() {
        StringBuilder all = new StringBuilder();
        for (String[] message : UnityPlayer.sentMessages) {
            all.append(message[2]).append('\n');
        }
        return all.toString();
    }

    public static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object getField(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
