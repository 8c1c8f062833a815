/*
 * Connects a rewarded-video ad SDK to Unity. initialize starts the SDK and registers one listener.
 * showRewardAd answers noAds at once while no ad has loaded; otherwise it records the caller's
 * callId and asks the SDK to show a placement. The listener later sends one JSON status for that
 * callId to the callback handler held by AndroidNativeBridge.
 * currentCallId and rewardVideoGiveRewardFlag are shared between showRewardAd and the listener:
 * the flag is set on completion and read on close, and each final callback resets currentCallId to
 * -1 so later events for the same ad are ignored.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.util.Log;

import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsRewardVideoListener;
import com.unity3d.player.UnityPlayer;

public class RewardAdManager {
    /**
     * Only onRewardedVideoCompleted sets this to true; start, load failure, playback error and
     * close clear it. The close handler reads it to choose between success and cancel.
     */
    private boolean rewardVideoGiveRewardFlag = false;
    /**
     * -1 means no request is waiting. A new showRewardAd overwrites any waiting id, and that
     * earlier caller then gets no callback from the listener.
     */
    private int currentCallId = -1; // 标记当前广告调用的callId
    /**
     * Set to true by the load-success callback; showRewardAd reads it.
     */
    private boolean isReady =false ; // 广告是否已加载完成

    /**
     * Call this before showRewardAd, because the listener that answers callers is registered here.
     * The final "no" is passed unchanged to initSDK.
     */
    public void initialize(Activity activity, String ajHost, String ajToken, String ajAppPackage, String gbId) {
        Log.i("RewardAdManager", "initialize");
        HwAdsInterface.initSDK(activity, ajHost, ajToken, ajAppPackage, gbId, "no");
        setRewardListener();
        // 奖励监听
    }

    /**
     * callId is returned with every status so the Unity side can match each answer to its request.
     */
    public void showRewardAd(final int callId, final String placementId) {
        Log.i("RewardAdManager", "showRewardAd for callId: " + callId + ", placementId: " + placementId);
        currentCallId = callId; // 保存当前请求的 callId
        // If no load success has been seen yet, the caller is told noAds straight away, and the
        // request ends there, so no later event answers it a second time.
        if(!isReady){
            currentCallId = -1;
            runOnUnityThread(() -> {
                CallbackInterface callback = AndroidNativeBridge.getInstance().getCallbackHandler();
                if (callback != null) {
                    callback.onSuccess(callId, "{\"status\":\"noAds\"}");
                }
            });
            return;
        }
        // The show request goes through runOnUnityThread, so it is dropped with only a warning
        // when UnityPlayer.currentActivity is null.
        runOnUnityThread(() -> HwAdsInterface.showReward(placementId));
    }

    // 设置激励监听
    private void setRewardListener() {
        HwAdsInterface.setHwAdsRewardedVideoListener(new HwAdsRewardVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess() {
                Log.i("MyTag", "激励加载成功了");
                isReady =true;
            }

            @Override
            public void onRewardedVideoLoadFailure() {
                Log.i("MyTag", "激励加载失败了 for callId: " + currentCallId);
                // A load failure with no waiting request is only logged. The id is copied and then
                // cleared, so a later error or close for the same ad returns early and does not
                // answer a second time.
                if (currentCallId == -1) return;
                final int callId = currentCallId;
                currentCallId = -1;
                rewardVideoGiveRewardFlag = false;
                runOnUnityThread(() -> {
                    CallbackInterface callback = AndroidNativeBridge.getInstance().getCallbackHandler();
                    if (callback != null) {
                        callback.onSuccess(callId, "{\"status\":\"noAds\"}");
                    }
                });
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.i("MyTag", "激励开始展示了");
                // Cleared at start so a completion from an earlier ad cannot count for this one.
                rewardVideoGiveRewardFlag = false;
            }

            @Override
            public void onRewardedVideoPlaybackError() {
                Log.i("MyTag", "激励播放失败了 for callId: " + currentCallId);
                // Same guard and clearing as the load-failure path, which gives one noAds answer
                // per request.
                if (currentCallId == -1) return;
                final int callId = currentCallId;
                currentCallId = -1;
                rewardVideoGiveRewardFlag = false;
                runOnUnityThread(() -> {
                    CallbackInterface callback = AndroidNativeBridge.getInstance().getCallbackHandler();
                    if (callback != null) {
                        callback.onSuccess(callId, "{\"status\":\"noAds\"}");
                    }
                });
            }

            @Override
            public void onRewardedVideoClicked() {}

            @Override
            public void onRewardedVideoClosed() {
                Log.i("MyTag", "激励关闭了 for callId: " + currentCallId);
                // This is reached when an error or load failure has already answered the request.
                if (currentCallId == -1) {
                    Log.w("RewardAdManager", "onRewardedVideoClosed called but no active callId.");
                    return;
                }
                final int callId = currentCallId;
                currentCallId = -1;
                // The flag is read before it is reset. Started, then completed, then closed gives
                // success; started, then closed gives cancel.
                boolean shouldGiveReward = rewardVideoGiveRewardFlag;

                if (shouldGiveReward) {
                    Log.i("MyTag", "激励播放完成给奖励 for callId: " + callId);
                    runOnUnityThread(() -> {
                        CallbackInterface callback = AndroidNativeBridge.getInstance().getCallbackHandler();
                        if (callback != null) {
                            callback.onSuccess(callId, "{\"status\":\"success\"}");
                        }
                    });
                } else {
                    Log.i("MyTag", "激励中途关闭，不给奖励 for callId: " + callId);
                    runOnUnityThread(() -> {
                        CallbackInterface callback = AndroidNativeBridge.getInstance().getCallbackHandler();
                        if (callback != null) {
                            callback.onSuccess(callId, "{\"status\":\"cancel\"}");
                        }
                    });
                }
                // Reset so the next ad starts with no reward pending.
                rewardVideoGiveRewardFlag = false;
            }
            @Override
            public void onRewardedVideoCompleted() {
                Log.i("MyTag", "激励播放完成给奖励");
                // This only marks the reward; the answer is sent when the close event arrives.
                rewardVideoGiveRewardFlag = true;
            }

            @Override
            public void onAdRevenuePaid(double unitAmount) { }
        });
    }

    /**
     * Posts the action to the UI thread of Unity's current activity. If there is none, the action
     * is dropped with only a warning, and the caller never receives its status.
     */
    private void runOnUnityThread(Runnable action) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(action);
        } else {
            Log.w("MyTag", "Activity is null, cannot run on UI thread.");
        }
    }

}
