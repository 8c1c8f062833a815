package com.zenbevio.bridge;

import android.util.Log;

import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsInterstitialListener;
import com.unity3d.player.UnityPlayer;

/**
 * Interstitial ad controller.
 *
 * Each request gets exactly one JSON status through the callback handler:
 * - noAds when no ad is loaded, the show fails, or the SDK reports a failure;
 * - dismissed when the SDK reports the ad was closed;
 * - cancel when a new request replaces one that was never closed.
 */
public class InterstitialAdManager {
    private static final String TAG = "InterstitialAdManager";

    /**
     * callId of the pending request; -1 means no pending request.
     */
    private int currentCallId = -1;

    public void initialize() {
        Log.i(TAG, "initialize");
        // Without this listener, dismissal and SDK failure never arrive.
        setInterstitialListener();
    }

    public void show(int callId) {
        Log.i(TAG, "show for callId: " + callId);

        // A previous request that never got a close callback is released as "cancel".
        int previousCallId = currentCallId;
        if (previousCallId >= 0) {
            currentCallId = -1;
            Log.w(TAG, "previous interstitial request " + previousCallId
                    + " has no dismissal callback, release it");
            sendStatus(previousCallId, "{\"status\":\"cancel\"}");
        }
        // Listener callbacks carry no callId, so from here on any failure or dismissal reported by
        // the SDK is answered to this callId, even one from an ad shown for an earlier request.
        currentCallId = callId;

        // The SDK query and show run on the UI thread. With no activity the runnable is dropped,
        // and the request stays pending until an SDK failure or dismissal, or until the next show
        // answers it "cancel".
        runOnUnityThread(() -> {
            boolean isInterLoad;
            try {
                isInterLoad = HwAdsInterface.isInterLoad();
            } catch (Exception e) {
                Log.e(TAG, "isInterLoad failed: " + e.getMessage());
                finish("noAds");
                return;
            }

            Log.i(TAG, "isInterLoad: " + isInterLoad
                    + ", isFacebookInter: " + HwAdsInterface.isFacebookInter());

            if (!isInterLoad) {
                finish("noAds");
                return;
            }

            try {
                // A successful show sends nothing here; the request stays pending until
                // onInterstitialDismissed or onInterstitialFailed calls finish.
                HwAdsInterface.showInter();
            } catch (Exception e) {
                Log.e(TAG, "showInter failed: " + e.getMessage());
                finish("noAds");
            }
        });
    }

    private void setInterstitialListener() {
        HwAdsInterface.setHwAdsInterstitialListener(new HwAdsInterstitialListener() {
            @Override
            public void onInterstitialLoaded() {
                // Only logged; no status is sent.
                Log.i(TAG, "插屏加载成功了");
            }

            @Override
            public void onInterstitialFailed() {
                Log.i(TAG, "插屏加载失败了 for callId: " + currentCallId);
                finish("noAds");
            }

            @Override
            public void onInterstitialShown() {
                // Only logged; no status is sent.
                Log.i(TAG, "插屏开始展示了 for callId: " + currentCallId);
            }

            @Override
            public void onInterstitialClicked() {
                // Only logged; no status is sent.
                Log.i(TAG, "插屏点击了 for callId: " + currentCallId);
            }

            @Override
            public void onInterstitialDismissed(boolean isFacebookInter) {
                Log.i(TAG, "插屏关闭了 for callId: " + currentCallId
                        + ", isFacebookInter: " + isFacebookInter);
                finish("dismissed");
            }

            @Override
            public void onAdRevenuePaid(double revenue) {
                Log.i(TAG, "插屏广告收入: " + revenue);
            }
        });
    }

    private void finish(String status) {
        int callId = currentCallId;
        // Without an active request, later or duplicate terminal callbacks are ignored
        // so a request is never answered twice.
        if (callId < 0) {
            Log.w(TAG, "no active interstitial request, ignore status: " + status);
            return;
        }
        // Cleared before the status is posted, so a terminal callback that arrives before the post
        // runs is ignored.
        currentCallId = -1;
        // Callers pass only fixed words, so the JSON needs no escaping.
        sendStatus(callId, "{\"status\":\"" + status + "\"}");
    }

    private void sendStatus(int callId, String status) {
        runOnUnityThread(() -> {
            CallbackInterface callbackInterface = AndroidNativeBridge.getInstance().getCallbackHandler();
            // With no handler the status is dropped, but the request still counts as answered.
            if (callbackInterface != null) {
                callbackInterface.onSuccess(callId, status);
            }
        });
    }

    private void runOnUnityThread(Runnable runnable) {
        // Runs on the current activity's UI thread; dropped if there is no activity.
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(runnable);
            return;
        }

        Log.w(TAG, "Activity is null, cannot run on UI thread.");
    }
}
