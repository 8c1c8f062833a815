/*
 * Stand-in for the AppLovin MAX interstitial ad (the ad service cannot be had here); it plays as
 * StandInAdNetwork describes.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private final StandInAdNetwork play;

    public MaxInterstitialAd(String adUnitId, Context context) {
        play = new StandInAdNetwork(MaxAdFormat.INTERSTITIAL, adUnitId);
    }

    public void setListener(MaxAdListener listener) {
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

    public void showAd() {
        play.show(null);
    }
}
