/*
 * Builds and sends ad-revenue, purchase and error analytics to Adjust and Firebase, keeping all
 * configuration and running totals in the private "HwSDK" SharedPreferences file. Entry points
 * such as trackAdRevenue, trackPurchase, postAdjustEventMax and postFirebaseAdEvent read event
 * tokens and ratios from those prefs, flatten their data into &-joined strings or Bundles, and
 * pass them to Adjust.trackEvent, Adjust.trackAdRevenue or FirebaseAnalytics.logEvent. Ad and
 * in-app revenue accumulate as floats under "totalRevenue" and "totalIapRevenue", and each update
 * feeds threshold checks that fire one-time Adjust events configured as JSON and remember which
 * thresholds already fired. Firebase events need setFirebaseStatus("yes") first, because that call
 * creates the FirebaseAnalytics instance. Every prefs helper catches its own errors and falls back
 * to the given default, so a null context leaves pref null and every read returns its default.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计功能管理器
 * 包含Firebase、Adjust等统计功能
 */
public class HwAnalyticsManager {
    /**
     * Used for prefs, the Firebase instance, the AppLovin settings, the Android ID and package
     * info; the prefs and version lookups check it for null and fall back to defaults.
     */
    public Context mContext;
    /**
     * Null when the context was null or opening the file threw; every prefs helper checks for that
     * before reading or writing.
     */
    public SharedPreferences pref;
    public String gbId;
    /**
     * Created lazily by setFirebaseStatus and stays null until "yes" is passed with a non-null
     * context.
     */
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * The Firebase senders compare this with an exact, case-sensitive "yes", while
     * setFirebaseStatus accepts any case when creating the instance, so "YES" creates the instance
     * but leaves sending off.
     */
    public String isFirebase = "no";

    /**
     * Opens the prefs file only for a non-null context; a failure is logged and leaves pref null,
     * which the helpers then treat as empty storage.
     */
    public HwAnalyticsManager(Context context, String gbId) {
        this.mContext = context;
        this.gbId = gbId;
        if (context != null) {
            try {
                pref = context.getSharedPreferences("HwSDK", Context.MODE_PRIVATE);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化SharedPreferences失败: " + e.getMessage());
            }
        }
    }

    /**
     * 设置Firebase是否启用
     */
    public void setFirebaseStatus(String firebaseStatus) {
        this.isFirebase = firebaseStatus;
        // The instance is created at most once; later calls only update isFirebase, so passing
        // "no" afterwards keeps the instance but stops the senders through their isFirebase check.
        if ("yes".equalsIgnoreCase(firebaseStatus) && mContext != null && firebaseAnalytics == null) {
            try {
                firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化Firebase失败: " + e.getMessage());
            }
        }
    }

