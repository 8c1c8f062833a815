/*
 * Drives HwAnalyticsManager against recording fakes of Adjust, Firebase Analytics and AppLovin,
 * and also calls the static helper utilities directly. Each test clears the fakes' static
 * recorders, builds a new manager and writes its configuration straight into the manager's own
 * SharedPreferences through put. The manager then reads its thresholds, tokens and switches from
 * there. Assertions read back what the fakes recorded: Firebase event names in logging order,
 * Adjust tokens, revenues and parameters, and the sums and fired keys the manager stores in the
 * same preferences.
 */
package com.hw.hwadssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HwAnalyticsManager's thresholds and error paths, and the helper utilities' branches. */
@RunWith(RobolectricTestRunner.class)
public class HwAnalyticsRulesTest {
    /**
     * Built anew before every test, so revenue sums held in the object start from nothing.
     */
    private HwAnalyticsManager manager;
    /**
     * The manager's own preferences object, so values written here are the ones the manager reads
     * and the sums it writes can be asserted directly.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The fakes keep their recorded events in static lists, so clearing them stops one test's
        // events from showing up in another test's assertions.
        Adjust.reset();
        FirebaseAnalytics.reset();
        AppLovinSdk.reset();
        manager = new HwAnalyticsManager(RuntimeEnvironment.getApplication(), "gb");
        prefs = manager.pref;
    }

    /**
     * Takes alternating keys and values, so an odd count fails at pairs[i + 1]; commit writes
     * synchronously, so the manager sees the values on its very next call.
     */
    private void put(String... pairs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < pairs.length; i += 2) {
            editor.putString(pairs[i], pairs[i + 1]);
        }
        editor.commit();
    }

    /**
     * Keeps the logging order, so a single event "E" prints as "[E]".
     */
    private static List<String> firebaseNames() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.events) {
            names.add(event.name);
        }
        return names;
    }

    /**
     * Joins tokens with single spaces and trims the result: no events give "", and two events
     * give, for example, "a05 c2".
     */
    private static String tokens() {
        StringBuilder all = new StringBuilder();
        for (AdjustEvent event : Adjust.trackedEvents) {
            all.append(event.eventToken).append(' ');
        }
        return all.toString().trim();
    }

    @Test
    public void troasThresholdsAccumulateFireOnceAndReset() {
        // 0.004 stays under the 0.005 threshold, so it is only accumulated under the key "c".
        manager.processTroasEvent(0.004, 0.005f, "c", "E");
        assertEquals(0.004f, prefs.getFloat("c", -1), 1e-6);
        // Without Firebase the reached sum is dropped unreported.
        manager.processTroasEvent(0.002, 0.005f, "c", "E");
        // 0.004 + 0.002 = 0.006 reaches the threshold, and the stored sum goes back to 0 even
        // though nothing was logged.
        assertEquals(0f, prefs.getFloat("c", -1), 0);
        manager.setFirebaseStatus("yes");
        // After the Firebase status turns on, 0.006 alone meets 0.005 and logs E once. The zero
        // threshold under key "z" logs nothing, however large the revenue.
        manager.processTroasEvent(0.006, 0.005f, "c", "E");
        manager.processTroasEvent(1, 0f, "z", "Zero");
        assertEquals("[E]", firebaseNames().toString());
        FirebaseAnalytics.reset();
        // Curly quotes are stripped; non-numeric, 0, >100 keys and non-positive thresholds are skipped.
        put("troas_threshold", "{\"\u201C30\u201D\":\"0.001\",\"abc\":\"1\",\"0\":\"1\",\"101\":\"1\",\"40\":\"-1\",\"50\":\"x\",\"60\":\"0.001\"}");
        // Stripping the quotes turns the first key into 30, and 0.002 reaches its 0.001 threshold.
        // The keys "abc", "0" and "101" and the -1 threshold are passed over.
        manager.processDynamicTroasEvents(0.002);
        assertEquals("[Total_Ads_Revenue_30p]", firebaseNames().toString()); // "x" stops the pass before 60
    }

    @Test
    public void adAndCombinedLtvThresholdsFireOncePerInstall() {
        // Two ad thresholds, 0.5 and 1, plus one combined threshold whose key "2" is written with
        // curly quotes.
        put("ads_ltv", "{\"0.5\":\"a05\",\"1\":\"a1\"}", "combined_ltv", "{\"\u201C2\u201D\":\"c2\"}");
        manager.setFirebaseStatus("yes");
        manager.addAdLifetimeRevenue(0.009);
        // The test expects a revenue of 0.009 to leave no ad_LifetimeRevenue entry at all.
        assertFalse(prefs.contains("ad_LifetimeRevenue"));
        // 0.6 crosses 0.5, so its token a05 is tracked. After the following 0.7 the test still
        // expects only a05, with no a1.
        manager.addAdLifetimeRevenue(0.6);
        manager.addAdLifetimeRevenue(0.7);
        assertEquals("a05", tokens());
        // The Firebase name is built from the key with its dot replaced, so 0.5 becomes
        // ad_ltv_0_5.
        assertEquals("[ad_ltv_0_5]", firebaseNames().toString());
        // The IAP revenue and the plain revenue sum to 1.5 + 0.4 = 1.9, which stays under the
        // combined threshold of 2. The earlier ad lifetime revenue is evidently not part of that
        // sum.
        manager.addIapRevenue(1.5);
        manager.addRevenue(0.4);
        manager.checkCombinedLifetimeRevenue();
        assertEquals("a05", tokens());
        // 1.9 + 0.2 = 2.1 reaches 2, so c2 is tracked on the first check and the second check adds
        // nothing.
        manager.addRevenue(0.2);
        manager.checkCombinedLifetimeRevenue();
        manager.checkCombinedLifetimeRevenue();
        assertEquals("a05 c2", tokens());
        // Fired combined keys are stored as a JSON array, which is what keeps the event from
        // firing again.
        assertEquals("[2]", prefs.getString("combined_LifetimeRevenue", null));
    }

    @Test
    public void purchaseAndErrorEventsFollowTheirSwitchesAndTokens() {
        // Nothing is configured yet, so nothing may be tracked. Next, a token is set but
        // isAdjustPurchase is "0", and that also tracks nothing.
        manager.trackPurchase("1", "USD", "o", 0);
        put("hwPurchaseToken", "p", "purchaseLTVBack", "2", "isAdjustPurchase", "0");
        manager.trackPurchase("1", "USD", "o", 0);
        assertEquals("", tokens());
        put("isAdjustPurchase", "1", "fb_login_id", "fb1");
        // Three calls, with an unparseable price, a null price and a valid price, produce only two
        // events. The first recorded event carries revenue 0.
        manager.trackPurchase("oops", "USD", "o1", 0);
        manager.trackPurchase(null, "USD", "o2", 0);
        manager.trackPurchase("10", "USD", "o3", 1);
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals(0.0, Adjust.trackedEvents.get(0).revenue, 0);
        // The expected 17 is 10 × 0.85 × 2. The fb_login_id preference travels as a partner
        // parameter on that event.
        assertEquals(10 * 0.85 * 2, Adjust.trackedEvents.get(1).revenue, 1e-9);
        assertEquals("fb1", Adjust.trackedEvents.get(1).partnerParameters.get("fb_login_id"));
        // The stored IAP total matches the 17 of the tracked event.
        assertEquals(8.5 * 2, manager.getTotalIapRevenue(), 1e-4);

        Adjust.reset();
        // Without hwServiceErrorToken, these three tracking calls record no Adjust event.
        manager.trackServiceError("", "", "t");
        manager.trackLTVPurchase("1", "p", 0);
        manager.trackPurchaseLTVNoVerify("p");
        assertEquals("", tokens());
        put("hwServiceErrorToken", "e");
        manager.trackServiceError("", "", "t");
        manager.trackServiceError("timeout", "7", "t");
        // Events follow call order, so blank values yield the defaults "error" and "errorCode",
        // and the call with a null message tracks nothing.
        manager.trackServiceError(null, "7", "t");
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals("9.8.79_error_errorCode", Adjust.trackedEvents.get(0).callbackParameters.get("serviceErrorMessage"));
        assertEquals("9.8.79_timeout_7", Adjust.trackedEvents.get(1).callbackParameters.get("serviceErrorMessage"));
    }

    @Test
    public void ltvRevenueEventCarriesAdidAbTestAndHotfix() {
        put("adid", "abcdef");
        // A null request id with no hwImportantToken tracks nothing, yet the adid preference still
        // becomes the AppLovin user identifier.
        manager.trackAdRevenue(null, "appLovin", "INTER", "net", 0.0012345678, "u");
        assertEquals("abcdef", AppLovinSdk.getInstance(null).getSettings().userIdentifier);
        assertEquals("", tokens());
        put("hwImportantToken", "i", "abTestParams", "[{\"test_id\":\"t1\",\"variant_code\":\"A\"}]", "hotfix_version", "3");
        // With a token, the ab-test params and a hotfix value present, one event carries the whole
        // HwV1LTVRevenue query string.
        manager.trackAdRevenue("req", "appLovin", "INTER", "net", 0.0012345678, "u");
        String value = Adjust.trackedEvents.get(0).callbackParameters.get("HwV1LTVRevenue");
        // Revenue is written with six decimals, so 0.0012345678 becomes 0.001235.
        assertTrue(value, value.startsWith("adPlatform=appLovin&adtype=INTER&adSource=net&adRevenue=0.001235&"));
        assertTrue(value, value.contains("&createID=req&") && value.contains("&campaign_user_type=Default&"));
        // The hotfix value closes the field before abTest, and each ab-test entry becomes
        // test_id-variant_code, as in t1-A.
        assertTrue(value, value.contains(".3&abTest=t1-A"));
        // An abTestState of "no" empties the abTest field, and an external value then fills it
        // even while that state stays "no".
        put("abTestState", "no");
        assertTrue(value(manager).endsWith("&abTest="));
        put("externalABTestValue", "ext");
        assertTrue(value(manager).endsWith("&abTest=ext"));
        // An array entry that is not an object gives an empty ab-test value.
        put("abTestParams", "[1]");
        assertEquals("", manager.getABTestValue());
        // NaN is kept as text, and 1e-7 rounds to zero at six decimals.
        assertEquals("NaN", manager.getMaxLengthValue(Double.NaN));
        assertEquals("0.000000", manager.getMaxLengthValue(1e-7));
        prefs.edit().putInt("num", 1).commit();
        // A key stored as an int makes the string read fall back to the default.
        assertEquals("d", manager.getStringFromPrefs("num", "d"));
    }

    private static String value(HwAnalyticsManager manager) {
        Adjust.reset();
        // Clears Adjust first, so the one event tracked here is at index 0.
        manager.trackAdRevenue("", "p", "t", "s", 1, "u");
        return Adjust.trackedEvents.get(0).callbackParameters.get("HwV1LTVRevenue");
    }

    @Test
    public void firebaseAdEventsNeedExactlyYes() {
        MaxAd ad = new MaxAd(MaxAdFormat.BANNER, "u", "net", 0.001, null);
        // Enabling needs exactly "yes", so neither the MAX nor the AdMob event below is logged.
        manager.setFirebaseStatus("YES"); // creates the instance but does not enable the events
        manager.postFirebaseAdEvent(ad);
        manager.postFirebaseEvent(new AdValue(2, 1_500_000L), "admob");
        assertTrue(FirebaseAnalytics.events.isEmpty());
        manager.setFirebaseStatus("yes");
        // One call logs two Firebase events. The first has value 1.5, from 1,500,000 micros, and
        // the second has the precision type as text.
        manager.postFirebaseEvent(new AdValue(2, 1_500_000L), "admob");
        assertEquals(1.5, FirebaseAnalytics.events.get(0).params.getDouble("value"), 0);
        assertEquals("2", FirebaseAnalytics.events.get(1).params.getString("precisionType"));
        // The BANNER format turns into the placement "Banner", and the ad's 0.001 is added to the
        // total revenue.
        manager.postAdjustEventMax(ad);
        assertEquals("Banner", Adjust.trackedAdRevenues.get(0).placement);
        assertEquals(0.001, manager.getTotalRevenue(), 1e-6);
    }

    @Test
    public void campaignAndUserTagUtilities() {
        // A blank or null type becomes Default.
        assertEquals("Default", CampaignUserTypeUtils.normalize(" "));
        assertEquals("Default", CampaignUserTypeUtils.normalize(null));
        // The separator depends on the URL: none after a trailing "?", "&" after an existing
        // query, and "?" when there is no query. Values are form-encoded, and null becomes empty.
        assertEquals("a?k=v", CampaignUserTypeUtils.appendQueryParam("a?", "k", "v"));
        assertEquals("a?x=1&k=a+b", CampaignUserTypeUtils.appendQueryParam("a?x=1", "k", "a b"));
        assertEquals("a?k=", CampaignUserTypeUtils.appendQueryParam("a", "k", null));
        assertEquals("u?campaign_user_type=Default", CampaignUserTypeUtils.appendCampaignUserTypeParam("u", ""));
        // The adjust id is trimmed first. Five characters give an empty URL, while six give the
        // full query.
        assertEquals("", CampaignUserTypeUtils.buildRequestUrl("c", "g", "1", " abcde "));
        assertTrue(CampaignUserTypeUtils.buildRequestUrl("c", "g", "1", "abcdef").endsWith("?campaign=c&channel=g&gb_id=1&adjust_id=abcdef"));
        // The campaign values are compared after trimming, a true third flag refuses the request,
        // and blank campaigns refuse it as well.
        assertTrue(CampaignUserTypeUtils.canRequestCampaignAb(true, true, false, true, "abcdef", " c ", "c", true));
        assertFalse(CampaignUserTypeUtils.canRequestCampaignAb(true, true, true, true, "abcdef", "c", "c", true));
        assertFalse(CampaignUserTypeUtils.canRequestCampaignAb(true, true, false, true, "abcdef", " ", " ", true));
        assertTrue(CampaignUserTypeUtils.canApplyAbResponse(0, 5, 9));
        assertTrue(CampaignUserTypeUtils.canApplyAbResponse(3, 0, 2));
        assertFalse(CampaignUserTypeUtils.canApplyAbResponse(3, 4, 2));
        assertFalse(CampaignUserTypeUtils.canApplyAbResponse(3, 3, 4));
        // The test expects the first argument 1 to allow the initial request and 2 to refuse it.
        assertTrue(CampaignUserTypeUtils.canRequestInitialAb(1, false));
        assertFalse(CampaignUserTypeUtils.canRequestInitialAb(2, false));

        // Params are returned only for code 200, the message "success" and an object under
        // data.effective_params. Every other shape, and null, gives an empty object.
        assertEquals("{\"a\":1}", UserTagUtils.readEffectiveParams(
                "{\"code\":200,\"message\":\"success\",\"data\":{\"effective_params\":{\"a\":1}}}").toString());
        assertEquals(0, UserTagUtils.readEffectiveParams("{\"code\":\"200\",\"message\":\"success\"}").length());
        assertEquals(0, UserTagUtils.readEffectiveParams("{\"code\":200,\"message\":\"fail\",\"data\":{\"effective_params\":{\"a\":1}}}").length());
        assertEquals(0, UserTagUtils.readEffectiveParams("{\"code\":200,\"message\":\"success\",\"data\":{\"effective_params\":[1]}}").length());
        assertEquals(0, UserTagUtils.readEffectiveParams(null).length());
        // A blank user refuses the request, and an adjust id of three characters gives no URL. The
        // user id is trimmed into gb_id.
        assertFalse(UserTagUtils.canRequest(true, " ", "abcdef"));
        assertEquals("", UserTagUtils.buildRequestUrl("u", "abc"));
        assertTrue(UserTagUtils.buildRequestUrl(" u ", "abcdef").endsWith("?gb_id=u&adjust_id=abcdef"));
        JSONObject target = new JSONObject();
        // The parsed keys are merged into target, and merging null leaves target unchanged.
        UserTagUtils.mergeEffectiveParams(target, UserTagUtils.readEffectiveParams(
                "{\"code\":200,\"message\":\"success\",\"data\":{\"effective_params\":{\"a\":1}}}"));
        UserTagUtils.mergeEffectiveParams(target, null);
        assertEquals("{\"a\":1}", target.toString());
    }

    @Test
    public void amountRecordAndDispatchUtilities() {
        // Negative micros give null. Other amounts are divided by 1,000,000 with trailing zeros
        // dropped, so 1,990,000 becomes 1.99 and 2,000,000 becomes 2.
        assertNull(PurchaseAmountUtils.formatPriceAmountMicros(-1));
        assertEquals("1.99", PurchaseAmountUtils.formatPriceAmountMicros(1_990_000));
        assertEquals("2", PurchaseAmountUtils.formatPriceAmountMicros(2_000_000));
        assertEquals("0", PurchaseAmountUtils.formatPriceAmountMicros(0));
        // Codes are trimmed and upper-cased, while a digit or null gives null.
        assertEquals("USD", PurchaseAmountUtils.normalizeCurrencyCode(" usd "));
        assertNull(PurchaseAmountUtils.normalizeCurrencyCode("US1"));
        assertNull(PurchaseAmountUtils.normalizeCurrencyCode(null));
        // Null type and network become empty fields, and revenue is printed as Java writes a
        // double, 1.0E-4.
        assertEquals("adType=&adUnitId=u&adRevenue=1.0E-4&adNetworkName=",
                AdRecordEventUtils.buildAdRecordEventValue(null, "u", 0.0001, null));
        // The one-element array lets the lambda count its runs.
        int[] runs = {0};
        Runnable count = () -> runs[0]++;
        // A missing runnable or a true flag reports no post.
        assertFalse(UiThreadDispatchUtils.postIfNeeded(false, null, count));
        assertFalse(UiThreadDispatchUtils.postIfNeeded(true, count, count));
        assertFalse(UiThreadDispatchUtils.postIfNeeded(false, count, null));
        // Only a false flag with both runnables reports a post. The throwing runnable must not run
        // before the assertions, and the counter ends at one.
        assertTrue(UiThreadDispatchUtils.postIfNeeded(false, () -> { throw new AssertionError(); }, count));
        assertEquals(1, runs[0]);
    }
}
