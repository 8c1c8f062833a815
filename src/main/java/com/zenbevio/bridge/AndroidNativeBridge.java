/*
 * Takes calls from Unity as a call ID plus a JSON string, parses the string on one shared
 * background thread, and routes it by its "Func" field to a handler method. Each handler reads its
 * arguments from the same JSON object and calls the purchase manager, the analytics manager, the
 * ad interface or the Unity activity. Most handlers report back through the registered callback
 * handler with the same call ID. Results are posted to the captured activity's UI thread through
 * runOnUnityThread, which drops them when no activity was captured. Purchase, product, restore,
 * rating and analytics-init results arrive later from manager or task callbacks, not on the worker
 * thread. setCallbackHandler is expected to run before the first call, because most handlers
 * invoke the handler directly.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.hw.hwadssdk.HwAdsInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是 Unity 调用 Android 原生功能的中间层。
 * 它通过 JSON 结构来管理方法调用和回调，以确保稳定性和扩展性。
 */
public class AndroidNativeBridge {

    // 单例模式
    private static AndroidNativeBridge _instance;
    private static final Logger logger = Logger.getLogger(AndroidNativeBridge.class.getName());
    /**
     * A single worker thread is shared by the whole class, so queued calls run one at a time in
     * submission order. A handler that blocks, such as a slow AB-test lookup, delays every later
     * call until it returns.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Assigned only in the constructor from UnityPlayer.currentActivity and never reassigned here.
     * If it was null at that moment, every result sent through runOnUnityThread is discarded for
     * the life of the singleton.
     */
    private Activity _activity;
    /**
     * Read when each result is delivered, not when the call was submitted, so a handler set later
     * still receives results of calls that were already queued.
     */
    private CallbackInterface _callbackHandler;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still build only
     * one bridge and run the constructor's activity capture and manager start only once.
     */
    public static synchronized AndroidNativeBridge getInstance() {
        if (_instance == null) {
            _instance = new AndroidNativeBridge();
        }
        return _instance;
    }

    /**
     * 私有构造函数，用于单例模式。
     */
    private AndroidNativeBridge() {
        // 在单例创建时，获取当前 Unity Activity 的引用。
        if (UnityPlayer.currentActivity != null) {
            // The current Unity activity is taken once here; a later change of activity is not
            // picked up by this bridge.
            this._activity = UnityPlayer.currentActivity;
            // Starting the purchase manager is tied to the same activity check, so it is skipped
            // entirely when the bridge is created before Unity has an activity.
            IAPManager.getInstance().startManager();
        }
    }

    // -----------------------------------------------------------------
    // 用于设置 Unity 回调的公共方法
    // -----------------------------------------------------------------

    /**
     * 设置回调处理器。
     * 此方法应该从 Unity 调用，并传入一个实现了 CallbackInterface 接口的对象。
     *
     * @param handler CallbackInterface 接口的实现。
     */
    public void setCallbackHandler(CallbackInterface handler) {
        // Replaces any earlier handler outright; there is one handler at a time, and all later
        // successes and errors go to it.
        this._callbackHandler = handler;
        logger.info("AndroidNativeBridge: Callback handler set.");
    }

    public CallbackInterface getCallbackHandler() {
        return this._callbackHandler;
    }

    // -----------------------------------------------------------------
    // 用于异步执行的核心方法
    // -----------------------------------------------------------------

    /**
     * Unity 调用的主入口点。
     * 它将任务提交到后台线程，以避免阻塞主线程。
     *
     * @param callId        用于跟踪异步操作的唯一 ID。
     * @param jsonInputString 一个 JSON 字符串，包含要执行的方法和参数。
     *                      格式: {"Func": "methodName", ...}
     */
    public void callNativeAsyncMethod(final int callId, final String jsonInputString) {
        // The whole input string is logged, including any purchase or account data it carries.
        logger.info("AndroidNativeBridge: callNativeAsyncMethod called with ID: " + callId + ", Input: " + jsonInputString);

        // Parsing and dispatch run on the shared worker, so this method returns at once and Unity
        // learns the outcome only through a callback for the same callId.
        executor.submit(() -> {
            try {
                JSONObject jsonInput = new JSONObject(jsonInputString);
                // optString yields an empty string when Func is absent, and that empty name falls
                // through to the unknown-function error in dispatch.
                String methodCall = jsonInput.optString("Func");
                dispatch(callId, methodCall,jsonInput);
            } catch (JSONException e) {
                // Any JSONException from parsing, or one escaping a handler during dispatch, is
                // reported to Unity as an invalid-format error for the same callId.
                logger.severe("JSON parsing error: " + e.getMessage());
                final String errorMessage = "Invalid JSON format: " + e.getMessage();
                // The error is delivered on the UI thread, like handler results, and is dropped
                // when no handler has been set.
                runOnUnityThread(() -> {
                    if (_callbackHandler != null) {
                        _callbackHandler.onError(callId, errorMessage);
                    }
                });
            }
        });
    }

    // -----------------------------------------------------------------
    // 方法调用分发器
    // -----------------------------------------------------------------

