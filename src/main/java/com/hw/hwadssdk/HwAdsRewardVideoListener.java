/*
 * Callbacks for one rewarded video's load, play, close, click and revenue events.
 */
package com.hw.hwadssdk;

public interface HwAdsRewardVideoListener {
    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewardedVideoLoadSuccess();

    void onRewardedVideoLoadFailure();

    /**
     * Drops the code and message and calls the no-argument failure callback, so implementers only
     * need that one.
     */
    default void onRewardedVideoLoadFailure(int errorCode, String errorMsg) {
        onRewardedVideoLoadFailure();
    }

    void onRewardedVideoPlaybackError();

    void onRewardedVideoClosed();

    void onRewardedVideoClicked();

    void onAdRevenuePaid(double revenue);
}
