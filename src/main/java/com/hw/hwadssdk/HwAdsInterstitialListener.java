/*
 * Interstitial callbacks that HwAdsMain passes on from MAX, plus the revenue of each paid
 * impression.
 */
package com.hw.hwadssdk;

public interface HwAdsInterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialDismissed(boolean isFacebookInter);

    void onAdRevenuePaid(double revenue);
}