    /**
     * 根据 JSON 中的 "Func" 字段，将调用分发到相应的内部方法。
     *
     * @param callId        唯一的回调 ID。
     * @param methodCall    要执行的方法名。
     * @param methodParams  从 JSON 解析的参数。
     */
    private void dispatch(int callId, String methodCall, JSONObject methodParams) {
        logger.warning("dispatch:"+methodCall+" "+methodParams);
        // Names are matched exactly and case-sensitively; an empty or misspelled name reaches the
        // default branch.
        switch (methodCall) {
            // WatchVideo and ShowInterstitialAd leave the response for callId to the activity,
            // which receives the ID.
            case "WatchVideo":
                handWatchVideo(callId, methodParams);
                break;
            case "ShowInterstitialAd":
                handShowInterstitialAd(callId);
                break;
            case "GoogleSignIn":
                handleGoogleSignIn(callId,methodParams);
                break;
            // This branch calls nothing, so callId gets no success or error from the bridge.
            case "GoogleSignOut":
                // 不做任何处理，也不回调
                break;
            case "FacebookSignIn":
                handleFacebookSignIn(callId,methodParams);
                break;
            case "purchaseProductWithIdentifier":
                handlePurchaseProduct(callId,methodParams);
                break;
            case "fetchAndCacheProductsWithIdentifiers":
                handleFetchAndCacheProducts(callId,methodParams);
                break;
            case "ThinkingData_loginWithAccountId":
                handleAnalyticsLogin(callId, methodParams);
                break;
            case "ThinkingData_track":
                handleAnalyticsTrack(callId, methodParams);
                break;
            case "ThinkingData_calibrateTime":
                handleAnalyticsCalibrateTime(callId, methodParams);
                break;
            case "TrackEventForFirebaseAndAdjust":
                handTrackEventForFirebaseAndAdjust(callId, methodParams);
                break;
            case "hwAnalyticsPurchaseByNumberOfDollars":
                hwAnalyticsPurchaseByNumberOfDollars (callId, methodParams);
                break;
            case "HwABTestValue":
                HwABTestValue(callId, methodParams);
                break;
            case "queryPurchasesByManual":
                queryPurchasesByManual(callId, methodParams);
                break;
            case "requestUserRating":
                requestUserRating(callId, methodParams);
                break;
            case "ConfigureInAppUpdateTexts":
                configureInAppUpdateTexts(callId, methodParams);
                break;
            case "jumpToFansPage":
                jumpToFansPage(callId, methodParams);
                break;
            case "initAnalytics":
                initAnalytics(callId, methodParams);
                break;
            // The application-pause notice is recorded as user properties stamped with the current
            // local time in handAppStateChange.
            case "SendOnApplicationPause":
                handAppStateChange(callId, methodParams);
                break;
            case "SendThinkingData_user_add":
                _SendThinkingData_user_add(callId, methodParams);
                break;
            case "SendTimestampToThinkingData_user_setOnce":
                _SendTimestampToThinkingData_user_setOnce(callId, methodParams);
                break;
            case "SendTimestampToThinkingData_user_set":
                _SendTimestampToThinkingData_user_set(callId, methodParams);
                break;
            // Unknown names are answered with an error on the UI thread instead of being ignored,
            // so the caller waiting on callId still gets a response.
            default:
                logger.warning("Unknown function: " + methodCall);
                final String errorMessage = "Unknown function: " + methodCall;
                runOnUnityThread(() -> {
                    if (_callbackHandler != null) {
                        _callbackHandler.onError(callId, errorMessage);
                    }
                });
                break;
        }
    }

    // -----------------------------------------------------------------
    // 实际的方法实现
    // -----------------------------------------------------------------

    /**
     * Unity 传入应用内更新文案，Android 原生负责弹出并处理应用内更新流程。
     */
    private void configureInAppUpdateTexts(int callId, JSONObject params) {
        // Texts can arrive three ways: as an object under Params, as a JSON string under Params,
        // or as top-level keys. payload starts as the whole request, so the top-level case needs
        // no parsing.
        JSONObject payload = params;
        Object paramsObject = params.opt("Params");
        if (paramsObject instanceof JSONObject) {
            payload = (JSONObject) paramsObject;
        } else if (paramsObject instanceof String) {
            String paramsJson = (String) paramsObject;
            // A blank string is skipped without a parse attempt; a string that fails to parse
            // leaves payload as the top-level object, so the texts are then read from the request
            // itself.
            if (!paramsJson.trim().isEmpty()) {
                try {
                    payload = new JSONObject(paramsJson);
                } catch (JSONException e) {
                    logger.warning("Failed to parse ConfigureInAppUpdateTexts Params: " + e.getMessage());
                }
            }
        }

        // Each text prefers the capitalized key and falls back to the lower camel-case key; when
        // both are missing the value is null and is passed on as null.
        final String requiredUpdateTitle = optText(payload, "RequiredUpdateTitle", "requiredUpdateTitle");
        final String requiredUpdateMessage = optText(payload, "RequiredUpdateMessage", "requiredUpdateMessage");
        final String requiredUpdatePositiveButton = optText(payload, "RequiredUpdatePositiveButton", "requiredUpdatePositiveButton");
        final String requiredUpdateNegativeButton = optText(payload, "RequiredUpdateNegativeButton", "requiredUpdateNegativeButton");
        final String completeUpdateTitle = optText(payload, "CompleteUpdateTitle", "completeUpdateTitle");
        final String completeUpdateMessage = optText(payload, "CompleteUpdateMessage", "completeUpdateMessage");
        final String completeUpdatePositiveButton = optText(payload, "CompleteUpdatePositiveButton", "completeUpdatePositiveButton");
        final String completeUpdateNegativeButton = optText(payload, "CompleteUpdateNegativeButton", "completeUpdateNegativeButton");
        // The capitalized flag wins when present, then the camel-case one; when neither exists the
        // flag is true, so the update check is on by default.
        final boolean checkForUpdate = payload.optBoolean("CheckForUpdate", payload.optBoolean("checkForUpdate", true));

        runOnUnityThread(() -> {
            // Only the Unity activity type exposes this configuration method; any other activity
            // gets an explicit error rather than a silent success.
            if (_activity instanceof UnityPlayerActivity) {
                ((UnityPlayerActivity) _activity).configureInAppUpdateTexts(
                        requiredUpdateTitle,
                        requiredUpdateMessage,
                        requiredUpdatePositiveButton,
                        requiredUpdateNegativeButton,
                        completeUpdateTitle,
                        completeUpdateMessage,
                        completeUpdatePositiveButton,
                        completeUpdateNegativeButton,
                        checkForUpdate
                );
                if (_callbackHandler != null) {
                    _callbackHandler.onSuccess(callId, "In-app update texts configured.");
                }
            } else if (_callbackHandler != null) {
                _callbackHandler.onError(callId, "Current activity does not support in-app update text configuration.");
            }
        });
    }

