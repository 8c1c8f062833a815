package com.zenbevio.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.credentials.CredentialManager;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.PaidBillingClient;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import cn.thinkingdata.analytics.TDAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Unity's part in tests. UnityPlayerActivity.onCreate ends the process unless the app is
 * signed with the release key, so the activity is built without create() and what onCreate sets
 * after that check is put in place here. Singletons are reset so each test starts fresh.
 */
public final class UnityHost implements CallbackInterface {
    public final ActivityController<UnityPlayerActivity> controller;
    public final UnityPlayerActivity activity;
    /** The activity's own Facebook login callback, registered as onCreate registers it. */
    public final FacebookCallback<LoginResult> facebookCallback;
    public final Map<Integer, String> successes = new ConcurrentHashMap<>();
    public final Map<Integer, String> errors = new ConcurrentHashMap<>();
    /** The callId of every answer, in the order they came, so a second answer shows. */
    public final List<Integer> answered = new CopyOnWriteArrayList<>();

    private UnityHost() {
        UnityPlayer.sentMessages.clear();
        setField(AndroidNativeBridge.class, null, "_instance", null);
        setField(IAPManager.class, null, "instance", null);
        setField(AnalyticsManager.class, null, "instance", null);
        setField(com.hw.hwadssdk.HwAdsMain.class, null, "instance", null);
        setField(FirebaseAuth.class, null, "instance", null);
        setField(LoginManager.class, null, "instance", null);
        AccessToken.setCurrentAccessToken(null);
        AppUpdateManager.listing = null;
        PaidBillingClient.reset();
        Adjust.reset();
        FirebaseAnalytics.reset();
        AppLovinSdk.reset();
        UserMessagingPlatform.reset();
        TDAnalytics.reset();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        facebookCallback = afterSignatureCheck(activity);
    }

    /**
     * What onCreate sets after the signature check, in its order; returns its Facebook callback (an
     * anonymous class of the activity, built here by reflection).
     */
    @SuppressWarnings("unchecked")
    public static FacebookCallback<LoginResult> afterSignatureCheck(UnityPlayerActivity activity) {
        setField(UnityPlayerActivity.class, activity, "mUnityPlayer", new UnityPlayer(activity, activity));
        setField(UnityPlayerActivity.class, activity, "mLastNotificationPermissionState",
                LocalNotificationScheduler.hasNotificationPermission(activity));
        setField(UnityPlayerActivity.class, activity, "credentialManager", CredentialManager.create(activity));
        CallbackManager callbackManager = CallbackManager.Factory.create();
        setField(UnityPlayerActivity.class, activity, "mCallbackManager", callbackManager);
        FacebookCallback<LoginResult> facebookCallback = null;
        try {
            for (int i = 1; facebookCallback == null; i++) {
                Class<?> type = Class.forName(UnityPlayerActivity.class.getName() + "$" + i);
                if (FacebookCallback.class.isAssignableFrom(type)) {
                    Constructor<?> constructor = type.getDeclaredConstructors()[0];
                    constructor.setAccessible(true);
                    facebookCallback = (FacebookCallback<LoginResult>) constructor.newInstance(activity);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        UnityPlayerActivity.rewardAdManager = new RewardAdManager();
        UnityPlayerActivity.interstitialAdManager = new InterstitialAdManager();
        setField(UnityPlayerActivity.class, activity, "inAppUpdateManager", new InAppUpdateManager(activity));
        return facebookCallback;
    }

    /** The activity, Unity's current activity and the bridge with this host as its callback. */
    public static UnityHost start() {
        UnityHost host = new UnityHost();
        AndroidNativeBridge.getInstance().setCallbackHandler(host);
        return host;
    }

    @Override
    public void onSuccess(int callId, String result) {
        answered.add(callId);
        successes.put(callId, result);
    }

    @Override
    public void onError(int callId, String errorMessage) {
        answered.add(callId);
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
