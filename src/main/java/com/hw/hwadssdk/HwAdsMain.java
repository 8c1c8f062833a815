/*
 * Keeps one shared instance whose state fills in over time: preInit swaps in a prefs-backed
 * analytics manager and stores the context, and loadAds creates the interstitial, rewarded and
 * banner objects only after AppLovin finishes initialising. Until then the show methods log or
 * return, and the is-loaded checks answer false. Work arriving from OkHttp threads or a caller's
 * own thread is posted to the main looper through mainHandler, so storing fetched parameters,
 * creating ads and changing the banner view all happen there. The removeAds flag gates
 * interstitial and banner calls but not rewarded ones, and the purchase and event methods turn
 * their string arguments into analytics, Adjust, AppLovin and Firebase reports.
 */
package com.hw.hwadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads and attribution SDK behind HwAdsInterface. preInit starts Adjust, fetches the SDK
 * parameters from ajHost into the "HwSDK" prefs (where HwAnalyticsManager reads them), then starts
 * AppLovin MAX and loads the interstitial, rewarded and banner ads. MAX calls back on the UI thread
 * and its callbacks are passed straight on to the HwAds* listeners there; an ad reloads after it
 * closes. Every paid impression is reported through HwAnalyticsManager.
 */
public class HwAdsMain {
    private static final String TAG = "HwAdsMain";
    /**
     * Created lazily by getInstance; every caller shares this one object, including its ad objects
     * and listeners.
     */
    private static HwAdsMain instance;

    /**
     * One client serves the parameters fetch; enqueue delivers its callbacks on OkHttp's own
     * threads, which is why their results are posted to mainHandler.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posted it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Without a context (before preInit) it has no prefs: reads give defaults, writes are dropped. */
    private HwAnalyticsManager analytics = new HwAnalyticsManager(null, "");
    /**
     * Null until preInit; getBannerHeightPx answers 0 while it is null.
     */
    private Context mContext;
    /**
     * Set only when the preInit context is an Activity; otherwise it stays null, showBanner never
     * attaches the view, and the consent calls receive null.
     */
    private Activity mActivity;
    /**
     * Stays null unless UMPDebugSetting is called; requestCMP applies it only when it is set.
     */
    private ConsentDebugSettings consentDebugSettings;

    private HwAdsBannerListener bannerListener;
    private HwAdsInterstitialListener interListener;
    private HwAdsRewardVideoListener rewardListener;

    /**
     * The three ad objects stay null until loadAds runs, and each show or is-loaded method checks
     * for that.
     */
    private MaxInterstitialAd interAd;
    private MaxRewardedAd rewardAd;
    private MaxAdView bannerView;
    /**
     * Follows only the banner's load callbacks; hiding the banner leaves it true.
     */
    private boolean bannerLoaded;
    /**
     * Network name of the most recently loaded interstitial; it starts empty, so isFacebookInter
     * cannot be true before a load.
     */
    private String interNetwork = "";
    /**
     * When true, the interstitial and the banner both report not loaded; rewarded ads ignore it.
     */
    private boolean removeAds;

    /**
     * Synchronized, so first calls arriving at once from different threads still create a single
     * instance.
     */
    public static synchronized HwAdsMain getInstance() {
        if (instance == null) {
            instance = new HwAdsMain();
        }
        return instance;
    }

    // ==================== start ====================

