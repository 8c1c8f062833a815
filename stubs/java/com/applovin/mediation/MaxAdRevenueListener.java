/*
 * Stand-in for the AppLovin MAX paid-impression listener (the ad service cannot be had here).
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
