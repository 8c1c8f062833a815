/*
 * Stand-in for the AppLovin MAX rewarded ad listener (the ad service cannot be had here).
 */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad);
}