    public void preInit(Context context, String ajHost, String ajToken, String ajAppPackage, int abtest,
                        String gbId, String distinctId) {
        // preInit may run again; each run replaces the context, the activity and the analytics
        // manager.
        mContext = context;
        mActivity = context instanceof Activity ? (Activity) context : null;
        // A fresh manager for gbId replaces the context-less default, so prefs reads and writes
        // from here on reach storage.
        final HwAnalyticsManager manager = new HwAnalyticsManager(context, gbId);
        analytics = manager;
        // The reply of an earlier start decides Firebase until this start's reply arrives.
        manager.setFirebaseStatus(manager.getStringFromPrefs("isFirebase", "no"));

        AdjustConfig config = new AdjustConfig(context, ajToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Each attribution change overwrites HwAttributionValue with the six fields as JSON, which
        // HwAttributionValue() later returns.
        config.setOnAttributionChangedListener(attribution ->
                manager.putStringToPrefs("HwAttributionValue", attributionJson(attribution)));
        Adjust.initSdk(config);
        // The adid arrives asynchronously; a null answer leaves any adid stored earlier in place.
        Adjust.getAdid(adid -> {
            if (adid != null) {
                manager.putStringToPrefs("adid", adid);
            }
        });

        // Query parameters are appended one at a time (gb_id, app_package, then abtest as decimal
        // text); a null ajHost is treated as empty instead of throwing here.
        String url = CampaignUserTypeUtils.appendQueryParam(ajHost == null ? "" : ajHost, "gb_id", gbId);
        url = CampaignUserTypeUtils.appendQueryParam(url, "app_package", ajAppPackage);
        url = CampaignUserTypeUtils.appendQueryParam(url, "abtest", String.valueOf(abtest));
        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a string it cannot parse as an http or
            // https URL; this is caught below.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // Returns before any request is made, so no parameters are stored on this start.
            paramsFailed(manager, "bad url " + url, "");
            return;
        }
        Log.i(TAG, "fetching SDK parameters: " + url);
        // enqueue returns at once; exactly one of the two callbacks below runs later, off the main
        // thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure has no HTTP status, so the code is empty; a null message
                // becomes the text "null" through String.valueOf.
                paramsFailed(manager, String.valueOf(e.getMessage()), "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // try-with-resources closes the response and its body whether the read succeeds or
                // throws.
                try (Response reply = response) {
                    ResponseBody body = reply.body();
                    // A missing body counts as empty text, which yields no effective params and so
                    // takes the failure path below.
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    // Reading the body failed, but the status code is still known and is reported
                    // with the message.
                    paramsFailed(manager, String.valueOf(e.getMessage()), String.valueOf(response.code()));
                    return;
                }
                JSONObject params = UserTagUtils.readEffectiveParams(text);
                // A non-2xx status fails even when the body parsed, and a 2xx reply with no
                // effective params fails too; both report the status code.
                if (!response.isSuccessful() || params.length() == 0) {
                    paramsFailed(manager, "no effective params", String.valueOf(response.code()));
                    return;
                }
                // Storing the params and starting the ads run on the UI thread in this order, so
                // loadAds reads the unit ids this reply just wrote.
                mainHandler.post(() -> {
                    storeParams(manager, params);
                    startAds();
                });
            }
        });
    }

    /** Reported, then the ads start with the unit ids kept from an earlier start, if any. */
    private void paramsFailed(HwAnalyticsManager manager, String message, String code) {
        Log.w(TAG, "SDK parameters failed: " + message + " " + code);
        // Posted so the error report and startAds run on the UI thread, as on the success path;
        // this method is called from OkHttp threads and from preInit's own thread.
        mainHandler.post(() -> {
            manager.trackServiceError(message, code, "params");
            startAds();
        });
    }

    private void storeParams(HwAnalyticsManager manager, JSONObject params) {
        // Every key in the reply is written, overwriting earlier values; keys absent from this
        // reply keep whatever was stored before.
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Objects and arrays (troas_threshold, ads_ltv, abTestParams ...) are kept as JSON text.
            manager.putStringToPrefs(key, String.valueOf(params.opt(key)));
        }
        // Only a reply that carries isFirebase changes the live Firebase status; without it, the
        // value set at preInit from an earlier start stays in force.
        if (params.has("isFirebase")) {
            manager.setFirebaseStatus(params.optString("isFirebase"));
        }
        Log.i(TAG, "SDK parameters stored: " + params.length());
    }

    /**
     * JSONObject.put with a null value removes the key, so missing attribution fields are left
     * out; a JSONException is logged, and the JSON built so far is still returned.
     */
    private static String attributionJson(AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        try {
            json.put("trackerToken", attribution.trackerToken);
            json.put("trackerName", attribution.trackerName);
            json.put("network", attribution.network);
            json.put("campaign", attribution.campaign);
            json.put("adgroup", attribution.adgroup);
            json.put("creative", attribution.creative);
        } catch (JSONException e) {
            Log.e(TAG, "attribution: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Reached once per preInit, from the UI thread, by either the success path or the failure
     * path; loadAds runs when AppLovin's initialisation completes.
     */
    private void startAds() {
        AppLovinSdk.getInstance(mContext).initializeSdk(this::loadAds);
    }

    private void loadAds() {
        // Unit ids come from the prefs written by storeParams; when nothing was ever stored, the
        // id is empty.
        interAd = new MaxInterstitialAd(analytics.getStringFromPrefs("interAdUnitId", ""), mContext);
        interAd.setListener(interMaxListener);
        // All three ad types send their revenue through the same onAdPaid.
        interAd.setRevenueListener(this::onAdPaid);
        interAd.loadAd();

        rewardAd = new MaxRewardedAd(analytics.getStringFromPrefs("rewardAdUnitId", ""), mContext);
        rewardAd.setListener(rewardMaxListener);
        rewardAd.setRevenueListener(this::onAdPaid);
        rewardAd.loadAd();

        // The banner is created and loaded here, but it appears on screen only once showBanner
        // attaches it.
        bannerView = new MaxAdView(analytics.getStringFromPrefs("bannerAdUnitId", ""), mContext);
        bannerView.setListener(bannerMaxListener);
        bannerView.setRevenueListener(this::onAdPaid);
        bannerView.loadAd();
    }

    /**
     * Each paid impression goes to Adjust, Firebase, the revenue tracker and an ad-record event,
     * then to the game's listener for interstitial and rewarded formats only; banner revenue
     * reaches no listener.
     */
    private void onAdPaid(MaxAd ad) {
        String adType = ad.getFormat().getLabel();
        analytics.postAdjustEventMax(ad);
        analytics.postFirebaseAdEvent(ad);
        analytics.trackAdRevenue("", "appLovin", adType, ad.getNetworkName(), ad.getRevenue(), ad.getAdUnitId());
        analytics.postAdjustAdRecordEvent(AdRecordEventUtils.buildAdRecordEventValue(adType, ad.getAdUnitId(),
                ad.getRevenue(), ad.getNetworkName()));
        if (ad.getFormat() == MaxAdFormat.INTERSTITIAL && interListener != null) {
            interListener.onAdRevenuePaid(ad.getRevenue());
        } else if (ad.getFormat() == MaxAdFormat.REWARDED && rewardListener != null) {
            rewardListener.onAdRevenuePaid(ad.getRevenue());
        }
    }

    /**
     * Case-insensitive substring test, with null counting as empty: "Facebook" lowercases to
     * "facebook" and matches, and any name containing "meta" matches as well.
     */
    private static boolean isFacebookNetwork(String network) {
        String name = network == null ? "" : network.toLowerCase();
        return name.contains("facebook") || name.contains("meta");
    }

    // ==================== MAX callbacks -> HwAds listeners (UI thread) ====================

    private final MaxAdListener interMaxListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Kept so that isFacebookInter can name the network of the ready ad before it is
            // shown.
            interNetwork = ad.getNetworkName();
            if (interListener != null) {
                interListener.onInterstitialLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Unlike the display-failure and hidden callbacks, a failed load does not start
            // another load here.
            Log.w(TAG, "interstitial load failed: " + error.getMessage());
            if (interListener != null) {
                interListener.onInterstitialFailed();
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (interListener != null) {
                interListener.onInterstitialShown();
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // A display failure reaches the listener through onInterstitialFailed, the same
            // callback as a load failure, and a fresh load follows.
            if (interListener != null) {
                interListener.onInterstitialFailed();
            }
            interAd.loadAd();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (interListener != null) {
                // Whether the closed ad was Facebook or Meta is judged from the shown ad's own
                // network name, not from interNetwork.
                interListener.onInterstitialDismissed(isFacebookNetwork(ad.getNetworkName()));
            }
            // Reloads after each close, so that another interstitial is ready for the next show.
            interAd.loadAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            if (interListener != null) {
                interListener.onInterstitialClicked();
            }
        }
    };

    private final MaxRewardedAdListener rewardMaxListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            if (rewardListener != null) {
                rewardListener.onRewardedVideoLoadSuccess();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (rewardListener != null) {
                // Passes MAX's error code and message through unchanged.
                rewardListener.onRewardedVideoLoadFailure(error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (rewardListener != null) {
                rewardListener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (rewardListener != null) {
                // This also covers showHwRewardAd being called with nothing ready; a reload
                // follows so that the next show has an ad.
                rewardListener.onRewardedVideoPlaybackError();
            }
            rewardAd.loadAd();
        }

        @Override
        public void onUserRewarded(MaxAd ad) {
            if (rewardListener != null) {
                // Completion is driven by MAX's reward grant and is reported separately from the
                // close callback.
                rewardListener.onRewardedVideoCompleted();
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (rewardListener != null) {
                rewardListener.onRewardedVideoClosed();
            }
            rewardAd.loadAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            if (rewardListener != null) {
                rewardListener.onRewardedVideoClicked();
            }
        }
    };

    private final MaxAdListener bannerMaxListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // The banner keeps track of load state only; MAX's other banner events below are
            // ignored.
            bannerLoaded = true;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            bannerLoaded = false;
            Log.w(TAG, "banner load failed: " + error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }
    };

    // ==================== ads ====================

    public boolean isHwInterAdLoaded() {
        // True only once the ads have started, removal is off, and MAX reports the ad ready.
        return !removeAds && interAd != null && interAd.isReady();
    }

    public void showHwInterAd() {
        // When removeAds is set or no ad is ready, this only logs; the listener hears nothing in
        // that case.
        if (!isHwInterAdLoaded()) {
            Log.w(TAG, "showHwInterAd: no interstitial to show");
            return;
        }
        interAd.showAd();
    }

    public boolean isFacebookInter() {
        // False whenever no interstitial is ready, even if interNetwork still names Facebook from
        // an earlier load.
        return isHwInterAdLoaded() && isFacebookNetwork(interNetwork);
    }

    public boolean isHwRewardAdLoaded() {
        // removeAds has no effect here, unlike the interstitial and banner checks.
        return rewardAd != null && rewardAd.isReady();
    }

    /** With nothing loaded, MAX answers the show as display failed, so the listener hears of it. */
    public void showHwRewardAd(String placement) {
        // Only the not-started case is handled here; whether an ad is ready is left to MAX.
        if (rewardAd == null) {
            Log.w(TAG, "showHwRewardAd: ads not started");
            return;
        }
        rewardAd.showAd(placement);
    }

    public boolean isHwBannerAdLoaded() {
        return !removeAds && bannerLoaded;
    }

    /** Puts the banner at the bottom of the activity the SDK was started with and shows it. */
    public void showBanner() {
        // Re-posts itself to the main looper, because views may only be changed there; a call from
        // another thread returns before the banner is shown.
        if (Looper.myLooper() != Looper.getMainLooper()) { // Unity calls from its own thread
            mainHandler.post(this::showBanner);
            return;
        }
        if (removeAds || bannerView == null) {
            return;
        }
        // Attached only once: a view that already has a parent is simply made visible again. With
        // no Activity from preInit, it is never attached, though its visibility is still set.
        if (bannerView.getParent() == null && mActivity != null) {
            // The width fills the parent, the height comes from getBannerHeightPx, and the gravity
            // pins the banner to the bottom centre.
            mActivity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getBannerHeightPx(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        bannerView.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        // Uses the same thread hop as showBanner.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::hideBanner);
            return;
        }
        if (bannerView != null) {
            // The view stays attached; GONE hides it and frees its layout space, so a later
            // showBanner only flips visibility.
            bannerView.setVisibility(View.GONE);
        }
    }

    /** A standard 50dp banner. */
    public int getBannerHeightPx() {
        // Example: density 2.0 gives round(100.0) = 100 px, and density 2.625 gives 131.25, which
        // rounds to 131 px.
        return mContext == null ? 0 : Math.round(50 * mContext.getResources().getDisplayMetrics().density);
    }

    public View getBannerAdView() {
        return bannerView;
    }

    public void setRemoveAdsStatus(boolean isRemoveAds) {
        removeAds = isRemoveAds;
        // Only turning removal on hides the banner; turning it off shows nothing until showBanner
        // is called again.
        if (isRemoveAds) {
            hideBanner();
        }
    }

    public void setHwAdsBannerListener(HwAdsBannerListener l) {
        bannerListener = l;
    }

    public void setHwAdsInterListener(HwAdsInterstitialListener l) {
        interListener = l;
    }

    public void setHwAdsRewardListener(HwAdsRewardVideoListener l) {
        rewardListener = l;
    }

    public void trackRewardButtonClick(String placement) {
        Bundle bundle = new Bundle();
        bundle.putString("placement", placement);
        // Logged only while Firebase is switched on; see logFirebase.
        logFirebase("reward_button_click", bundle);
    }

    // ==================== values ====================

    public String HwABTestValue() {
        // Holds the JSON text that storeParams wrote when the server sent abTestParams, or empty
        // otherwise.
        return analytics.getStringFromPrefs("abTestParams", "");
    }

    public String HwFirebaseABTestValue() {
        return analytics.getStringFromPrefs("firebaseABTestValue", "");
    }

    public void HwAnalyticsUserABTestState(String state) {
        analytics.putStringToPrefs("abTestState", state);
    }

    public String HwAttributionValue() {
        // JSON from attributionJson, or empty until the first attribution callback arrives.
        return analytics.getStringFromPrefs("HwAttributionValue", "");
    }

    public String getCampaignUserType() {
        return analytics.getCampaignUserType();
    }

    public void setHotfix_version(String version) {
        analytics.putStringToPrefs("hotfix_version", version);
    }

    public void setABTestValue(String value) {
        analytics.putStringToPrefs("externalABTestValue", value);
    }

    public void setUserEmail(String email) {
        analytics.putStringToPrefs("fbEmail", email);
    }

    public void HwAnalyticsUserFBValue(String key, String value) {
        analytics.putStringToPrefs(key, value);
    }

    // ==================== purchases ====================

    /**
     * The arguments are read in the order the bridge passes them: label, price, currency, purchase
     * token, product id, sku type (1 = subscription), order id, signature.
     */
    public void HwAnalyticsPurchaseSecondVerify(String label, String price, String currency, String purchaseToken,
                                                String productId, int skuType, String orderId, String signature) {
        // The label appears only in the log; every other argument is passed to reportPurchase
        // unchanged.
        Log.i(TAG, label + ": " + productId + " " + price + " " + currency + " order " + orderId);
        reportPurchase(price, currency, purchaseToken, productId, skuType, orderId, signature);
    }

    /** The price comes in micros; a negative amount or a malformed currency code is not reported. */
    public void HwAnalyticsPurchaseSecondVerifyMicros(String sku, long priceAmountMicros, String priceCurrencyCode,
                                                      String orderId, String token, int skuType, String purchaseData,
                                                      String dataSignature) {
        String price = PurchaseAmountUtils.formatPriceAmountMicros(priceAmountMicros);
        String currency = PurchaseAmountUtils.normalizeCurrencyCode(priceCurrencyCode);
        // Either helper returning null stops the report before anything is tracked.
        if (price == null || currency == null) {
            Log.w(TAG, "purchase not reported, bad amount or currency: " + priceAmountMicros + " " + priceCurrencyCode);
            return;
        }
        reportPurchase(price, currency, token, sku, skuType, orderId, dataSignature);
    }

    private void reportPurchase(String price, String currency, String token, String productId, int skuType,
                                String orderId, String signature) {
        // The purchase is tracked first, then the LTV report is built from the same values.
        analytics.trackPurchase(price, currency, orderId, skuType);
        // Each string value is URL-encoded and joined into a query string; skuType is an int and
        // needs no encoding, and campaign_user_type is read from analytics at this moment.
        String params = "productId=" + CampaignUserTypeUtils.encodeUrlParam(productId)
                + "&orderId=" + CampaignUserTypeUtils.encodeUrlParam(orderId)
                + "&purchaseToken=" + CampaignUserTypeUtils.encodeUrlParam(token)
                + "&price=" + CampaignUserTypeUtils.encodeUrlParam(price)
                + "&currency=" + CampaignUserTypeUtils.encodeUrlParam(currency)
                + "&skuType=" + skuType
                + "&campaign_user_type=" + CampaignUserTypeUtils.encodeUrlParam(analytics.getCampaignUserType());
        // With no signature, the purchase goes to the unverified LTV path; otherwise the encoded
        // signature is appended as the last parameter, and price and skuType are passed alongside.
        if (signature == null || signature.isEmpty()) {
            analytics.trackPurchaseLTVNoVerify(params);
        } else {
            analytics.trackLTVPurchase(price, params + "&signature=" + CampaignUserTypeUtils.encodeUrlParam(signature),
                    skuType);
        }
    }

    // ==================== events ====================

    public void hwAdjustAddTa_distinct_id(String key, String value) {
        // Adjust attaches global callback parameters to every event tracked after this call.
        Adjust.addGlobalCallbackParameter(key, value);
    }

    public void HwAdjustTrackWithFBValue(String ajToken, String key, String value) {
        // One event per call, carrying a single callback parameter.
        AdjustEvent event = new AdjustEvent(ajToken);
        event.addCallbackParameter(key, value);
        Adjust.trackEvent(event);
    }

    /** An Adjust event whose Facebook event name and value go to Facebook as a partner parameter. */
    public void HwPostEvent(String fbTokenKey, String fbTokenValue, String ajToken) {
        AdjustEvent event = new AdjustEvent(ajToken);
        event.addPartnerParameter(fbTokenKey, fbTokenValue);
        Adjust.trackEvent(event);
    }

    public void HwAnalyticsUserNew(String key, String value, String fbTokenKey, String fbTokenValue) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // Bundle.putString overwrites existing keys, so when fbTokenKey equals key, only
        // fbTokenValue is kept.
        bundle.putString(fbTokenKey, fbTokenValue);
        logFirebase("hw_user_new", bundle);
    }

    public void HwSplashSceenAdAnalytic() {
        analytics.postFirebaseEvent("splash_screen_ad");
    }

    public void trackAppLovinEvent(String key, Map<String, Object> map) {
        AppLovinSdk.getInstance(mContext).getEventService().trackEvent(key, map);
    }

    /** A deep link that opened the app is reported to AppLovin with its URL. */
    public void processAppLovinDeepLink(Intent intent) {
        // Without an intent or a data URI, nothing is sent.
        if (intent == null || intent.getData() == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("url", intent.getDataString());
        AppLovinSdk.getInstance(mContext).getEventService().trackEvent("deep_link", params);
    }

    private void logFirebase(String name, Bundle bundle) {
        // Events are logged only when the status is exactly "yes" and the manager holds a Firebase
        // instance; before preInit, or with status "no", they are dropped.
        if ("yes".equals(analytics.isFirebase) && analytics.firebaseAnalytics != null) {
            analytics.firebaseAnalytics.logEvent(name, bundle);
        }
    }

    // ==================== consent ====================

    /** Later consent requests act as from a test device in the EEA. */
    public void UMPDebugSetting(String deviceId) {
        // Built from the context given to preInit, and replaces any settings made earlier.
        consentDebugSettings = new ConsentDebugSettings.Builder(mContext)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId(deviceId)
                .build();
    }

    public void requestCMP() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        if (consentDebugSettings != null) {
            builder.setConsentDebugSettings(consentDebugSettings);
        }
        // The consent info is updated first, and only when that succeeds does UMP load and show
        // the form, which it does only when required; errors from either step are logged and never
        // passed to the game.
        UserMessagingPlatform.getConsentInformation(mContext).requestConsentInfoUpdate(mActivity, builder.build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity, error -> {
                    if (error != null) {
                        Log.w(TAG, "consent form: " + error.getMessage());
                    }
                }),
                error -> Log.w(TAG, "consent info update failed: " + error.getErrorCode() + " " + error.getMessage()));
    }

    public boolean isPrivacySettingsButtonEnabled() {
        // True only for REQUIRED; NOT_REQUIRED and UNKNOWN both give false.
        return UserMessagingPlatform.getConsentInformation(mContext).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void presentCMPForm() {
        // Shown on the activity from preInit; a form error is only logged.
        UserMessagingPlatform.showPrivacyOptionsForm(mActivity, error -> {
            if (error != null) {
                Log.w(TAG, "privacy options form: " + error.getMessage());
            }
        });
    }
}