    /**
     * Returns the primary key's value unless it is missing or only whitespace, in which case the
     * fallback key's value is returned as it is, or null. Example: {"RequiredUpdateTitle":"
     * ","requiredUpdateTitle":"New"} yields "New"; with neither key present it yields null.
     */
    private String optText(JSONObject params, String primaryKey, String fallbackKey) {
        String value = params.optString(primaryKey, null);
        if (value == null || value.trim().isEmpty()) {
            value = params.optString(fallbackKey, null);
        }
        return value;
    }

    /**
     * 处理观看视频广告的调用。
     *
     * @param callId    唯一的回调 ID。
     * @param rewardData 包含奖励类型的 JSON 参数
     */
    private void handWatchVideo(int callId, JSONObject rewardData) {
        logger.info("handWatchVideo for callId: " + callId);

        // Params holds the reward label as a string; when absent it is an empty string, which is
        // still recorded and forwarded.
        String reward = rewardData.optString("Params");
        // The click is recorded on the worker thread before any UI work, so it is counted even
        // when there is no activity to show the video.
        HwAdsInterface.trackRewardButtonClick(reward);
        // 检查 _activity 是否是 UnityPlayerActivity 的实例
        runOnUnityThread(() -> {
            // The bridge sends no callback here; the activity's handWatchVideo gets callId and
            // reward and is left to answer. With another activity type the request is dropped with
            // no response.
            if (_activity instanceof UnityPlayerActivity) {
                // 调用 UnityPlayerActivity 中的 handWatchVideo 方法
                ((UnityPlayerActivity) _activity).handWatchVideo(callId, reward);
            }
        });
    }

    /**
     * 处理显示插屏广告的调用。
     *
     * @param callId 唯一的回调 ID。
     */
    private void handShowInterstitialAd(int callId) {
        logger.info("handShowInterstitialAd for callId: " + callId);
        // 检查 _activity 是否是 UnityPlayerActivity 的实例
        runOnUnityThread(() -> {
            // As with the video ad, the answer for callId is left to the activity, and nothing is
            // sent when the activity is another type.
            if (_activity instanceof UnityPlayerActivity) {
                // 调用 UnityPlayerActivity 中的 handShowInterstitialAd 方法
                ((UnityPlayerActivity) _activity).handShowInterstitialAd(callId);
            }
        });
    }

    /**
     * 在 Android 的主 UI 线程上运行给定的 Runnable。
     * 在调用涉及 UI 操作的原生方法之前，总是应该使用此方法。
     *
     * @param runnable 要在 UI 线程上执行的代码。
     */
    private void runOnUnityThread(Runnable runnable) {
        // Without an activity the runnable is discarded, not queued, so every callback routed
        // through this method is lost rather than delayed.
        if (_activity != null) {
            // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
            // posts it, so nested calls made from UI-thread callbacks run inline.
            _activity.runOnUiThread(runnable);
        } else {
            logger.warning("Activity is null, cannot run on UI thread.");
        }
    }

    private void handleGoogleSignIn(int callId, JSONObject params) {
        logger.info("handleGoogleSignIn for callId: " + callId);
        // 1. 在主 UI 线程上执行原生登录逻辑，确保 UI 操作的线程安全。
        runOnUnityThread(() -> {
            // 2. 调用回调接口的 onSuccess 方法，通知 Unity 登录已发起。
            if (_callbackHandler != null) {
                // Success here means only that sign-in was started: it is sent before
                // loginToGoogle is called and says nothing about the sign-in outcome.
                _callbackHandler.onSuccess(callId, "Google Sign-In initiated.");
            }
            if (_activity instanceof UnityPlayerActivity) {
                ((UnityPlayerActivity) _activity).loginToGoogle();
            }
        });
    }

    private void handleFacebookSignIn(int callId, JSONObject params) {
        logger.info("handleFacebookSignIn for callId: " + callId);
        // 1. 在主 UI 线程上执行原生登录逻辑，确保 UI 操作的线程安全。
        runOnUnityThread(() -> {
            if (_callbackHandler != null) {
                // Same order as Google sign-in: the started message goes to Unity first, then the
                // activity's login is invoked.
                _callbackHandler.onSuccess(callId, "Facebook Sign-In initiated.");
            }
            if (_activity instanceof UnityPlayerActivity) {
                ((UnityPlayerActivity) _activity).loginToFacebook();
            }
        });

    }

