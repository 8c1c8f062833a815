/*
 * Stand-in for the AppLovin MAX banner view (the ad service cannot be had here): an empty
 * FrameLayout whose ad loads (and pays one impression) as StandInAdNetwork describes.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxAdView extends FrameLayout {
    private final StandInAdNetwork play;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        play = new StandInAdNetwork(MaxAdFormat.BANNER, adUnitId);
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
}
