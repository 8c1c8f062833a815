/*
 * Stand-in for the AppLovin MAX rewarded ad (the ad service cannot be had here); it plays as
 * StandInAdNetwork describes and rewards the user of every shown ad.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final StandInAdNetwork play;

    public MaxRewardedAd(String adUnitId, Context context) {
        play = new StandInAdNetwork(MaxAdFormat.REWARDED, adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        play.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        play.revenueListener = listener;
    }

    public void loadAd() {
        play.load();
    }

    public boolean isReady() {
        return play.isReady();
    }

    public void showAd(String placement) {
        play.show(placement);
    }
}