    /**
     * 获取SharedPreferences中的配置
     */
    public final String getStringFromPrefs(String key, String defaultValue) {
        try {
            // A value stored under the key with another type makes getString throw
            // ClassCastException, which lands in the catch and returns the default.
            return pref != null ? pref.getString(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }

    public final String getCampaignUserType() {
        // Falls back to "Default" when nothing is stored, then passes the value through
        // CampaignUserTypeUtils.normalize before it is put into callback strings.
        return CampaignUserTypeUtils.normalize(getStringFromPrefs("campaign_user_type", "Default"));
    }

    /**
     * URL-encodes as UTF-8 so the value can sit inside the &-joined callback strings, e.g. "a b&c"
     * becomes "a+b%26c"; null becomes "", and an encoding failure also yields "".
     */
    public final String encodeCallbackValue(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            Log.e("HwAdsMain", "编码回传参数失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取SharedPreferences中的浮点值
     */
    public final float getFloatFromPrefs(String key, float defaultValue) {
        try {
            return pref != null ? pref.getFloat(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * 保存字符串到SharedPreferences
     */
    public final void putStringToPrefs(String key, String value) {
        try {
            if (pref != null) {
                // apply() writes to disk asynchronously, but the new value is visible to the next
                // read from the same SharedPreferences right away.
                pref.edit().putString(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    /**
     * 保存浮点值到SharedPreferences
     */
    public final void putFloatToPrefs(String key, float value) {
        try {
            if (pref != null) {
                pref.edit().putFloat(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    // ==================== 核心统计功能 ====================

    /**
     * 广告收入统计
     */
    public void trackAdRevenue(String reqID, String adPlatform, String adtype, String adSource,
                               double adRevenue, String adUnitId) {
        // Flattens one ad impression into an &-joined string and forwards it to
        // hwAdjustLTVRevenueEvent, which appends version and AB values before sending. Only
        // campaign_user_type is URL-encoded here; the other values are inserted as given.
        try {
            long currentTime = System.currentTimeMillis();

            // 生成随机字符串（如果reqID为空）
            String createID = (reqID == null || reqID.trim().isEmpty())
                    ? getRandomString(6) : reqID;

            // adRevenue is rounded to six decimals by getMaxLengthValue, e.g. 0.0012345678 becomes
            // 0.001235, and createID falls back to a random six-character id when reqID is null or
            // blank.
            String flatParams = "adPlatform=" + adPlatform +
                    "&adtype=" + adtype +
                    "&adSource=" + adSource +
                    "&adRevenue=" + getMaxLengthValue(adRevenue) +
                    "&currentTime=" + currentTime +
                    "&createID=" + createID +
                    "&adUnitId=" + adUnitId
                    + "&campaign_user_type=" + encodeCallbackValue(getCampaignUserType())
                    ;

            // Any exception while building the string is caught below and logged, so the caller
            // never sees a failure.
            hwAdjustLTVRevenueEvent(flatParams);

        } catch (Exception e) {
            Log.e("HwAdsMain", "广告收入统计失败: " + e.getMessage());
        }
    }

    /**
     * Adjust LTV收入统计
     */
    public final void hwAdjustLTVRevenueEvent(String flatParams) {
        // Needs hwImportantToken in prefs; without it the method returns early, after the AppLovin
        // user identifier may already have been set.
        try {
            // 设置Max的userID为adId
            String adId = getStringFromPrefs("adid", "");
            // Only ids longer than five characters are pushed to AppLovin as the user identifier,
            // so the empty default or a short value leaves it untouched.
            if (adId != null && adId.length() > 5) {
                Log.i("HwAdsMain", "HwAdjustLTVRevenueEvent: " + adId);
                AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier(adId);
            }

            String eventToken = getStringFromPrefs("hwImportantToken", "");

            if (eventToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            // AB测试处理
            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");
            String abTest = "";

            // The AB string is built from abTestParams only when abTestState equals "yes" in any
            // case (default "yes") and params exist; a non-empty externalABTestValue then replaces
            // whatever was built, so the external value wins whenever it is set.
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = getABTestValue();
            }

            String externalABTest = getStringFromPrefs("externalABTestValue", "");
            if (externalABTest != null && !externalABTest.isEmpty()) {
                abTest = externalABTest;
            }

            // A non-empty hotfix_version is appended to the version name after a dot, e.g. name
            // 1.2.0 with hotfix 3 gives appVersionName=1.2.0.3.
            String hotfixVersion = getStringFromPrefs("hotfix_version", "");

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            String finalParams;
            if (hotfixVersion == null || hotfixVersion.isEmpty()) {
                finalParams = flatParams + "&sdkVersion=" + HwAdsInterface.SDKVersion
                        + "&appVersionCode=" + getVersionCode()
                        + "&appVersionName=" + getVersionName()
                        + "&abTest=" + abTest;
            } else {
                finalParams = flatParams + "&sdkVersion=" + HwAdsInterface.SDKVersion
                        + "&appVersionCode=" + getVersionCode()
                        + "&appVersionName=" + getVersionName() + "." + hotfixVersion
                        + "&abTest=" + abTest;
            }

            // The whole &-joined string is sent as the value of one callback parameter rather than
            // as separate parameters.
            adjustEvent.addCallbackParameter("HwV1LTVRevenue", finalParams);
            Adjust.trackEvent(adjustEvent);

        } catch (Exception e) {
            Log.e("HwAdsMain", "Adjust LTV收入事件失败: " + e.getMessage());
        }
    }

    /**
     * 广告记录统计（使用hwAdRecordToken）
     */
    public void postAdjustAdRecordEvent(String recordInfo) {
        // Builds the AB value the same way as hwAdjustLTVRevenueEvent, then appends versions,
        // Android ID and campaign type to the caller's record string and sends it under the token
        // stored as hwAdRecordToken.
        Log.i("HwAdsMain", "postAdjustAdRecordEvent: " + recordInfo);

        String abTestState = getStringFromPrefs("abTestState", "yes");
        String abTestParams = getStringFromPrefs("abTestParams", "");
        String abTest = "";

        if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
            abTest = getABTestValue();
        }

        String externalABTest = getStringFromPrefs("externalABTestValue", "");
        if (externalABTest != null && !externalABTest.isEmpty()) {
            abTest = externalABTest;
        }

        // getAndroidId returns "" when the lookup throws, which includes a null context.
        String androidId = getAndroidId(mContext);

        String recordInfoStr = recordInfo + "&sdkVersion=" + HwAdsInterface.SDKVersion
                + "&appVersionCode=" + getVersionCode()
                + "&appVersionName=" + getVersionName()
                + "&abTest=" + abTest
                + "&androidId=" + androidId
                + "&campaign_user_type=" + encodeCallbackValue(getCampaignUserType())
                ;

        String eventToken = getStringFromPrefs("hwAdRecordToken", "");
        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("HwAdRecord", recordInfoStr);

        Adjust.trackEvent(event);
    }

    /**
     * 获取Android ID
     */
    public static String getAndroidId(Context context) {
        // Any exception, such as one from a null context, is printed and turned into an empty
        // string.
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 内购统计
     */
    public void trackPurchase(String price, String currency, String deduplicationId, int skuType) {
        // Reports a purchase to Adjust with revenue scaled by configured ratios, then adds that
        // scaled amount to the in-app total and rechecks the combined thresholds. Example: price
        // "9.99", skuType 0, default purchaseRatio 0.65 and purchaseLTVBack 1 give 9.99 × 0.65 × 1
        // = 6.4935 as reported revenue.
        try {
            // 检查是否启用Adjust内购统计
            String isAdjustPurchase = getStringFromPrefs("isAdjustPurchase", "1");
            // Reporting is on by default; any stored value other than exactly "1" turns it off.
            if (!"1".equals(isAdjustPurchase)) {
                Log.i("HwAdsMain", "Adjust内购统计已关闭");
                return;
            }

            String eventToken = getStringFromPrefs("hwPurchaseToken", "");
            if (eventToken.isEmpty()) {
                Log.w("HwAdsMain", "hwPurchaseToken为空");
                return;
            }

            // 解析价格
            double priceValue = 0.0;
            // A malformed price string is logged and treated as 0, so the event still goes out
            // with zero revenue; a null price throws NullPointerException instead, which the outer
            // catch handles, and nothing is sent.
            try {
                priceValue = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + price);
            }

            // 获取折扣比例
            double iapRatio = Double.parseDouble(getStringFromPrefs("purchaseRatio", "0.65"));

            // 计算最终价格
            double finalPrice;
            // skuType 1 is treated as a subscription and uses purchaseSubscribeRatio (default
            // 0.85); every other value uses purchaseRatio. purchaseRatio is parsed before this
            // branch, so a malformed stored value aborts subscription reports too.
            if (skuType == 1) {
                // 订阅类型
                double subscribeRatio = Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85"));
                finalPrice = priceValue * subscribeRatio;
            } else {
                // 单次购买
                finalPrice = priceValue * iapRatio;
            }

            // LTV回传调整
            double ltvBack = Double.parseDouble(getStringFromPrefs("purchaseLTVBack", "1"));

            // purchaseLTVBack scales what is reported and stored, while the raw price string is
            // sent unchanged in the HWPurchase parameter.
            double adjustPrice = finalPrice * ltvBack;

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("HWPurchase", price);
            adjustEvent.setRevenue(adjustPrice, currency);
            // The deduplication id lets Adjust drop repeated reports of the same purchase.
            adjustEvent.setDeduplicationId(deduplicationId);

            // 添加Facebook参数
            addFacebookParameters(adjustEvent);

            // The in-app total is updated only after the event is handed to Adjust, and the
            // combined check runs last so it sees the new total.
            Adjust.trackEvent(adjustEvent);

            // 累加内购总收入
            addIapRevenue(adjustPrice);

            // 检查综合LTV
            checkCombinedLifetimeRevenue();

        } catch (Exception e) {
            Log.e("HwAdsMain", "内购统计失败: " + e.getMessage());
        }
    }

    /**
     * LTV内购统计（带验证）
     */
    public void trackLTVPurchase(String price, String params, int skuType) {
        // Sends the caller's params plus the ratio-scaled price as money and the AB value under
        // HwLTVPurchaseVerfy. purchaseLTVBack is not applied here and no stored total changes;
        // e.g. price "4.99" with skuType 1 and the default 0.85 gives money of about 4.2415.
        try {
            String eventToken = getStringFromPrefs("hwImportantToken", "");
            if (eventToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            // 解析价格
            double priceValue = 0.0;
            try {
                priceValue = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + price);
            }

            // 获取折扣比例
            double iapRatio = Double.parseDouble(getStringFromPrefs("purchaseRatio", "0.65"));

            // 计算最终价格
            double finalPrice;
            if (skuType == 1) {
                double subscribeRatio = Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85"));
                finalPrice = priceValue * subscribeRatio;
            } else {
                finalPrice = priceValue * iapRatio;
            }

            // finalPrice is appended with Double's default string form, not the six-decimal
            // formatting used for ad revenue, so it can show long binary-rounding digits.
            String fullParams = params + "&money=" + finalPrice;

            // AB测试处理
            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");
            String abTest = "";

            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = getABTestValue();
            }

            String externalABTest = getStringFromPrefs("externalABTestValue", "");
            if (externalABTest != null && !externalABTest.isEmpty()) {
                abTest = externalABTest;
            }

            fullParams += "&abTest=" + abTest;

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("HwLTVPurchaseVerfy", fullParams);
            Adjust.trackEvent(adjustEvent);

        } catch (Exception e) {
            Log.e("HwAdsMain", "LTV内购统计失败: " + e.getMessage());
        }
    }

    /**
     * LTV内购统计（不带验证）
     */
    public void trackPurchaseLTVNoVerify(String params) {
        // Appends only the AB value to the caller's params and sends them under HwNoVerfy; no
        // price math is done and no stored total changes.
        try {
            String eventToken = getStringFromPrefs("hwImportantToken", "");
            if (eventToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            // AB测试处理
            String abTestState = getStringFromPrefs("abTestState", "yes");
            String abTestParams = getStringFromPrefs("abTestParams", "");
            String abTest = "";

            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = getABTestValue();
            }

            String externalABTest = getStringFromPrefs("externalABTestValue", "");
            if (externalABTest != null && !externalABTest.isEmpty()) {
                abTest = externalABTest;
            }

            String fullParams = params + "&abTest=" + abTest;

            Log.i("HwAdsMain", "HwAdjustPurchaseLTVNoVerify: " + fullParams);

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            adjustEvent.addCallbackParameter("HwNoVerfy", fullParams);
            Adjust.trackEvent(adjustEvent);

        } catch (Exception e) {
            Log.e("HwAdsMain", "内购LTV无验证统计失败: " + e.getMessage());
        }
    }

    /**
     * 累加内购总收入
     */
    public final void addIapRevenue(double revenue) {
        try {
            // Totals are stored as float, so the running sum is rounded to float precision on
            // every write, e.g. adding 0.1 to a stored 0 keeps about 0.100000001.
            float totalIap = (float) (getFloatFromPrefs("totalIapRevenue", 0f) + revenue);
            putFloatToPrefs("totalIapRevenue", totalIap);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加内购总收入失败: " + e.getMessage());
        }
    }

    /**
     * 获取内购总收入
     */
    public final double getTotalIapRevenue() {
        try {
            // Returns the stored float widened to double, so the float rounding carries into every
            // threshold comparison.
            return getFloatFromPrefs("totalIapRevenue", 0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取内购总收入失败: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * 综合LTV事件判断
     */
    public final void checkCombinedLifetimeRevenue() {
        try {
            // combined_ltv maps threshold strings to Adjust tokens, e.g. {"0.5":"tok"}; without it
            // nothing is checked.
            String combinedLtvJson = getStringFromPrefs("combined_ltv", "");
            if (combinedLtvJson.isEmpty()) {
                return;
            }

            double totalAdRevenue = getTotalRevenue();
            double totalIapRevenue = getTotalIapRevenue();
            double combinedRevenue = totalAdRevenue + totalIapRevenue;

            // Below one cent of combined ad and in-app revenue nothing can fire, and the stored
            // list is left as it is.
            if (combinedRevenue < 0.01) {
                return;
            }

            // combined_LifetimeRevenue lists thresholds that have already fired, so each fires at
            // most once as long as the list stays in prefs.
            String lifetimeRevenueJson = getStringFromPrefs("combined_LifetimeRevenue", "[]");
            JSONArray lifetimeRevenueArray = new JSONArray(lifetimeRevenueJson);
            JSONObject combinedLtvJSON = new JSONObject(combinedLtvJson);

            boolean hasNewEvent = false;
            Iterator<String> keys = combinedLtvJSON.keys();
            while (keys.hasNext()) {
                String ltv = keys.next();
                String adjustEventToken = combinedLtvJSON.getString(ltv);

                // 清理字符
                ltv = ltv.replace("“", "").replace("”", "").trim();

                // Curly quotes are stripped before parsing; a key that still isn't a number throws
                // into the catch below, which stops the loop.
                double adjustPrice = Double.parseDouble(ltv);

                // With an ad total of 0.3 and an in-app total of 0.25, the combined 0.55 passes
                // threshold 0.5; if 0.5 isn't in the list yet, it is added and its token sent.
                if (combinedRevenue >= adjustPrice && !containsElement(lifetimeRevenueArray, adjustPrice)) {
                    lifetimeRevenueArray.put(adjustPrice);
                    hasNewEvent = true;
                    Log.i("HwAdsMain", "达成综合LTV阈值 (" + adjustPrice + ") -> 发送Adjust事件");
                    finalSendAdjustEvent(adjustEventToken);
                }
            }

            // Prefs are written only when at least one threshold fired during this pass.
            if (hasNewEvent) {
                putStringToPrefs("combined_LifetimeRevenue", lifetimeRevenueArray.toString());
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加综合LTV失败: " + e.getMessage());
        }
    }

    /**
     * 服务错误统计
     */
    public void trackServiceError(String errorMsg, String errorCode, String errorType) {
        // The message is prefixed with HwAdsInterface.SDKVersion: errorMsg "" with errorCode "500"
        // gives SDKVersion + "_error_500", and errorMsg "timeout" with errorCode "" gives
        // SDKVersion + "_timeout_errorCode". A null errorMsg or errorCode throws into the catch,
        // so nothing is sent.
        try {
            String eventToken = getStringFromPrefs("hwServiceErrorToken", "");
            if (eventToken.isEmpty()) {
                Log.w("HwAdsMain", "hwServiceErrorToken为空");
                return;
            }

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            String message = errorMsg.isEmpty() ? HwAdsInterface.SDKVersion + "_error" : (HwAdsInterface.SDKVersion + "_" + errorMsg);
            String fullMessage = errorCode.isEmpty() ? (message + "_errorCode") : (message + "_" + errorCode);

            adjustEvent.addCallbackParameter("serviceErrorMessage", fullMessage);
            adjustEvent.addCallbackParameter("serviceErrorType", errorType);

            Adjust.trackEvent(adjustEvent);

        } catch (Exception e) {
            Log.e("HwAdsMain", "服务错误统计失败: " + e.getMessage());
        }
    }

    // ==================== Firebase广告收入统计 ====================

    /**
     * Firebase广告收入事件（AdValue）
     */
    public void postFirebaseEvent(AdValue adValue, String platform) {
        // Converts micros to whole units, e.g. 1500 micros become 0.0015, fixes the currency label
        // to USD, and logs the same bundle as two separate events.
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putDouble("value", adValue.getValueMicros() / 1000000D);
        bundle.putString("currency", "USD");
        bundle.putString("precisionType", adValue.getPrecisionType() + "");
        bundle.putString("adNetwork", platform);

        firebaseAnalytics.logEvent("Ad_Impression_Revenue1", bundle);
        firebaseAnalytics.logEvent("ad_impression", bundle);
    }

    /**
     * Firebase广告收入事件（AppLovin）
     */
    public void postFirebaseAdEvent(MaxAd maxAd) {
        // Logs the impression twice with the same bundle, then feeds the raw revenue into the
        // configured percentage thresholds and three fixed ones (0.01, 0.005 and 0.003), each with
        // its own accumulator key in prefs.
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }

        try {
            double revenue = maxAd.getRevenue();

            Bundle bundle = new Bundle();
            bundle.putString("ad_platform", "appLovin");
            bundle.putString("ad_source", maxAd.getNetworkName());
            bundle.putDouble("value", revenue);
            bundle.putString("currency", "USD");
            bundle.putString("ad_format", maxAd.getFormat().toString());
            bundle.putString("ad_unit_name", maxAd.getAdUnitId());
            bundle.putString("adNetwork", maxAd.getNetworkName());
            bundle.putString("adFormat", maxAd.getFormat().toString());

            firebaseAnalytics.logEvent("Ad_Impression_Revenue1", bundle);
            firebaseAnalytics.logEvent("ad_impression", bundle);

            // 处理tROAS事件
            processDynamicTroasEvents(revenue);
            processTroasEvent(revenue, 0.01f, "TaichiTroasCache", "Total_Ads_Revenue_001");
            processTroasEvent(revenue, 0.005f, "TaichiTroasCache_0005", "Total_Ads_Revenue_0005");
            processTroasEvent(revenue, 0.003f, "TaichiTroasCache_0003", "Total_Ads_Revenue_0003");

        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
        }
    }

    /**
     * 处理动态tROAS阈值
     */
    public final void processDynamicTroasEvents(double revenue) {
        // troas_threshold is a JSON object from percentage to threshold, e.g. {"30":"0.02"}
        // accumulates under TaichiTroasCache_30 and logs Total_Ads_Revenue_30p once 0.02 is
        // reached.
        String troasConfig = getStringFromPrefs("troas_threshold", "");

        if (troasConfig.isEmpty()) {
            return;
        }

        try {
            JSONObject troasJson = new JSONObject(troasConfig);
            Iterator<String> percentageKeys = troasJson.keys(); // 遍历抽成比key（如 "25"、"30" 等）

            while (percentageKeys.hasNext()) {
                String percentageKey = percentageKeys.next();

                // 1. 清洗percentageKey，去除特殊字符（如引号），只保留数字
                String cleanPercentageKey = percentageKey.replace("“", "").replace("”", "").trim();
                // 直接判断是否为数字，不是则跳过
                if (!cleanPercentageKey.matches("\\d+")) {
                    // Keys that aren't plain digits, such as "30.5" or "-5", are skipped.
                    continue;
                }

                // 2. 解析抽成比（确保是有效数字）
                int percentage = Integer.parseInt(cleanPercentageKey);
                // Only 1 through 100 are accepted, so "0" and "150" are skipped; a digit string
                // too long for int throws and ends the loop in the catch below.
                if (percentage <= 0 || percentage > 100) {
                    continue;
                }

                // 3. 解析阈值（格式错误时终止处理）
                float troasThreshold = Float.parseFloat(troasJson.getString(percentageKey).trim());

                // 跳过0或负数阈值
                if (troasThreshold <= 0) {
                    // A non-numeric threshold throws before this point, which stops processing of
                    // the remaining keys.
                    continue;
                }

                // 4. 构造缓存key和事件名
                String cacheKey = "TaichiTroasCache_" + percentage;
                String eventName = "Total_Ads_Revenue_" + percentage + "p";

                // 处理事件
                processTroasEvent(revenue, troasThreshold, cacheKey, eventName);
            }

        } catch (Exception e) {
            Log.e("HwAdsMain", "处理动态tROAS阈值失败: " + e.getMessage());
        }
    }

    /**
     * 处理单个tROAS事件
     */
    public final void processTroasEvent(double revenue, float threshold, String cacheKey, String eventName) {
        // Accumulates revenue per cacheKey and fires once the sum reaches the threshold, then
        // starts again from zero without carrying the excess. E.g. threshold 0.01, stored 0.004
        // and revenue 0.007 give 0.011, so the event goes out with value 0.011 and the cache
        // resets to 0.
        if (threshold <= 0) {
            return; // 跳过0或负数阈值
        }

        try {
            // 读取当前缓存（0默认）并累加
            float cachedValue = (float) (getFloatFromPrefs(cacheKey, 0f) + revenue);

            // 达到阈值则触发事件并重置缓存
            if (cachedValue >= threshold) {
                Bundle troasBundle = new Bundle();
                troasBundle.putDouble("value", cachedValue); // 同步缓存和上报值
                troasBundle.putString("currency", "USD");

                // The cache is reset even when the Firebase instance is null, so that crossing is
                // not reported on a later call.
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(eventName, troasBundle);
                }

                // 重置缓存
                putFloatToPrefs(cacheKey, 0f);
            } else {
                // 累加缓存
                putFloatToPrefs(cacheKey, cachedValue);
            }

        } catch (Exception e) {
            Log.e("HwAdsMain", "处理tROAS事件失败 [" + eventName + "]: " + e.getMessage());
        }
    }

    // ==================== Adjust广告收入统计 ====================

    /**
     * Max广告收入事件（AppLovin）
     */
    public void postAdjustEventMax(MaxAd maxAd) {
        // addRevenue runs first so both the ad-only and the combined threshold checks see a total
        // that includes this impression. adLTVBack scales only the revenue reported to Adjust; the
        // stored totals keep the raw amount.
        try {
            double revenue = maxAd.getRevenue();
            addRevenue(revenue); // 累加总收入
            addAdLifetimeRevenue(getTotalRevenue()); // 检查广告LTV

            checkCombinedLifetimeRevenue(); // 检查综合LTV

            // LTV回传调整
            String ltvBackStr = getStringFromPrefs("adLTVBack", "1");
            double adLTVBack = Double.parseDouble(ltvBackStr);
            revenue = revenue * adLTVBack;

            // 发送Adjust广告收入事件
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adjustAdRevenue.setRevenue(revenue, "USD");
            adjustAdRevenue.setAdRevenueNetwork(maxAd.getNetworkName());
            adjustAdRevenue.setAdRevenueUnit(maxAd.getAdUnitId());

            // 设置广告位置，无placement时默认Banner
            if (maxAd.getPlacement() != null && !maxAd.getPlacement().isEmpty()) {
                // A null or empty placement is reported as "Banner".
                adjustAdRevenue.setAdRevenuePlacement(maxAd.getPlacement());
            } else {
                adjustAdRevenue.setAdRevenuePlacement("Banner");
            }

            Adjust.trackAdRevenue(adjustAdRevenue);

        } catch (Exception e) {
            Log.e("HwAdsMain", "处理Max广告收入失败: " + e.getMessage());
        }
    }

    /**
     * 累加广告LTV
     */
    public final void addAdLifetimeRevenue(double revenue) {
        // Receives the running ad total from postAdjustEventMax, not the single impression.
        // ads_ltv maps threshold strings to Adjust tokens; each threshold reached for the first
        // time sends its token and a Firebase event named from the key, e.g. key "0.5" gives
        // ad_ltv_0_5.
        try {
            String adsLtvJson = getStringFromPrefs("ads_ltv", "");

            // A total under one cent or a missing config skips the check entirely.
            if (revenue < 0.01 || adsLtvJson.isEmpty()) {
                return;
            }

            String lifetimeRevenueJson = getStringFromPrefs("ad_LifetimeRevenue", "[]");
            if (lifetimeRevenueJson == null) {
                lifetimeRevenueJson = "[]";
            }

            JSONArray lifetimeRevenueArray = new JSONArray(lifetimeRevenueJson);
            JSONObject adsLtvJSON = new JSONObject(adsLtvJson);

            Iterator<String> keys = adsLtvJSON.keys();
            while (keys.hasNext()) {
                String ltv = keys.next();
                String adjustEventToken = adsLtvJSON.getString(ltv);
                // Keys are parsed here without the quote cleanup used for the combined check, so a
                // non-numeric key throws and stops the loop.
                double adjustPrice = Double.parseDouble(ltv);

                if (revenue >= adjustPrice && !containsElement(lifetimeRevenueArray, adjustPrice)) {
                    lifetimeRevenueArray.put(adjustPrice);

                    // 发送Adjust事件
                    finalSendAdjustEvent(adjustEventToken);

                    // 发送Firebase事件
                    String eventName = "ad_ltv_" + ltv.replace(".", "_");
                    postFirebaseEvent(eventName);
                }
            }

            // The list is written back on every pass that reaches this point, whether or not
            // anything fired.
            putStringToPrefs("ad_LifetimeRevenue", lifetimeRevenueArray.toString());

        } catch (Exception e) {
            Log.e("HwAdsMain", "累加广告LTV失败: " + e.getMessage());
        }
    }

    /**
     * 最终发送Adjust事件
     */
    public final void finalSendAdjustEvent(String eventToken) {
        // Sends an event that carries only the token; failures are logged here rather than
        // rethrown, so the threshold loops calling this keep going.
        try {
            Log.i("HwAdsMain", "finalSendAdjustEvent=" + eventToken);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "发送Adjust事件失败: " + e.getMessage());
        }
    }

    /**
     * 发送无参数的Firebase事件
     */
    public void postFirebaseEvent(String eventName) {
        // Logs the event with an empty bundle, behind the same isFirebase and instance check as
        // the other Firebase senders.
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 检查JSONArray中是否包含指定元素
     */
    public final boolean containsElement(JSONArray jsonArray, double value) {
        // Compares with exact double equality; entries that aren't numbers are skipped rather than
        // ending the search.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.getDouble(i) == value) {
                    return true;
                }
            } catch (JSONException e) {
                // 忽略
            }
        }
        return false;
    }

    /**
     * 累加总收入
     */
    public final void addRevenue(double revenue) {
        try {
            // Same float accumulation as addIapRevenue, kept under totalRevenue for ad income.
            float totalRevenue = (float) (getFloatFromPrefs("totalRevenue", 0f) + revenue);
            putFloatToPrefs("totalRevenue", totalRevenue);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加总收入失败: " + e.getMessage());
        }
    }

    /**
     * 获取总收入
     */
    public final double getTotalRevenue() {
        try {
            return getFloatFromPrefs("totalRevenue", 0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取总收入失败: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * 获取AB测试值
     */
    public final String getABTestValue() {
        // Joins test_id and variant_code pairs as id-variant separated by commas, e.g.
        // [{"test_id":"a","variant_code":"b"},{"test_id":"c","variant_code":"d"}] gives "a-b,c-d".
        // Any malformed entry throws and the whole value becomes "".
        try {
            JSONArray array;
            StringBuilder stringBuilder = new StringBuilder();
            String abTestParams = getStringFromPrefs("abTestParams", "");

            if (!abTestParams.isEmpty()) {
                array = new JSONArray(abTestParams);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    String testId = object.getString("test_id");
                    String variantCode = object.getString("variant_code");
                    stringBuilder.append(testId).append("-").append(variantCode).append(",");
                }
                // Drops the trailing comma; an empty array leaves the builder empty, so nothing is
                // removed.
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
            }

            return stringBuilder.toString();

        } catch (Exception e) {
            Log.e("HwAdsMain", "获取AB测试值失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * 添加Facebook参数
     */
    public final void addFacebookParameters(AdjustEvent adjustEvent) {
        // Values of length 0 or 1 are treated as absent; longer ones are sent as the partner
        // parameters em and fb_login_id.
        try {
            String fbEmail = getStringFromPrefs("fbEmail", "");
            if (fbEmail.length() > 1) {
                adjustEvent.addPartnerParameter("em", fbEmail);
            }

            String fbLoginId = getStringFromPrefs("fb_login_id", "");
            if (fbLoginId.length() > 1) {
                adjustEvent.addPartnerParameter("fb_login_id", fbLoginId);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "添加Facebook参数失败: " + e.getMessage());
        }
    }

    /**
     * 生成随机字符串
     */
    public final String getRandomString(int length) {
        // nextInt(36) indexes every position of the 36-character alphabet; a length of 0 yields an
        // empty string.
        try {
            String str = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int number = random.nextInt(36);
                sb.append(str.charAt(number));
            }
            return sb.toString();
        } catch (Exception e) {
            return "random";
        }
    }

    /**
     * 格式化收入值
     */
    public final String getMaxLengthValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, HALF_UP rounds it to six places,
        // and toPlainString avoids exponent notation, e.g. 1.0E-7 becomes 0.000000. NaN or
        // infinity throw and fall back to String.valueOf.
        try {
            BigDecimal bigDecimal = new BigDecimal(value);
            BigDecimal res = bigDecimal.setScale(6, BigDecimal.ROUND_HALF_UP);
            return res.toPlainString();
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 获取版本号
     */
    public final int getVersionCode() {
        // Reads the int versionCode field, which is deprecated on newer Android versions; returns
        // 0 when the context is null or the lookup throws.
        try {
            if (mContext != null) {
                return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本号失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 获取版本名称
     */
    public final String getVersionName() {
        // Returns "" when the context is null or the package lookup throws.
        try {
            if (mContext != null) {
                return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本名称失败: " + e.getMessage());
        }
        return "";
    }

}
