/*
 * Part of the AppLovin MAX stand-in (the ad service cannot be had here): how every stand-in ad
 * plays. An ad loads for any non-blank unit id (a blank one fails to load), is filled by
 * networkName (tests may set it; default "AppLovin") and pays the small fixed REVENUE (USD) per
 * impression. Callbacks arrive on the main thread, one posted step at a time, as from the real
 * service: load -> loaded/failed; show -> displayed, revenue paid, rewarded (rewarded ads only),
 * hidden; a show with nothing loaded -> display failed.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

public final class StandInAdNetwork {
    public static final double REVENUE = 0.002;
    public static volatile String networkName = "AppLovin";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAdFormat format;
    private final String adUnitId;
    private volatile MaxAd loaded;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;

    StandInAdNetwork(MaxAdFormat format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
    }

    void load() {
        handler.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                loaded = null;
                Log.w("AppLovinSdk", format + " load failed: blank ad unit id");
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(-5603, "Invalid ad unit id"));
                }
                return;
            }
            loaded = new MaxAd(format, adUnitId, networkName, REVENUE, null);
            Log.i("AppLovinSdk", format + " loaded " + adUnitId + " from " + networkName);
            if (listener != null) {
                listener.onAdLoaded(loaded);
            }
            if (format == MaxAdFormat.BANNER) {
                paid(loaded);
            }
        });
    }

    boolean isReady() {
        return loaded != null;
    }

    void show(String placement) {
        MaxAd ad = loaded;
        if (ad == null) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayFailed(new MaxAd(format, adUnitId, null, 0, placement),
                            new MaxError(-24, "Ad not ready"));
                }
            });
            return;
        }
        loaded = null;
        MaxAd shown = new MaxAd(format, adUnitId, ad.getNetworkName(), ad.getRevenue(), placement);
        Log.i("AppLovinSdk", format + " shown " + adUnitId + " placement=" + placement);
        handler.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(shown);
            }
        });
        handler.post(() -> paid(shown));
        if (listener instanceof MaxRewardedAdListener) {
            handler.post(() -> ((MaxRewardedAdListener) listener).onUserRewarded(shown));
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onAdHidden(shown);
            }
        });
    }

    private void paid(MaxAd ad) {
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
