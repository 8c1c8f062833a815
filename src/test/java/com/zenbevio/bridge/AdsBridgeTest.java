/*
 * Drives the ad, attribution and purchase paths the way the Unity side does. Each test starts the
 * reward and interstitial managers against a MockWebServer that answers the parameter request. It
 * waits until the wanted ad kinds report loaded, then sends bridge requests through the host or
 * calls HwAdsInterface directly. Results are read back from the recorded Adjust events and ad
 * revenues, the logged Firebase events, ThinkingData super properties and the HwSDK shared
 * preferences, where the fetched parameters end up. Tests that need all three ad kinds call init,
 * which also waits for them.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.ads.StandInAdNetwork;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hw.hwadssdk.HwAdsInterface;
import com.unity3d.player.UnityPlayerActivity;

import cn.thinkingdata.analytics.TDAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ads and attribution jobs as Unity drives them, with MockWebServer as the SDK parameter server. */
@RunWith(RobolectricTestRunner.class)
public class AdsBridgeTest {
    /**
     * Two AB entries; the tests expect them joined as t1-A,t2-B in the LTV callbacks and the
     * ThinkingData super property, and returned unchanged by HwABTestValue.
     */
    private static final String AB = "[{\"test_id\":\"t1\",\"variant_code\":\"A\"},{\"test_id\":\"t2\",\"variant_code\":\"B\"}]";
    /**
     * Parameter set used by init. Numbers arrive both as strings and as numbers:
     * purchaseSubscribeRatio 0.9 is later read back as the string 0.9. The user type carries
     * spaces that the bridge trims to vip. The map-valued entries give the thresholds the LTV
     * tests cross: tROAS 0.003 under key 25, ad LTV 0.01 with token adltv1, and combined LTV 1
     * with token comb1.
     */
    private static final String PARAMS = "{\"hwImportantToken\":\"imp1\",\"hwPurchaseToken\":\"pur1\","
            + "\"hwAdRecordToken\":\"rec1\",\"purchaseRatio\":\"0.7\",\"purchaseSubscribeRatio\":0.9,\"adLTVBack\":\"2\","
            + "\"troas_threshold\":{\"25\":\"0.003\"},\"ads_ltv\":{\"0.01\":\"adltv1\"},\"combined_ltv\":{\"1\":\"comb1\"},"
            + "\"abTestParams\":" + AB + ",\"campaign_user_type\":\" vip \",\"isFirebase\":\"yes\","
            + "\"firebaseABTestValue\":\"fb-A\",\"interAdUnitId\":\"inter1\",\"rewardAdUnitId\":\"reward1\","
            + "\"bannerAdUnitId\":\"banner1\"}";
    private static final String INTER = "{\"Func\":\"ShowInterstitialAd\"}";
    /**
     * Params carries shop as the placement that the rewarded test later finds on the Firebase
     * click event and on the Adjust ad revenue.
     */
    private static final String WATCH = "{\"Func\":\"WatchVideo\",\"Params\":\"shop\"}";

    /**
     * Unity host, started fresh for each test; answers from its call are compared as ok: or error:
     * strings, and answered and successes record the request ids it got replies for.
     */
    private UnityHost host;
    private MockWebServer server;
    /**
     * Preferences named HwSDK, where the tests find the stored parameters, the adid and
     * abTestState.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Set before anything loads; the banner test switches it to Facebook, which makes
        // isFacebookInter report true.
        StandInAdNetwork.networkName = "AppLovin";
        host = UnityHost.start();
        prefs = host.activity.getSharedPreferences("HwSDK", 0);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Unity's start of the ad managers, with the parameter server answering as given. */
    private void start(MockResponse reply) {
        // The reply is queued before initialize so the manager's parameter request gets it.
        // initialize takes the server URL, the Adjust app token later seen as
        // Adjust.config.appToken, the package and the gb id, which the first test finds in the
        // request query.
        server.enqueue(reply);
        UnityPlayerActivity.rewardAdManager.initialize(host.activity, server.url("/sdk/params").toString(), "ajtok",
                "com.soltetix.gearworld", "gb42");
        UnityPlayerActivity.interstitialAdManager.initialize();
    }