    private void handlePurchaseProduct(int callId, JSONObject params) {
        // Params carries a single product identifier; optString gives an empty string when it is
        // absent, which the check below rejects.
        String productIdentifier = params.optString("Params");

        if (productIdentifier == null || productIdentifier.isEmpty()) {
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, "Product identifier is missing.");
            });
            return;
        }

        // The manager call is made on the UI thread and is given the captured activity along with
        // the identifier.
        runOnUnityThread(()->{
            // The manager answers with either an error string or a purchase; when both are null no
            // response is sent for callId.
            IAPManager.getInstance().purchaseProductWithIdentifier(productIdentifier, _activity, (purchase, error) -> {
                if (error != null) {
                    // Posting again puts delivery on the UI thread whichever thread the manager's
                    // callback runs on.
                    runOnUnityThread(() -> {
                        _callbackHandler.onError(callId, error);
                    });
                } else if (purchase != null) {
                    // 成功！将购买详情转换为 JSON 并发回 Unity。
                    try {
                        JSONObject transactionDetails = new JSONObject();
                        transactionDetails.put("transactionIdentifier", purchase.getOrderId());
                        // Only the first product of the purchase is reported, even though
                        // getProducts returns a list.
                        transactionDetails.put("productIdentifier", purchase.getProducts().get(0));
                        // getPurchaseTime is milliseconds since the epoch and is sent as a JSON
                        // number.
                        transactionDetails.put("transactionDate", purchase.getPurchaseTime());
                        runOnUnityThread(() -> {
                            _callbackHandler.onSuccess(callId, transactionDetails.toString());
                        });
                    } catch (Exception e) {
                        runOnUnityThread(() -> {
                            _callbackHandler.onError(callId, "Failed to create success JSON.");
                        });
                    }
                }
            });
        });
    }

    private void handleAnalyticsTrack(int callId, JSONObject params) {
        try {
            // 使用 optString 安全地获取 EventName，如果不存在返回空字符串
            String eventName = params.optString("EventName");
            // Only an absent or empty EventName is rejected; a name made of spaces passes.
            if (eventName == null || eventName.isEmpty()) {
                logger.warning("EventName is missing for ThinkingData_track.");
                runOnUnityThread(() -> _callbackHandler.onError(callId, "EventName is missing for ThinkingData_track."));
                return;
            }

            // 使用 optJSONObject 安全地获取 Properties，如果不存在返回 null
            JSONObject properties = params.optJSONObject("Properties");
            // Properties may be a nested object or a JSON string. An empty string, the text "null"
            // or unparsable text all become an empty object, so the event is still tracked, with
            // no properties, rather than failing.
            if (properties == null) {
                // 如果 Properties 不是 JSONObject 类型，可能是 String 类型
                String propertiesStr = params.optString("Properties");
                if (propertiesStr != null && !propertiesStr.isEmpty() && !propertiesStr.equals("null")) {
                    try {
                        properties = new JSONObject(propertiesStr);
                    } catch (JSONException e) {
                        logger.warning("Failed to parse properties string for ThinkingData_track: " + e.getMessage());
                        properties = new JSONObject(); // 如果解析失败，使用一个空的 JSONObject
                    }
                } else {
                    properties = new JSONObject(); // 如果 Properties 不存在或为空，使用一个空的 JSONObject
                }
            }


            logger.info("Calling AnalyticsManager.trackEvent with eventName: " + eventName + " and properties: " + properties.toString());
            // The properties go to the manager as serialized JSON text, not as an object.
            AnalyticsManager.getInstance().trackEvent(eventName, properties.toString());

            // 调用 Unity 回调
            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "Analytics track call succeeded.");
            });

        } catch (Exception e) {
            // Any runtime failure, including one thrown by trackEvent, is returned to Unity as the
            // exception's message.
            logger.severe("Error in handleAnalyticsTrack: " + e.getMessage());
            runOnUnityThread(() -> _callbackHandler.onError(callId, e.getMessage()));
        }
    }

    private void handleAnalyticsCalibrateTime(int callId, JSONObject params) {
        try {
            // optLong gives 0 when Timestamp is absent or not numeric, so missing, zero and
            // negative values are all rejected by the same check.
            long timestamp = params.optLong("Timestamp");
            if (timestamp <= 0) {
                logger.warning("Timestamp is missing for ThinkingData_calibrateTime.");
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, "Timestamp is missing for ThinkingData_calibrateTime.");
                });
                return;
            }
            // 传入的时间戳已是毫秒级，直接使用
            logger.info("Calling AnalyticsManager.calibrateTime with timestampMillis: " + timestamp);
            // The value is passed on unchanged; no seconds-to-milliseconds conversion happens
            // here, unlike the timestamp user-property handlers.
            AnalyticsManager.getInstance().calibrateTime(timestamp);
            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId,"Analytics calibrateTime call succeeded.");
            });
        } catch (Exception e) {
            logger.severe("Error in handleAnalyticsCalibrateTime: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    private void handleFetchAndCacheProducts(int callId, JSONObject params) {

        try {
            // Params must be a comma-separated string, for example "a, b,a". When it is absent or
            // not a string, the cast or the split throws and the outer catch reports a parse
            // failure.
            String productIdsParam= (String)params.opt("Params");
            String[] productIdsSplit = productIdsParam.split(",");
            // The JSONArray is only a staging copy of the trimmed pieces; the set built below is
            // what the manager receives.
            JSONArray productIdentifiers = new JSONArray();
            for (String s : productIdsSplit) {
                productIdentifiers.put(s.trim());
            }
            // Collecting into a set drops duplicates: "a, b,a" becomes {a, b}. An empty segment,
            // as in "a,,b", survives as an empty identifier.
            Set<String> productIds = new HashSet<>();
            for (int i = 0; i < productIdentifiers.length(); i++) {
                String productId = productIdentifiers.getString(i);
                productIds.add(productId);
            }
            logger.warning("productIds:"+ productIds);
            // The manager answers later with either an error or the product details; the outer
            // catch does not cover work done inside this callback.
            IAPManager.getInstance().fetchAndCacheProductsWithIdentifiers(productIds, (products, error) -> {
                if (error != null) {
                    runOnUnityThread(() -> _callbackHandler.onError(callId, error));
                } else {
                    logger.warning("fetchAndCacheProductsWithIdentifiers:products:"+products);
                    // 将商品列表转换为 JSON 数组字符串并发回 Unity。
                    JSONArray productArray = new JSONArray();
                    for (ProductDetails p : products) {
                        String productIdentifier = p.getProductId();
                        String productType = p.getProductType();
                        String productTitle = p.getTitle();
                        String productName = p.getName();
                        String description = p.getDescription();
                        // A product without one-time offer details gets an empty price text, zero
                        // micros and an empty currency code, so its numeric price is 0.0.
                        String price = p.getOneTimePurchaseOfferDetails()!=null?p.getOneTimePurchaseOfferDetails().getFormattedPrice():"";
                        long priceAmountMicros = p.getOneTimePurchaseOfferDetails()!=null?p.getOneTimePurchaseOfferDetails().getPriceAmountMicros():0;
                        String priceCurrencyCode = p.getOneTimePurchaseOfferDetails()!=null?p.getOneTimePurchaseOfferDetails().getPriceCurrencyCode():"";

                        JSONObject productJson = new JSONObject();
                        try {
                            productJson.put("localizedPrice", price);
                            // priceLocale carries the currency code, not a locale.
                            productJson.put("priceLocale", priceCurrencyCode);
                            productJson.put("productIdentifier", productIdentifier);
                            productJson.put("localizedTitle", productTitle);
                            productJson.put("localizedDescription", description);
                            // Micros are converted to whole units as a double: 1990000 becomes
                            // 1.99.
                            productJson.put("price", priceAmountMicros / 1000000d);
                        } catch (Exception e) {
                            logger.warning("Failed to build product JSON: " + e.getMessage());
                        }
                        // Each product is appended even if building its JSON stopped part way, so
                        // an entry can lack later fields.
                        productArray.put(productJson);
                    }
                    // The array follows the order the manager returned; requested identifiers with
                    // no details are simply absent.
                    runOnUnityThread(() -> {
                        _callbackHandler.onSuccess(callId, productArray.toString());
                    });
                }
            });
        } catch (Exception e) {
            // Only failures before the manager call land here, such as a missing or non-string
            // Params.
            runOnUnityThread(() -> _callbackHandler.onError(callId, "Failed to parse product identifiers."));
        }
    }

    private void handleAnalyticsLogin(int callId, JSONObject params) {
        try {
            // 从 JSON 参数中获取 Account ID
            String accountId = params.optString("Params");
            // Params holds the account ID as a string; only an absent or empty value is rejected,
            // before the manager is called.
            if (accountId == null || accountId.isEmpty()) {
                logger.warning("Account ID is missing for ThinkingData_loginWithAccountId.");
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, "Account ID is missing for ThinkingData_loginWithAccountId.");
                });
                return;
            }

            logger.info("Calling AnalyticsManager.login with accountId: " + accountId);

            // 1. 调用原生函数
            AnalyticsManager.getInstance().login(accountId);

            // 2. 成功！将成功信息发回 Unity。
            runOnUnityThread(() -> {
                // Success is sent once login returns without throwing; it reports that the call
                // was made, not any server-side result.
                _callbackHandler.onSuccess(callId, "Analytics login call succeeded.");
            });
        } catch (Exception e) {
            // 3. 失败。捕获异常并通过错误回调发回 Unity。
            logger.severe("Error in handleAnalyticsLogin: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    private void handTrackEventForFirebaseAndAdjust(int callId, JSONObject params) {
        try {
            // 从 JSON 参数中获取 FirebaseEventName 和 AdjustToken
            String firebaseEventName = params.optString("FirebaseEventName");
            String adjustToken = params.optString("AdjustToken");

            logger.info("Calling AnalyticsManager.trackEventForFirebaseAndAdjust with FirebaseEventName: " + firebaseEventName + " and AdjustToken: " + adjustToken);

            // 调用原生函数
            AnalyticsManager.getInstance().trackEventForFirebaseAndAdjust(firebaseEventName, adjustToken);

            // 成功！将成功信息发回 Unity。
            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "trackEventForFirebaseAndAdjust call succeeded.");
            });
        } catch (Exception e) {
            // 失败。捕获异常并通过错误回调发回 Unity。
            logger.severe("Error in handTrackEventForFirebaseAndAdjust: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }


    private void hwAnalyticsPurchaseByNumberOfDollars(int callId, JSONObject params) {
        try {
            // 从 JSON 参数中安全地获取购买数据
            String number = params.optString("number");
            String currency = params.optString("currency");
            String productId = params.optString("productId");
            String productName = params.optString("myProductName");
            int purchaseType = params.optInt("myPurchaseType");
            String orderId = params.optString("myOrderId");
            String purchaseToken = params.optString("myPurchaseToken");

            logger.info("Calling HwAdsInterface.HwAnalyticsPurchaseSecondVerify with params: " + params.toString());
            logger.warning("hwAnalyticsPurchaseByNumberOfDollars:,productId:" + productId+",purchaseToken:"+purchaseToken);

            // 将购买参数传递给 HwAdsInterface 进行二次校验上报，最后一个参数传空字符串。
            HwAdsInterface.HwAnalyticsPurchaseSecondVerify("HwPurchase", number, currency, purchaseToken, productId, purchaseType, orderId, "");

            // 成功！将成功信息发回 Unity。
            // 这里的回调也应该在 UI 线程上执行，以确保线程安全
            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "hwAnalyticsPurchaseByNumberOfDollars call succeeded.");
            });
        } catch (Exception e) {
            // 失败。捕获异常并通过错误回调发回 Unity。
            logger.severe("Error in hwAnalyticsPurchaseByNumberOfDollars: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    /**
     * Every success path returns the raw AB-test string unchanged; parsing it only feeds the super
     * property and the in-test state.
     */
    private void HwABTestValue(int callId, JSONObject params) {
        logger.info("[Android] Getting AB test value for key ");

        // 获取 AB 测试值，这可能是一个长耗时操作，但我们将其放在 Java 线程中执行
        String abTestValue = HwAdsInterface.HwABTestValue();

        // A null or empty value marks the user as not in a test and answers with an empty string;
        // any other value marks the user as in a test, even if it later fails to parse.
        if (abTestValue != null && !abTestValue.isEmpty()) {
            HwAdsInterface.HwAnalyticsUserABTestState("yes");
            try {
                // 将原始的 abTestValue 字符串解析为 JSONArray
                JSONArray jsonArray = new JSONArray(abTestValue);

                // 创建一个新的 JSONObject 来设置超级属性
                JSONObject abTestProperties = new JSONObject();
                List<String> combinedList = new ArrayList<>();

                // 遍历 JSONArray，构建新的 JSONObject 和合并字符串
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Non-object elements and objects missing either key are skipped without
                    // error.
                    if (jsonArray.get(i) instanceof JSONObject) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.has("test_id") && obj.has("variant_code")) {
                            // test_id may be numeric, so String.valueOf turns it into text;
                            // variant_code is read with getString.
                            String testId = String.valueOf(obj.get("test_id"));
                            String variantCode = obj.getString("variant_code");

                            // 新的 JSONObject，以 test_id 为键，variant_code 为值
                            abTestProperties.put(testId, variantCode);

                            // 创建合并字符串
                            String combined = testId + "-" + variantCode;
                            combinedList.add(combined);

                            logger.info("[Android] ABTest - test_id: " + testId + ", variant_code: " + variantCode + ", combined: " + combined);
                        }
                    }
                }

                // 将合并字符串用逗号隔开
                String completionValue = String.join(",", combinedList);

                logger.info("[Android] Combined ABtest value: " + completionValue);

                // 设置超级属性
                JSONObject superProps = new JSONObject();
                // Example: [{"test_id":12,"variant_code":"B"},{"test_id":"x","variant_code":"A"}]
                // gives "12-B,x-A". With no usable entries the value is an empty string, which is
                // still set.
                superProps.put("hwABTestValue", completionValue);
                AnalyticsManager.getInstance().setSuperProperties(superProps.toString());

                logger.info("[Android] Set ABtest super properties: " + superProps.toString());

            } catch (JSONException e) {
                logger.warning("[Android] Failed to parse AB test value JSON: " + e.getMessage());
                // 如果解析失败，直接回调原始值
                runOnUnityThread(() -> {
                    if (_callbackHandler != null) {
                        _callbackHandler.onSuccess(callId, abTestValue);
                        logger.info("[Android] _unityCompletionCallback called for ID: " + callId + " with original AB test value: " + abTestValue);
                    } else {
                        logger.warning("[Android] Error: _callbackHandler is NULL.");
                    }
                });
                // Returning here skips the second success callback below, so a parse failure still
                // gets exactly one response.
                return; // 错误处理后，退出方法
            }

            // 回调到主线程
            runOnUnityThread(() -> {
                if (_callbackHandler != null) {
                    _callbackHandler.onSuccess(callId, abTestValue);
                    logger.info("[Android] _unityCompletionCallback called for ID: " + callId + " with AB test value: " + abTestValue);
                } else {
                    logger.warning("[Android] Error: _callbackHandler is NULL.");
                }
            });
        } else {
            HwAdsInterface.HwAnalyticsUserABTestState("no");
            // 如果值为空，也回调到主线程
            runOnUnityThread(() -> {
                if (_callbackHandler != null) {
                    _callbackHandler.onSuccess(callId, "");
                    logger.info("[Android] _unityCompletionCallback called for ID: " + callId + " with empty AB test value");
                } else {
                    logger.warning("[Android] Error: _callbackHandler is NULL.");
                }
            });
        }
    }

    private void queryPurchasesByManual(int callId, JSONObject params) {
        logger.info("Called: queryPurchasesByManual");
        // The manager answers later with either an error or the list of purchases.
        IAPManager.getInstance().queryPurchasesByManual((purchases, error) -> {
            if (error != null) {
                // 如果发生错误，通过 onError 回调通知 Unity。
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, error);
                });
            } else {
                // 成功！将购买列表转换为 JSON 数组字符串并发回 Unity。
                // 每条记录只包含 orderId。
                JSONArray purchaseArray = new JSONArray();
                // A null list gives "[]" rather than an error, so Unity sees no purchases.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        JSONObject purchaseJson = new JSONObject();
                        try {
                            purchaseJson.put("orderId", purchase.getOrderId());
                            purchaseArray.put(purchaseJson);
                        } catch (JSONException e) {
                            logger.warning("Error creating purchase JSON: " + e.getMessage());
                        }
                    }
                }
                // The string is built before posting, so the UI-thread task only delivers it.
                String purchaseArrayString = purchaseArray.toString();
                runOnUnityThread(() -> {
                    _callbackHandler.onSuccess(callId, purchaseArrayString);
                });
            }
        });
    }

    /**
     * 调用原生 Google Play 评分流程。
     * 只有在 Android 原生中完成 SDK 调用后才会通知 Unity 回调成功。
     */
    private void requestUserRating(int callId, JSONObject params) {
        logger.info("Called: requestUserRating");

        // ReviewManager is created and used on the UI thread with the captured activity.
        runOnUnityThread(() -> {
            ReviewManager manager = ReviewManagerFactory.create(_activity);
            manager.requestReviewFlow().addOnCompleteListener(request -> {
                // Only a failed request for review info yields an error. Once the flow is
                // launched, success is reported when it completes, and the launch task's own
                // result is not checked.
                if (request.isSuccessful()) {
                    ReviewInfo reviewInfo = request.getResult();
                    manager.launchReviewFlow(_activity, reviewInfo).addOnCompleteListener(review -> {
                        // Google Play 的评分弹窗属于系统流程，无论用户选择什么，都以流程结束作为本次调用完成。
                        _callbackHandler.onSuccess(callId, "Review flow completed.");
                        });
                } else {
                    // The message includes the exception text from the failed request task.
                    String error = "Failed to request review flow: " + request.getException().getMessage();
                    logger.warning(error);
                    _callbackHandler.onError(callId, error);
                }
            });
        });
    }

    /**
     * 处理跳转到粉丝页面的逻辑
     * @param callId 唯一的回调 ID。
     * @param params 包含 URL 的 JSON 参数。
     */
    private void jumpToFansPage(int callId, JSONObject params) {
        try {
            // Params holds the URL; only an empty value is rejected, because Uri.parse does not
            // validate it and a bad URL only shows up when no app can open it.
            String url = params.optString("Params");
            if (url == null || url.isEmpty()) {
                logger.warning("URL is missing for jumpToFansPage.");
                runOnUnityThread(() -> _callbackHandler.onError(callId, "URL is missing for jumpToFansPage."));
                return;
            }

            logger.info("Jumping to fans page with URL: " + url);

            // 创建一个 Intent 来打开 URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // 在 UI 线程上执行，因为启动 Activity 是一个 UI 操作
            runOnUnityThread(() -> {
                try {
                    // 启动能处理该 URL 的应用
                    _activity.startActivity(intent);
                    // Success is sent only after startActivity returns; it confirms the intent was
                    // handed off, not that any page loaded.
                    _callbackHandler.onSuccess(callId, "jumpToFansPage call succeeded.");
                } catch (Exception e) {
                    // 没有应用可以处理该 Intent 等情况下会抛出异常
                    logger.severe("Error starting activity for jumpToFansPage: " + e.getMessage());
                    _callbackHandler.onError(callId, "Could not open URL: " + url);
                }
            });

        } catch (Exception e) {
            // This outer catch covers failures before the UI-thread post, such as building the
            // intent; later failures go to the inner catch.
            logger.severe("Error in jumpToFansPage: " + e.getMessage());
            runOnUnityThread(() -> _callbackHandler.onError(callId, e.getMessage()));
        }
    }
    private void initAnalytics(int callId, JSONObject params) {
        logger.info("Called: initAnalytics ");

        // The response is driven by the manager's completion callback and posted to the UI thread
        // whichever thread invokes onComplete.
        AnalyticsManager.getInstance().initAnalytics(new AnalyticsInitCompletion() {
            @Override
            public void onComplete(boolean success, String errorMessage) {
                if (success) {
                    logger.warning("initAnalytics ok");
                    runOnUnityThread(() -> {
                        _callbackHandler.onSuccess(callId, "initAnalytics call succeeded.");
                    });
                } else {
                    logger.warning("initAnalytics err:" + errorMessage);
                    runOnUnityThread(() -> {
                        // The manager's errorMessage is passed to Unity as it is.
                        _callbackHandler.onError(callId, errorMessage);
                    });

                }
            }
        });
    }


    /**
     * Parses Properties by the same rules as handleAnalyticsTrack, adds the current time as
     * last_logout_time, then sets the result as user properties.
     */
    private void handAppStateChange(int callId, JSONObject params) {

        try {
            // 使用 optJSONObject 安全地获取 Properties，如果不存在返回 null
            JSONObject properties = params.optJSONObject("Properties");
            if (properties == null) {
                // 如果 Properties 不是 JSONObject 类型，可能是 String 类型
                String propertiesStr = params.optString("Properties");
                if (propertiesStr != null && !propertiesStr.isEmpty() && !propertiesStr.equals("null")) {
                    try {
                        properties = new JSONObject(propertiesStr);
                    } catch (JSONException e) {
                        logger.warning("Failed to parse properties string for handAppStateChange: " + e.getMessage());
                        properties = new JSONObject(); // 如果解析失败，使用一个空的 JSONObject
                    }
                } else {
                    properties = new JSONObject(); // 如果 Properties 不存在或为空，使用一个空的 JSONObject
                }
            }

            // The time is formatted in the device's default time zone, unlike the timestamp
            // handlers below, which format in UTC.
            SimpleDateFormat thinkingDataDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String last_logout_time = thinkingDataDateFormat.format(new Date());
            // This overwrites any last_logout_time that Unity sent in Properties.
            properties.put("last_logout_time",last_logout_time);

            logger.info("Calling AnalyticsManager.setUserProperties for app state change with: " + properties.toString());
            AnalyticsManager.getInstance().setUserProperties(properties.toString());

            // 成功的回调
            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "handAppStateChange call succeeded.");
            });
        } catch (Exception e) {
            logger.severe("Error in handAppStateChange: " + e.getMessage());
            // 失败的回调
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    private void _SendThinkingData_user_add(int callId, JSONObject params) {
        try {
            // Property names the key to increment; only an absent or empty name is rejected.
            String property = params.optString("Property");
            if (property == null || property.isEmpty()) {
                logger.warning("Property is missing for SendThinkingData_user_add.");
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, "Property is missing for SendThinkingData_user_add.");
                });
                return;
            }

            // optInt gives 0 when Number is absent or not numeric, so such a call adds zero; a
            // fractional number is truncated, for example 2.7 becomes 2.
            int num = params.optInt("Number");
            JSONObject userProperties = new JSONObject();
            userProperties.put(property, num);

            logger.info("Calling AnalyticsManager.addUserProperties with: " + userProperties.toString());
            // The manager receives one-key JSON text such as {"level":2}.
            AnalyticsManager.getInstance().addUserProperties(userProperties.toString());

            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "user_add call succeeded.");
            });
        } catch (Exception e) {
            logger.severe("Error in _SendThinkingData_user_add: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    /**
     * Reads Timestamp in seconds, formats it in UTC and stores it under Property through
     * setUserPropertiesOnce; it differs from the set variant only in that call.
     */
    private void _SendTimestampToThinkingData_user_setOnce(int callId, JSONObject params) {
        try {
            String property = params.optString("Property");
            if (property == null || property.isEmpty()) {
                logger.warning("Property is missing for SendTimestampToThinkingData_user_setOnce.");
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, "Property is missing for SendTimestampToThinkingData_user_setOnce.");
                });
                return;
            }

            // Timestamp is in seconds, unlike the millisecond value in
            // handleAnalyticsCalibrateTime, so it is multiplied by 1000 for Date. An absent
            // Timestamp becomes 0 and is written as the epoch start.
            long timestamp = params.optLong("Timestamp");
            Date date = new Date(timestamp * 1000);
            SimpleDateFormat thinkingDataDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // UTC keeps the text the same on every device: 3600 seconds after a UTC midnight
            // always formats with the time 01:00:00.
            thinkingDataDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String serverTimeString = thinkingDataDateFormat.format(date);

            JSONObject userProperties = new JSONObject();
            userProperties.put(property, serverTimeString);

            logger.info("Calling AnalyticsManager.setUserPropertiesOnce with: " + userProperties.toString());
            AnalyticsManager.getInstance().setUserPropertiesOnce(userProperties.toString());

            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "user_setOnce call succeeded.");
            });
        } catch (Exception e) {
            logger.severe("Error in _SendTimestampToThinkingData_user_setOnce: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }

    /**
     * Same parsing and UTC formatting as the setOnce handler, but the value goes through
     * setUserProperties.
     */
    private void _SendTimestampToThinkingData_user_set(int callId, JSONObject params) {
        try {
            String property = params.optString("Property");
            if (property == null || property.isEmpty()) {
                logger.warning("Property is missing for SendTimestampToThinkingData_user_set.");
                runOnUnityThread(() -> {
                    _callbackHandler.onError(callId, "Property is missing for SendTimestampToThinkingData_user_set.");
                });
                return;
            }

            // Seconds again, multiplied by 1000 for Date; a missing Timestamp gives 0.
            long timestamp = params.optLong("Timestamp");
            Date date = new Date(timestamp * 1000);
            SimpleDateFormat thinkingDataDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            thinkingDataDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String serverTimeString = thinkingDataDateFormat.format(date);

            JSONObject userProperties = new JSONObject();
            userProperties.put(property, serverTimeString);

            logger.info("Calling AnalyticsManager.setUserProperties with: " + userProperties.toString());
            AnalyticsManager.getInstance().setUserProperties(userProperties.toString());

            runOnUnityThread(() -> {
                _callbackHandler.onSuccess(callId, "user_set call succeeded.");
            });
        } catch (Exception e) {
            logger.severe("Error in _SendTimestampToThinkingData_user_set: " + e.getMessage());
            runOnUnityThread(() -> {
                _callbackHandler.onError(callId, e.getMessage());
            });
        }
    }
}
