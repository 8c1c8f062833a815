/*
 * Exposes the SDK as static methods that forward each call to the HwAdsMain singleton, where the
 * ad, consent and analytics state lives. initSDK is the call that hands the host, token, package,
 * AB test value and ids to preInit, and then logs a hash of each app signing certificate. Nearly
 * every other method is a one-line delegation: banner, interstitial and rewarded show and load
 * checks, listener registration, purchase and event reporting, AB test values and consent forms.
 * The three public listener fields are instance fields; the static setters pass listeners to
 * HwAdsMain and do not store them here.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.security.MessageDigest;
import java.util.Map;

public class HwAdsInterface {
    public static final String SDKVersion = "9.8.79";

    public static final String AJHWGuideFinish = "1";

    public static final String AJHWLevel = "2";

    public static final String AJHWVideohigh = "3";

    public static final String AJHWVideolow = "4";

    public static final String AJHWPurchase = "5";

    public HwAdsBannerListener mHwAdsBannerListener;
    public HwAdsInterstitialListener mHwAdsInterstitialListener;
    public HwAdsRewardVideoListener mHwAdsRewardVideoListener;

    /**
     * Same as the overload below with abtest fixed at 0.
     */
    public static void initSDK(Context context, String aj_host, String aj_token, String aj_app_package, String gbId, String distinct_id) {
        Log.i("HwAdsInterface ", "initSDK: " + aj_host);
        HwAdsMain.getInstance().preInit(context, aj_host, aj_token, aj_app_package, 0, gbId, distinct_id);
        printFacebookHashCode(context);
    }

    /**
     * Passes the arguments to preInit in the same order, with abtest between package and gbId, and
     * then logs signature hashes. The hash step catches its own errors, so it cannot make init
     * throw after preInit has run.
     */
    public static void initSDK(Context context, String aj_host, String aj_token, String aj_app_package, int abtest, String gbId, String distinct_id) {
        Log.i("HwAdsInterface ", "initSDK: " + aj_host);
        HwAdsMain.getInstance().preInit(context, aj_host, aj_token, aj_app_package, abtest, gbId, distinct_id);
        printFacebookHashCode(context);
    }


    /**
     * Shows only when the banner reports loaded; otherwise the call does nothing and no callback
     * is made here.
     */
    public static void showBanner() {
        if (HwAdsMain.getInstance().isHwBannerAdLoaded()) {
            HwAdsMain.getInstance().showBanner();
        }
    }

    /**
     * Forwards without a load check, unlike showBanner.
     */
    public static void hideBanner() {
        HwAdsMain.getInstance().hideBanner();
    }

    /**
     * The same check that showBanner makes before showing.
     */
    public static boolean isBannerLoad() {
        return HwAdsMain.getInstance().isHwBannerAdLoaded();
    }


    /**
     * Returned as HwAdsMain gives it, with no unit conversion here.
     */
    public static int getBannerHeightPx() {
        return HwAdsMain.getInstance().getBannerHeightPx();
    }

    public static View getBannerAdView() {
        return HwAdsMain.getInstance().getBannerAdView();
    }

    /**
     * Unlike showBanner, there is no load check here; isInterLoad can be tested first.
     */
    public static void showInter() {
        HwAdsMain.getInstance().showHwInterAd();
    }

    public static boolean isInterLoad() {
        return HwAdsMain.getInstance().isHwInterAdLoaded();
    }


    /**
     * The placement string passes through unchanged, and no load check is made here.
     */
    public static void showReward(String placement) {
        HwAdsMain.getInstance().showHwRewardAd(placement);
    }

    public static boolean isRewardLoad() {
        return HwAdsMain.getInstance().isHwRewardAdLoaded();
    }

    /**
     * Only forwards the flag; nothing in these methods checks it before showing ads.
     */
    public static void setRemoveAdsStatus(boolean isRemoveAds) {
        HwAdsMain.getInstance().setRemoveAdsStatus(isRemoveAds);
    }

    public static void setUserEmail(String email) {
        HwAdsMain.getInstance().setUserEmail(email);
    }

    public static void setHwAdsBannerListener(HwAdsBannerListener l) {
        HwAdsMain.getInstance().setHwAdsBannerListener(l);
    }

    /**
     * The target name differs: this calls setHwAdsInterListener.
     */
    public static void setHwAdsInterstitialListener(HwAdsInterstitialListener l) {
        HwAdsMain.getInstance().setHwAdsInterListener(l);
    }

    /**
     * The target name differs: this calls setHwAdsRewardListener.
     */
    public static void setHwAdsRewardedVideoListener(HwAdsRewardVideoListener l) {
        HwAdsMain.getInstance().setHwAdsRewardListener(l);
    }

    public static void hwAdjustAddTa_distinct_id(String key, String value) {
        HwAdsMain.getInstance().hwAdjustAddTa_distinct_id(key, value);
    }

    public static void trackRewardButtonClick(String placement) {
        HwAdsMain.getInstance().trackRewardButtonClick(placement);
    }

    public static String HwABTestValue() {
        return HwAdsMain.getInstance().HwABTestValue();
    }

    public static String HwFirebaseABTestValue() {
        return HwAdsMain.getInstance().HwFirebaseABTestValue();
    }
    public static void HwAnalyticsUserABTestState(String state){
        HwAdsMain.getInstance().HwAnalyticsUserABTestState(state);
    }

    public static String HwAttributionValue() {
        return HwAdsMain.getInstance().HwAttributionValue();
    }

    public static String getCampaignUserType() {
        return HwAdsMain.getInstance().getCampaignUserType();
    }

    /**
     * Forwards the string unchanged, with no null or format check here.
     */
    public static void setHotfix_version(String version) {
        HwAdsMain.getInstance().setHotfix_version(version);
    }

    /**
     * Forwards the string unchanged, with no null or format check here.
     */
    public static void setABTestValue(String value) {
        HwAdsMain.getInstance().setABTestValue(value);
    }

    /**
     * Forwards all eight purchase fields in the same order; price stays a string here, while the
     * variant below takes the amount as a long.
     */
    public static void HwAnalyticsPurchaseSecondVerify(String label, String price, String currency, String purchaseToken, String productId,
                                                       int skuType, String orderId, String signature) {
        HwAdsMain.getInstance().HwAnalyticsPurchaseSecondVerify(label, price, currency, purchaseToken, productId, skuType, orderId, signature);
    }

    /**
     * The amount is in millionths of the currency unit, read the same way as in
     * PurchaseAmountUtils.formatPriceAmountMicros: 4990000 means 4.99.
     */
    public static void HwAnalyticsPurchaseSecondVerifyMicros(String sku, long priceAmountMicros, String priceCurrencyCode, String orderId,
                                                             String token, int quantity, String purchaseData, String dataSignature) {
        HwAdsMain.getInstance().HwAnalyticsPurchaseSecondVerifyMicros(sku, priceAmountMicros, priceCurrencyCode, orderId, token, quantity,
                purchaseData, dataSignature);
    }

    public static void HwAnalyticsUserFBValue(String key,String value){
        HwAdsMain.getInstance().HwAnalyticsUserFBValue(key, value);
    }

    public static void HwAdjustTrackWithFBValue(String ajToken,String key, String value){
        HwAdsMain.getInstance().HwAdjustTrackWithFBValue(ajToken, key, value);
    }
    public static void HwSplashSceenAdAnalytic(){
        HwAdsMain.getInstance().HwSplashSceenAdAnalytic();
    }

    public static void HwAnalyticsUserNew(String key, String value, String fbTokenKey, String fbTokenValue) {
        HwAdsMain.getInstance().HwAnalyticsUserNew(key, value, fbTokenKey, fbTokenValue);
    }

    /**
     * Forwards the device id; requestCMP, isPrivacySettingsButtonEnabled and presentCMPForm below
     * likewise forward to the consent methods of the same names.
     */
    public static void UMPDebugSetting(String deviceId){
        HwAdsMain.getInstance().UMPDebugSetting(deviceId);
    }

    public static void requestCMP(){
        HwAdsMain.getInstance().requestCMP();
    }

    public static boolean isPrivacySettingsButtonEnabled() {
        return HwAdsMain.getInstance().isPrivacySettingsButtonEnabled();
    }

    public static void presentCMPForm(){
        HwAdsMain.getInstance().presentCMPForm();
    }

    /**
     * The target name differs: this forwards to HwPostEvent with the same three arguments in
     * order.
     */
    public static void HwFacebookAnalytic(String FBTokenKey,String FBTokenValue,String aj_token) {
        HwAdsMain.getInstance().HwPostEvent(FBTokenKey, FBTokenValue, aj_token);
    }

    public static void trackAppLovinEvent(String key, Map<String, Object> map) {
        HwAdsMain.getInstance().trackAppLovinEvent(key, map);
    }

    public static void processAppLovinDeepLink(Intent intent) {
        HwAdsMain.getInstance().processAppLovinDeepLink(intent);
    }

    public static boolean isFacebookInter(){
        return HwAdsMain.getInstance().isFacebookInter();
    }

    /**
     * Hashes the bytes of each signing certificate with SHA, taken by the standard providers as
     * SHA-1, and logs the digest as Base64. Any failure, such as a missing package or algorithm,
     * is logged and swallowed.
     */
    private static void printFacebookHashCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest per signature keeps each hash to its own certificate.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.i("facebook HashCode: ", Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e("HwAdsInterface", "printFacebookHashCode: ", e);
            e.printStackTrace();
        }
    }
}