    private void init() {
        start(reply(PARAMS));
        // Loading finishes asynchronously, so init polls until rewarded, interstitial and banner
        // all report loaded; tests that expect only some kinds to load use start with their own
        // wait.
        UnityHost.awaitTrue(() -> HwAdsInterface.isRewardLoad() && HwAdsInterface.isInterLoad() && HwAdsInterface.isBannerLoad());
    }

    private static MockResponse reply(String params) {
        // Wraps the parameters in the envelope the manager reads: code 200 with the parameters
        // under data.effective_params.
        return new MockResponse().setBody("{\"code\":200,\"message\":\"success\",\"data\":{\"effective_params\":" + params + "}}");
    }

    /**
     * Every tracked Adjust event with this token, in tracking order; the list is empty when none
     * matched.
     */
    private static List<AdjustEvent> adjust(String token) {
        List<AdjustEvent> found = new ArrayList<>();
        for (AdjustEvent event : Adjust.trackedEvents) {
            if (token.equals(event.eventToken)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Callback parameter of the latest event for the token; with no such event get(-1) throws and
     * the test fails.
     */
    private static String lastCallback(String token, String key) {
        List<AdjustEvent> events = adjust(token);
        return events.get(events.size() - 1).callbackParameters.get(key);
    }

    /**
     * First logged Firebase event of that name, with an empty Bundle when it was logged without
     * parameters; a missing event fails the test, so a bare call acts as an assertion.
     */
    private static Bundle firebase(String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.events) {
            if (name.equals(event.name)) {
                return event.params == null ? new Bundle() : event.params;
            }
        }
        throw new AssertionError("no Firebase event " + name);
    }

    @Test
    public void initializeFetchesParametersStartsAdjustAndLoadsAds() throws Exception {
        init();
        // The query carries the gb id and package given to initialize, plus abtest=0.
        assertEquals("/sdk/params?gb_id=gb42&app_package=com.soltetix.gearworld&abtest=0", server.takeRequest().getPath());
        assertEquals("imp1", prefs.getString("hwImportantToken", null));
        // The numeric 0.9 is stored as the string 0.9, and the troas_threshold map as its JSON
        // text.
        assertEquals("0.9", prefs.getString("purchaseSubscribeRatio", null));
        assertEquals("{\"25\":\"0.003\"}", prefs.getString("troas_threshold", null));
        assertEquals("ajtok", Adjust.config.appToken);
        // The adid reported by Adjust is copied into preferences.
        assertEquals(Adjust.adid, prefs.getString("adid", null));
        assertTrue(HwAdsInterface.HwAttributionValue().contains("\"network\":\"Organic\""));
        assertEquals("vip", HwAdsInterface.getCampaignUserType());
    }

    @Test
    public void failedParameterFetchIsReportedAndKeptUnitIdsStillLoad() {
        // Values left from an earlier run: the error token used to report the failed fetch, and a
        // rewarded unit id that still lets that ad load without fresh parameters.
        prefs.edit().putString("hwServiceErrorToken", "err1").putString("rewardAdUnitId", "reward1").commit();
        start(new MockResponse().setResponseCode(500).setBody("down"));
        UnityHost.awaitTrue(HwAdsInterface::isRewardLoad);
        // The failure goes to Adjust on token err1, with a message that ends in the HTTP status
        // 500 and an error type of params.
        assertEquals("9.8.79_no effective params_500", lastCallback("err1", "serviceErrorMessage"));
        assertEquals("params", lastCallback("err1", "serviceErrorType"));
        // No interstitial unit is stored, so that kind never loads.
        assertFalse(HwAdsInterface.isInterLoad());
        // No AB parameters: the bridge answers "" and the state becomes "no".
        assertEquals("ok:", host.call(1, "{\"Func\":\"HwABTestValue\"}"));
        assertEquals("no", prefs.getString("abTestState", null));
    }

    @Test
    public void watchVideoAnswersNoAdsWithoutAnAdAndSuccessAfterCompletedAndClosed() {
        // Before any start the bridge answers noAds at once.
        assertEquals("ok:{\"status\":\"noAds\"}", host.call(1, WATCH));
        // Started, but the rewarded ad never loaded: noAds once, and the show is not tried.
        start(reply(PARAMS.replace("reward1", "")));
        UnityHost.awaitTrue(HwAdsInterface::isBannerLoad);
        assertEquals("ok:{\"status\":\"noAds\"}", host.call(2, WATCH));
        // Idling the main looper runs any posted work; answered then equals ids 1 and 2 once each,
        // so neither noAds reply was followed by a second answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2), host.answered);
        init();
        // After a full init the show ends in success; it also logs the Firebase click and an ad
        // revenue for unit reward1 with placement shop.
        assertEquals("ok:{\"status\":\"success\"}", host.call(3, WATCH));
        assertEquals("shop", firebase("reward_button_click").getString("placement"));
        AdjustAdRevenue revenue = Adjust.trackedAdRevenues.get(Adjust.trackedAdRevenues.size() - 1);
        assertEquals("reward1", revenue.unit);
        assertEquals("shop", revenue.placement);
        // Waits for the rewarded ad to reload after the show, so the next start is seen acting on
        // a loaded unit.
        UnityHost.awaitTrue(HwAdsInterface::isRewardLoad);
        // A later start without a rewarded unit fails the reload: the show fails to display.
        start(reply(PARAMS.replace("reward1", "")));
        UnityHost.awaitTrue(() -> !HwAdsInterface.isRewardLoad());
        assertEquals("ok:{\"status\":\"noAds\"}", host.call(4, WATCH));
    }

    @Test
    public void showInterstitialAnswersDismissedNoAdsAndCancel() {
        // Before init the interstitial answers noAds.
        assertEquals("ok:{\"status\":\"noAds\"}", host.call(1, INTER));
        init();
        // With the network name AppLovin the interstitial is not flagged as Facebook.
        assertFalse(HwAdsInterface.isFacebookInter());
        assertEquals("ok:{\"status\":\"dismissed\"}", host.call(2, INTER));
        UnityHost.awaitTrue(HwAdsInterface::isInterLoad);
        // A request replaced before its ad closed is released as cancel.
        host.activity.handShowInterstitialAd(3);
        host.activity.handShowInterstitialAd(4);
        UnityHost.awaitTrue(() -> host.successes.containsKey(4));
        assertEquals("{\"status\":\"cancel\"}", host.successes.get(3));
        UnityHost.awaitTrue(HwAdsInterface::isInterLoad);
        // With ads removed the interstitial is refused as noAds even though one is loaded.
        HwAdsInterface.setRemoveAdsStatus(true);
        assertEquals("ok:{\"status\":\"noAds\"}", host.call(5, INTER));
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndStopsWhenAdsAreRemovedFromUnitysThread() throws Exception {
        StandInAdNetwork.networkName = "Facebook";
        init();
        assertTrue(HwAdsInterface.isFacebookInter());
        host.controller.visible();
        // The expected banner height is 50 dp in pixels; at density 2 that is 100 px.
        int height = Math.round(50 * host.activity.getResources().getDisplayMetrics().density);
        assertEquals(height, HwAdsInterface.getBannerHeightPx());
        onUnityThread(HwAdsInterface::showBanner);
        View banner = HwAdsInterface.getBannerAdView();
        // The banner hangs from the activity's content view, bottom-centred, with the height given
        // by getBannerHeightPx.
        assertSame(host.activity.findViewById(android.R.id.content), banner.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(height, banner.getLayoutParams().height);
        assertEquals(View.VISIBLE, banner.getVisibility());
        onUnityThread(HwAdsInterface::hideBanner);
        assertEquals(View.GONE, banner.getVisibility());
        // Removing ads, also from Unity's thread, unloads the banner, and a later showBanner
        // leaves it GONE.
        onUnityThread(() -> HwAdsInterface.setRemoveAdsStatus(true));
        assertFalse(HwAdsInterface.isBannerLoad());
        onUnityThread(HwAdsInterface::showBanner);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Calls as Unity does, from its own engine thread, then lets the main thread run what was posted. */
    private static void onUnityThread(Runnable call) throws InterruptedException {
        // join waits only for the call itself; UI work it posts runs in the idle below, so checks
        // made after onUnityThread see the finished view state.
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidImpressionReachesAdjustFirebaseAndLtvThresholds() {
        init(); // the banner paid 0.002 on load
        prefs.edit().putFloat("totalRevenue", 0.009f).commit(); // ad LTV is checked from 0.01 on
        assertEquals("ok:{\"status\":\"dismissed\"}", host.call(1, INTER));
        // The latest ad revenue is the interstitial's. The impression's 0.002 is sent to Adjust
        // multiplied by adLTVBack, giving 0.004, with placement Banner.
        AdjustAdRevenue revenue = Adjust.trackedAdRevenues.get(Adjust.trackedAdRevenues.size() - 1);
        assertEquals("applovin_max_sdk", revenue.source);
        assertEquals("inter1", revenue.unit);
        assertEquals(0.004, revenue.revenue, 1e-9); // adLTVBack 2
        assertEquals("Banner", revenue.placement);
        // The LTV callback on token imp1 is a query string holding platform, type, source, the
        // revenue to six decimals, the unit, the trimmed user type, and the AB entries last.
        String ltv = lastCallback("imp1", "HwV1LTVRevenue");
        assertTrue(ltv, ltv.startsWith("adPlatform=appLovin&adtype=INTER&adSource=AppLovin&adRevenue=0.002000&"));
        assertTrue(ltv, ltv.contains("&adUnitId=inter1&campaign_user_type=vip&sdkVersion=9.8.79"));
        assertTrue(ltv, ltv.endsWith("&abTest=t1-A,t2-B"));
        // The record callback on token rec1 keeps the revenue as given, 0.002, unscaled.
        String record = lastCallback("rec1", "HwAdRecord");
        assertTrue(record, record.startsWith("adType=INTER&adUnitId=inter1&adRevenue=0.002&adNetworkName=AppLovin&sdkVersion"));
        // Firebase ad_impression also gets the unscaled 0.002.
        assertEquals(0.002, firebase("ad_impression").getDouble("value"), 1e-9);
        // The ad total 0.011 crossed the ad LTV 0.01; the tROAS caches (0.004) crossed both 0.003 thresholds.
        assertEquals(1, adjust("adltv1").size());
        // These bare firebase calls are the checks: ad_ltv_0_01 comes from the 0.01 ad LTV, and
        // both Total_Ads_Revenue names come from the single tROAS entry 25 with threshold 0.003.
        firebase("ad_ltv_0_01");
        firebase("Total_Ads_Revenue_25p");
        firebase("Total_Ads_Revenue_0003");
    }

    @Test
    public void purchasesReportRatioRevenueAndLtvCallbacks() {
        init();
        // The email set before the purchase is sent as partner parameter em.
        HwAdsInterface.setUserEmail("me@example.com");
        assertEquals("ok:hwAnalyticsPurchaseByNumberOfDollars call succeeded.", host.call(1,
                "{\"Func\":\"hwAnalyticsPurchaseByNumberOfDollars\",\"number\":\"9.99\",\"currency\":\"USD\","
                        + "\"productId\":\"gems\",\"myPurchaseType\":0,\"myOrderId\":\"GPA.1\",\"myPurchaseToken\":\"tok1\"}"));
        // The purchase goes to Adjust on token pur1: callback price 9.99, revenue 9.99 ×
        // purchaseRatio 0.7 = 6.993, currency USD, and the order id as deduplication id.
        AdjustEvent buy = adjust("pur1").get(0);
        assertEquals("9.99", buy.callbackParameters.get("HWPurchase"));
        assertEquals(9.99 * 0.7, buy.revenue, 1e-9);
        assertEquals("USD", buy.currency);
        assertEquals("GPA.1", buy.deduplicationId);
        assertEquals("me@example.com", buy.partnerParameters.get("em"));
        // The unverified purchase details go on token imp1 as HwNoVerfy, ending with the trimmed
        // user type and the AB entries.
        assertEquals("productId=gems&orderId=GPA.1&purchaseToken=tok1&price=9.99&currency=USD&skuType=0"
                + "&campaign_user_type=vip&abTest=t1-A,t2-B", lastCallback("imp1", "HwNoVerfy"));
        assertEquals(1, adjust("comb1").size()); // combined LTV 1 reached

        // Micros 4,990,000 divided by one million give 4.99. The revenue is 4.99 ×
        // purchaseSubscribeRatio 0.9 = 4.491, and currency " eur " is trimmed and upper-cased to
        // EUR.
        HwAdsInterface.HwAnalyticsPurchaseSecondVerifyMicros("vip_week", 4_990_000L, " eur ", "GPA.2", "tok2", 1, "{}", "sig");
        AdjustEvent sub = adjust("pur1").get(1);
        assertEquals("4.99", sub.callbackParameters.get("HWPurchase"));
        assertEquals(4.99 * 0.9, sub.revenue, 1e-9);
        assertEquals("EUR", sub.currency);
        // The verified subscription goes on token imp1 as HwLTVPurchaseVerfy, carrying the
        // signature and the scaled money value before the AB entries.
        assertEquals("productId=vip_week&orderId=GPA.2&purchaseToken=tok2&price=4.99&currency=EUR&skuType=1"
                + "&campaign_user_type=vip&signature=sig&money=" + (4.99 * 0.9) + "&abTest=t1-A,t2-B",
                lastCallback("imp1", "HwLTVPurchaseVerfy"));
        // Neither the four-letter currency nor the negative micros yields an Adjust event, so the
        // count stays unchanged.
        int sent = Adjust.trackedEvents.size();
        HwAdsInterface.HwAnalyticsPurchaseSecondVerifyMicros("x", 1_000_000L, "EURO", "o", "t", 0, "{}", "");
        HwAdsInterface.HwAnalyticsPurchaseSecondVerifyMicros("x", -1L, "USD", "o", "t", 0, "{}", "");
        assertEquals(sent, Adjust.trackedEvents.size());
    }

    @Test
    public void abTestValueIsReturnedAndSetAsSuperProperty() {
        init();
        // HwABTestValue answers the raw abTestParams JSON, sets the joined super property and
        // stores abTestState as yes.
        assertEquals("ok:" + AB, host.call(1, "{\"Func\":\"HwABTestValue\"}"));
        assertEquals("t1-A,t2-B", TDAnalytics.superProperties.optString("hwABTestValue"));
        assertEquals("yes", prefs.getString("abTestState", null));
    }

    @Test
    public void valuesEventsConsentAndAppLovinCalls() {
        init();
        // These setters store their values in the HwSDK preferences under their own keys.
        HwAdsInterface.setABTestValue("ext-1");
        HwAdsInterface.setHotfix_version("7");
        HwAdsInterface.HwAnalyticsUserFBValue("fb_login_id", "fb99");
        assertEquals("ext-1", prefs.getString("externalABTestValue", null));
        assertEquals("7", prefs.getString("hotfix_version", null));
        assertEquals("fb99", prefs.getString("fb_login_id", null));
        assertEquals("fb-A", HwAdsInterface.HwFirebaseABTestValue());

        // ta_distinct_id becomes a global Adjust callback parameter, fb_id a callback parameter of
        // event tokA, and the Facebook event name a partner parameter of tokB.
        HwAdsInterface.hwAdjustAddTa_distinct_id("ta_distinct_id", "d1");
        HwAdsInterface.HwAdjustTrackWithFBValue("tokA", "fb_id", "f1");
        HwAdsInterface.HwFacebookAnalytic("fb_mobile_purchase", "1", "tokB");
        assertEquals("d1", Adjust.globalCallbackParameters.get("ta_distinct_id"));
        assertEquals("f1", adjust("tokA").get(0).callbackParameters.get("fb_id"));
        assertEquals("1", adjust("tokB").get(0).partnerParameters.get("fb_mobile_purchase"));
        HwAdsInterface.HwAnalyticsUserNew("user_type", "new", "fb_token", "t9");
        HwAdsInterface.HwSplashSceenAdAnalytic();
        assertEquals("t9", firebase("hw_user_new").getString("fb_token"));
        firebase("splash_screen_ad");

        // The AppLovin event service records each event as a name=params entry; the deep link is
        // tracked with its url as a parameter.
        HwAdsInterface.trackAppLovinEvent("level_up", Collections.singletonMap("level", (Object) 3));
        HwAdsInterface.processAppLovinDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("gearworld://open?x=1")));
        List<Map.Entry<String, Map<String, Object>>> events = AppLovinSdk.getInstance(host.activity).getEventService().trackedEvents;
        assertEquals("level_up=" + Collections.singletonMap("level", 3), events.get(0).toString());
        assertEquals("gearworld://open?x=1", events.get(1).getValue().get("url"));

        // Without a debug device the privacy button stays off; after UMPDebugSetting, a new
        // requestCMP turns it on.
        HwAdsInterface.requestCMP();
        assertFalse(HwAdsInterface.isPrivacySettingsButtonEnabled());
        HwAdsInterface.UMPDebugSetting("device-1");
        HwAdsInterface.requestCMP();
        assertTrue(HwAdsInterface.isPrivacySettingsButtonEnabled());
    }
}
