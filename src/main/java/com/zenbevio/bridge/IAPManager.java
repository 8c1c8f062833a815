/*
 * Connects a Unity game to Google Play Billing for one-time (INAPP) products through a single
 * shared instance. After startManager connects and reprocesses purchases already owned,
 * fetchAndCacheProductsWithIdentifiers must fill the product cache before
 * purchaseProductWithIdentifier can launch a billing flow. Billing results reach
 * purchasesUpdatedListener, which hands each purchased item to handlePurchase; that method
 * acknowledges it, then serverCheck consumes it through delPaymentCacheWithTransactionIdentifier
 * and reports to the stored callback and to Unity's PlatformModule object. Three maps hold shared
 * state: products by id, purchases by order id and waiting payment callbacks by product id.
 * verifyPurchaseWithGbId posts a purchase token to an HTTP endpoint from a single background
 * executor.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * IAPManager - 内购管理器
 * 负责处理应用内购的完整生命周期。
 * 该类是单例的，用于与Unity原生代码交互。
 */
public class IAPManager {
    private static final Logger logger = Logger.getLogger(IAPManager.class.getName());

    // region 单例管理
    private static volatile IAPManager instance;

    /**
     * 获取IAPManager的单例实例。
     * 此方法应在Unity主线程中首次调用。
     *
     * @return IAPManager的唯一实例
     */
    public static IAPManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (IAPManager.class) {
                if (instance == null) {
                    Activity activity = UnityPlayer.currentActivity;
                    // Throwing here leaves instance null, so a later call made once Unity has an
                    // activity can still create the manager.
                    if (activity == null) {
                        throw new IllegalStateException("UnityPlayer.currentActivity is null. IAPManager must be initialized on the main thread.");
                    }
                    // Only the application context is kept, so the singleton holds no reference to
                    // the activity that was current at creation.
                    instance = new IAPManager(activity.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final Context context;
    private BillingClient billingClient;
    /**
     * Set only by the connection listener in startManager. It guards product fetches, purchases
     * and queryPurchases, while queryPurchasesByManual checks billingClient.isReady() instead.
     */
    private boolean isServiceConnected;
    // 商品缓存：productIdentifier -> ProductDetails
    private final HashMap<String, ProductDetails> cachedProducts = new HashMap<>();
    // 交易缓存：orderId -> Purchase
    private final HashMap<String, Purchase> cachedPurchases = new HashMap<>();
    // 线程执行器
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // 网络客户端
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Instance field initializers run before this body, including purchasesUpdatedListener and
     * paymentCompletions. The listener passed to the builder is therefore already set, even though
     * it is declared further down.
     */
    private IAPManager(Context context) {
        this.context = context;
        // Enabling pending purchases for one-time products lets Play deliver PENDING purchases,
        // which handlePurchase forwards to Unity.
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }
    // endregion

    // region 生命周期管理
    /**
     * 启动内购管理器
     * 连接到Google Play Billing服务并查询现有购买
     */
    public void startManager() {
        // An already ready client returns early, so repeated calls do not start a second
        // connection.
        if (billingClient.isReady()) {
            logger.info("BillingClient 已经连接。");
            return;
        }
        // The connection is asynchronous, and its result arrives only in the listener below.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The flag is set before queryPurchases, because queryPurchases returns at
                    // once while it is false.
                    isServiceConnected = true;
                    logger.info("BillingClient 连接成功。");
                    // 连接成功后，查询并恢复未完成的购买
                    queryPurchases();
                } else {
                    isServiceConnected = false;
                    logger.warning("BillingClient 连接失败。响应码: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                logger.warning("BillingClient 连接断开。正在重试...");
                // Reconnects by calling startManager again right away from the disconnect
                // callback.
                startManager();
            }
        });
    }

    /**
     * 停止内购管理器
     * 断开与Google Play Billing服务的连接
     */
    public void stopManager() {
        // The readiness check means endConnection is called only on a client that is currently
        // connected.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            logger.info("BillingClient 连接已断开。");
        }
    }
    // endregion

    // region 商品查询 (Product Fetching)
    /**
     * 获取并缓存在Google Play后台配置的商品列表
     *
     * @param productIdentifiers 商品标识符集合
     * @param completion 获取结果回调
     */
    public void fetchAndCacheProductsWithIdentifiers(Set<String> productIdentifiers, IAPFetchProductsCompletion completion) {
        // The completion is called synchronously with a null list, and no query is sent.
        if (!isServiceConnected) {
            completion.onComplete(null, "Billing服务未连接。");
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Each identifier becomes an INAPP product, so only one-time products are requested.
        for (String id : productIdentifiers) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, response) -> {
                    // The result arrives asynchronously in the billing library callback, not on
                    // the calling thread.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && response != null) {
                        List<ProductDetails> productDetailsList = response.getProductDetailsList();
                        if (productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                // Entries are keyed by product id and overwrite earlier ones. Ids
                                // that Play does not return stay absent from the cache, so a later
                                // purchase of them fails with "not found".
                                cachedProducts.put(productDetails.getProductId(), productDetails);
                            }
                        }
                        // The completion receives the list as returned, which can be null even
                        // when the response code is OK.
                        completion.onComplete(productDetailsList, null);
                    } else {
                        String errMsg = "查询商品详情失败: " + billingResult.getDebugMessage() + " (Response Code: " + billingResult.getResponseCode() + ")";
                        logger.warning(errMsg);
                        completion.onComplete(null, errMsg);
                    }
                }
        );
    }
    // endregion

    // region 支付与购买 (Payment & Purchasing)
    /**
     * 根据商品标识符购买商品
     *
     * @param productIdentifier 商品标识符
     * @param activity 发起购买的Activity
     * @param completion 支付结果回调
     */
    public void purchaseProductWithIdentifier(String productIdentifier, Activity activity, IAPPaymentCompletion completion) {
        // This is the same not-connected guard as the fetch path, and it reports the error
        // synchronously.
        if (!isServiceConnected) {
            completion.onComplete(null, "Billing服务未连接。");
            return;
        }

        // The product must have been fetched earlier through fetchAndCacheProductsWithIdentifiers,
        // or the purchase stops here.
        ProductDetails productDetails = cachedProducts.get(productIdentifier);

        // 3. 检查商品详情是否存在
        if (productDetails == null) {
            completion.onComplete(null, "商品未找到: " + productIdentifier);
            return;
        }

        // The callback that is stored next is keyed by product id. A second purchase of the same
        // product before the first one finishes replaces the earlier callback.
        logger.warning("productDetails:" + productDetails.getProductId());

        // 5. 缓存支付回调
        paymentCompletions.put(productIdentifier, completion);

        // 6. 构建购买参数
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        // Each flow carries exactly one product, which is why handlePurchase later reads only the
        // first product id of a purchase.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // 7. 启动购买流程，并检查响应码
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        // 检查 launchBillingFlow 的返回值
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Only launch failures are reported here. On OK the outcome arrives later through
            // purchasesUpdatedListener.
            completion.onComplete(null, "启动购买流程失败: " + billingResult.getDebugMessage());
            // 如果启动失败，需要移除刚刚添加的回调，避免内存泄漏
            paymentCompletions.remove(productIdentifier);
        }
    }

    // purchasesUpdatedListener 监听购买结果
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Each purchase in a successful update is handled on its own.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // 用户已拥有该商品，触发购买记录查询来恢复和消耗交易
                logger.info("用户已拥有该商品，触发购买记录查询来恢复和消耗交易。");
                // The owned item is found again through queryPurchases and consumed. If this
                // session stored a callback for that product, serverCheck then completes it.
                queryPurchases();
            } else {
                logger.warning("购买失败或被取消。响应码: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " " + paymentCompletions.size() + " " + purchases);
                // Every waiting callback is visited, but only a USER_CANCELED code invokes them,
                // with a message of the form "<code>_PurchaseCancelled". Other error codes are
                // only logged.
                for (String productIdentifier : paymentCompletions.keySet()) {
                    IAPPaymentCompletion completion = paymentCompletions.get(productIdentifier);
                    int errorcode = billingResult.getResponseCode();

                    if (errorcode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        completion.onComplete(null, errorcode + "_PurchaseCancelled");
                        logger.warning("购买失败，响应码: " + billingResult.getResponseCode());
                    }
                }
            }
        }
    };

    /**
     * Maps a product id to the callback of the purchase in progress for it.
     * purchaseProductWithIdentifier adds entries. Launch failure, a successful consume in
     * serverCheck and handleVerificationFailure remove them.
     */
    private final HashMap<String, IAPPaymentCompletion> paymentCompletions = new HashMap<>();

    // 处理单个购买
    /**
     * 处理从Purchases Listener或queryPurchasesAsync回来的购买对象
     *
     * @param purchase 购买对象
     */
    private void handlePurchase(Purchase purchase) {
        // 验证购买状态
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Caching under the order id lets delPaymentCacheWithTransactionIdentifier find the
            // purchase without asking Play again.
            cachedPurchases.put(purchase.getOrderId(), purchase);
            // 提前保存检查验签必要的值
            String purchaseToken = purchase.getPurchaseToken();
            // Only the first product is read, which matches the single-product flows built by
            // purchaseProductWithIdentifier.
            String productIdentifier = purchase.getProducts().get(0);

            // 确认购买（Acknowledge Purchase）
            if (!purchase.isAcknowledged()) {
                logger.info("商品 " + purchase.getOrderId() + " 尚未确认，正在执行确认操作...");
                // Unacknowledged purchases are acknowledged before consumption, and serverCheck
                // runs only after the acknowledgement returns OK. On failure the purchase stays
                // PURCHASED and unacknowledged, so a later queryPurchases hands it back here.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logger.info("商品 " + purchase.getOrderId() + " 已成功确认。");
                        serverCheck(purchase, "445", purchaseToken, productIdentifier);

                    } else {
                        logger.warning("确认购买失败: " + billingResult.getDebugMessage());
                    }
                });
            } else {
                logger.info("商品 " + purchase.getOrderId() + " 已被确认，跳过确认步骤。");
                // A purchase acknowledged earlier, for example one restored through
                // queryPurchases, goes straight to consumption.
                serverCheck(purchase, "445", purchaseToken, productIdentifier);
            }

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            logger.info("购买待处理: " + purchase.getOrderId());
            // Pending purchases are neither cached nor passed to the payment callback. Unity only
            // gets the product id, and a later PURCHASED update comes back through handlePurchase.
            notifyUnityOfPendingPurchase(purchase); 
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // 处理未指定状态
            logger.warning("购买处于未指定状态: " + purchase.getOrderId());
        }
    }

    // 消耗订单，成功后通知购买结果，失败则回调错误
    private void serverCheck(Purchase purchase, String gbId, String purchaseToken, String productIdentifier) {
        // The callback is read before the asynchronous consume. It is null for restored purchases
        // that no call in this session started, and that choice decides which branch runs below.
        IAPPaymentCompletion completion = paymentCompletions.get(productIdentifier);

        // Consumption is looked up by order id, which handlePurchase has just cached. Its result
        // arrives on the billing library's callback thread.
        delPaymentCacheWithTransactionIdentifier(purchase.getOrderId(), (success, message) -> {
            if (success) {
                // 购买成功，通知Unity
                if (completion != null) {
                    // A purchase started in this session notifies both the caller's callback and
                    // Unity, and its map entry is removed. The callback is called directly here,
                    // not through runOnUnityThread.
                    completion.onComplete(purchase, null);
                    paymentCompletions.remove(productIdentifier);
                    notifyUnityOfRestoredPurchase(purchase);
                    logger.warning("购买成功，通知Unity");
                } else {
                    logger.warning("恢复购买成功，通知Unity");
                    // A restored purchase with no waiting callback is reported to Unity only.
                    notifyUnityOfRestoredPurchase(purchase);
                }
            } else {
                // 消耗失败，需要处理
                handleVerificationFailure(completion,productIdentifier,"Purchase verified but failed to consume: " + message);
            }
        });
    }

    /**
     * 验证交易收据（回调为异步在线程中执行）
     * 服务器验证验签
     *
     * @param gbId gb_id
     * @param purchaseToken token
     * @param productIdentifier 商品id
     * @param completion 结果回调
     */
    public void verifyPurchaseWithGbId(String gbId, String purchaseToken, String productIdentifier, IAPVerifyCompletion completion) {
        logger.warning("verifyPurchaseWithGbId:,productId:" + productIdentifier + ",purchaseToken:" + purchaseToken);
        // 在线程中执行
        executorService.submit(() -> {
            try {
                // 验签客户端
                JSONObject params = new JSONObject();
                // The request body carries gb_id, purchaseToken, productId and packageName as JSON
                // fields.
                params.put("gb_id", gbId);
                params.put("purchaseToken", purchaseToken);
                params.put("productId", productIdentifier);
                params.put("packageName", "com.soltetix.gearworld");

                // 构造请求
                MediaType JSON = MediaType.get("application/json; charset=utf-8");
                // This uses OkHttp's RequestBody.create(String, MediaType) form, which encodes the
                // string with the charset given in the media type.
                RequestBody body = RequestBody.create(params.toString(), JSON);

                // The executor thread only builds the request and enqueues it. The call itself
                // runs on OkHttp's dispatcher, and both callbacks below run on OkHttp threads.
                Request request = new Request.Builder()
                        .url("https://verify.example/verify")
                        .post(body)
                        .build();

                // 网络请求也在线程中执行
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.severe("验证请求失败: " + e.getMessage());
                        // Network and IO failures report code 0, a null message and the exception
                        // text.
                        completion.onComplete(0, null, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only 2xx responses are parsed. Missing fields default through optInt to
                        // 0 and optString to "". A body {"code":1,"message":"ok"} yields
                        // onComplete(1, "ok", null).
                        if (response.isSuccessful()) {
                            // try-with-resources closes the response body whether parsing succeeds
                            // or throws.
                            try (ResponseBody responseBody = response.body()) {
                                if (responseBody != null) {
                                    String responseString = responseBody.string();
                                    JSONObject jsonResponse = new JSONObject(responseString);
                                    int code = jsonResponse.optInt("code");
                                    String message = jsonResponse.optString("message");

                                    //回调结果
                                    completion.onComplete(code, message, null);
                                } else {
                                    completion.onComplete(response.code(), null, "空的响应体。");
                                }
                            } catch (Exception e) {
                                logger.severe("解析验证响应失败: " + e.getMessage());
                                // Malformed JSON is reported with code 0, in the same form as a
                                // network failure.
                                completion.onComplete(0, null, e.getMessage());
                            }
                        } else {
                            String error = "验证失败，响应码: " + response.code();
                            logger.warning(error);
                            // Non-2xx statuses pass the HTTP status as the code. A 500 response
                            // gives onComplete(500, null, "...500").
                            completion.onComplete(response.code(), null, error);
                        }
                    }
                });

            } catch (Exception e) {
                logger.severe("构建验证请求失败: " + e.getMessage());
                // Errors raised while building the request are reported from the executor thread,
                // not from an OkHttp thread.
                completion.onComplete(0, null, e.getMessage());
            }
        });
    }
    // endregion

    // region API for Manual Operations (Cache Management)

    /**
     * 使用交易标识符，从本地缓存中删除一个交易（同时也意味着消耗了购买，请仅在在相关流程中使用）
     *
     * @param transactionIdentifier 交易标识符
     * @param completion 删除结果回调
     */
    public void delPaymentCacheWithTransactionIdentifier(String transactionIdentifier, IAPDeleteCacheCompletion completion) {
        // 在线程中执行
        executorService.submit(() -> {
            // Runs on the single-thread executor, so this lookup is ordered with other tasks
            // submitted to it.
            Purchase transaction = cachedPurchases.get(transactionIdentifier);
            if (transaction == null) {
                // 尝试在线程中先查询购买记录
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for(Purchase searchTransaction : purchases) {
                            if(searchTransaction.getOrderId() != null && searchTransaction.getOrderId().equals(transactionIdentifier)){
                                consumePurchase(searchTransaction, transactionIdentifier, completion);
                                // Returning leaves the query callback, so the "not found" failure
                                // below is not also reported.
                                return;
                            }
                        }
                    }
                    // 如果仍然未找到，返回失败
                    completion.onComplete(false, "购买记录未找到。");
                });
            } else {
                // A cached purchase is consumed without asking Play, and its cache entry is
                // removed only once consumption succeeds.
                consumePurchase(transaction, transactionIdentifier, completion);
            }
        });
    }

    private void consumePurchase(Purchase purchase, String transactionIdentifier, IAPDeleteCacheCompletion completion) {
        // 消耗交易
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Consumption uses the purchase token. On OK the entry is removed under the identifier
        // passed in, then true is reported; otherwise false is reported with the library's debug
        // message.
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logger.info("购买已成功消耗: " + outToken);
                cachedPurchases.remove(transactionIdentifier);
                completion.onComplete(true, null);
            } else {
                String errMsg = "消耗购买失败: " + billingResult.getDebugMessage();
                logger.warning(errMsg);
                completion.onComplete(false, errMsg);
            }
        });
    }

    /**
     * 根据商品标识符在本地缓存中检索商品详情
     *
     * @param productIdentifier 商品标识符
     * @return 对应的ProductDetails对象，如果未找到则为null
     */
    public ProductDetails getProductForIdentifier(String productIdentifier) {
        // Returns null for any id that was not returned by an earlier fetch.
        return cachedProducts.get(productIdentifier);
    }

    /**
     * 根据交易标识符在本地缓存中检索交易
     *
     * @param transactionIdentifier 交易标识符
     * @return 对应的Purchase对象，如果未找到则为null
     */
    public Purchase getCachedTransactionWithIdentifier(String transactionIdentifier) {
        // Returns null once the purchase has been consumed, because consumePurchase removes it
        // from the cache.
        return cachedPurchases.get(transactionIdentifier);
    }

    /**
     * 获取所有当前已缓存的交易列表
     *
     * @return 当前已缓存的交易列表
     */
    public List<Purchase> getAllCachedTransactions() {
        // The copy means callers can change the returned list without touching the cache.
        return new ArrayList<>(cachedPurchases.values());
    }

    /**
     * 清空本地交易（支付）缓存
     */
    public void clearAllTransactionCache() {
        // Only the purchase cache is cleared; products and waiting callbacks are kept. A later
        // consume by order id still works through the Play query fallback.
        cachedPurchases.clear();
        logger.info("所有交易缓存已清除。");
    }
    // endregion


    public void queryPurchasesByManual(IAPQueryPurchasesCompletion completion) {
        // Public counterpart of queryPurchases that reports back to a caller. It checks
        // billingClient.isReady() instead of isServiceConnected.
        logger.info("正在查询购买记录...");
        if (!billingClient.isReady()) {
            logger.warning("Billing service is not connected. Cannot query purchases.");
            if (completion != null) {
                completion.onComplete(null, "Billing_service_is_not_connected.");
            }
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    logger.warning("getResponseCode" + billingResult.getResponseCode() );
                    logger.warning("purchases:" + purchases);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logger.info("查询到 " + purchases.size() + " 条现有购买记录，开始处理...");
                        if (purchases.isEmpty()) {
                            if (completion != null) {
                                // No purchases yields an empty, non-null list together with the
                                // message "No_purchases_found", so callers cannot treat a non-null
                                // message alone as failure.
                                completion.onComplete(new ArrayList<Purchase>(), "No_purchases_found");
                            }
                        } else {
                            // 使用相同的 handlePurchase 方法来处理找到的购买记录
                            for (Purchase purchase : purchases) {
                                logger.info("purchase:" + purchase.getPurchaseState());
                                // Only PURCHASED entries are processed, but the completion below
                                // gets the full list, including pending ones.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    logger.info("正在处理恢复的购买: " + purchase.getOrderId() + ", Acknowledged: " + purchase.isAcknowledged());
                                    handlePurchase(purchase);
                                }
                            }
                            if (completion != null) {
                                // This is called before the asynchronous acknowledge and consume
                                // steps started above have finished.
                                completion.onComplete(purchases, null);
                            }
                        }
                    } else {
                        // 查询失败
                        if (completion != null) {
                            logger.warning("Query_purchases_failed:" + billingResult.getDebugMessage());
                            completion.onComplete(null, "Query_purchases_failed");
                        }
                    }
                }
        );
    }

    // region 内部实现与工具方法 (Private Helpers)
    /**
     * 查询当前用户已购买的商品
     * 如果状态为已购买，则交给handlePurchase处理（确认并消耗）
     */
    private void queryPurchases() {
        // Used after a successful connection and on ITEM_ALREADY_OWNED. It has no callback, so
        // failures appear only in the log.
        logger.info("正在查询购买记录...");
        if (!isServiceConnected) {
            logger.warning("Billing service is not connected. Cannot query purchases.");
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    logger.warning("getResponseCode" + billingResult.getResponseCode() );
                    logger.warning("purchases:" + purchases);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        logger.info("查询到 " + purchases.size() + " 条现有购买记录，开始处理...");
                        for (Purchase purchase : purchases) {
                            logger.info("purchase:" + purchase.getPurchaseState());
                            // Pending purchases are skipped here, so Unity is not told about them
                            // again on reconnect.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                logger.info("正在处理恢复的购买: " + purchase.getOrderId() + ", Acknowledged: " + purchase.isAcknowledged());
                                handlePurchase(purchase);
                            }
                        }
                    }
                });
    }

    /**
     * 确保特定的回调在UI线程中执行
     *
     * @param runnable 要在UI线程执行的回调
     */
    private void runOnUnityThread(Runnable runnable) {
        // Runs the task on the Android UI thread of Unity's current activity. With no activity the
        // task is dropped after a warning, and a callback passed in is never called.
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            logger.warning("Activity is null, cannot run on UI thread.");
        }
    }

    /**
     * 统一处理验证失败的情况
     *
     * @param completion 原始支付回调
     * @param productIdentifier 商品标识符
     * @param moreMessage 错误信息
     */
    private void handleVerificationFailure(IAPPaymentCompletion completion, String productIdentifier, String moreMessage) {
        // A null completion means a restored purchase. Then the failure is only logged and the
        // callback map is left unchanged.
        logger.severe("handleVerificationFailure:" + moreMessage);
        if (completion != null) {
            // The callback runs on the UI thread, while removal from the map happens immediately
            // on the current thread.
            runOnUnityThread(() -> {
                completion.onComplete(null, moreMessage);
            });
            paymentCompletions.remove(productIdentifier);
        }
    }

    /**
     * 发送恢复购买成功的通知
     *
     * @param purchase 购买对象
     */
    private void notifyUnityOfRestoredPurchase(Purchase purchase) {
        try {
            JSONObject object = new JSONObject();
            // The envelope is {"Func":"ReceivePaymentResult","Msg":<string>}, where Msg holds the
            // inner JSON as an escaped string, so the receiver parses twice.
            object.put("Func", "ReceivePaymentResult");

            final JSONObject message = new JSONObject();
            message.put("purchaseToken", purchase.getPurchaseToken());

            String orderId = purchase.getOrderId();
            // A null or empty order id is replaced by the purchase token, so transactionIdentifier
            // is never left empty.
            if (orderId == null || orderId.isEmpty()) {
                logger.warning("orderId为空，采用purchaseToken替换，new orderId: " + purchase.getPurchaseToken());
                orderId = purchase.getPurchaseToken();
            }
            message.put("transactionIdentifier", orderId);

            message.put("productIdentifier", purchase.getProducts().get(0));
            // getPurchaseTime gives milliseconds since the Unix epoch.
            message.put("transactionDate", purchase.getPurchaseTime());

            object.put("Msg", message.toString());
            runOnUnityThread(() -> {
                // Calls the OnMessageReceived method of the Unity object named PlatformModule with
                // the whole envelope as one string.
                UnityPlayer.UnitySendMessage("PlatformModule", "OnMessageReceived", object.toString());
            });
        } catch (Exception e) {
            // JSON errors are only logged, so Unity gets no message for this purchase.
            logger.severe("创建恢复购买成功JSON失败: " + e.getMessage());
        }
    }

    /**
     * 发送待处理购买的通知到Unity
     *
     * @param purchase 购买对象
     */
    private void notifyUnityOfPendingPurchase(Purchase purchase) {
        try {
            JSONObject object = new JSONObject();
            // The pending envelope has the same shape as the result envelope, but its Msg carries
            // only the product id.
            object.put("Func", "ReceivePaymentPending");

            final JSONObject message = new JSONObject();
            message.put("productIdentifier", purchase.getProducts().get(0));
            object.put("Msg", message.toString());

            runOnUnityThread(() -> {
                UnityPlayer.UnitySendMessage("PlatformModule", "OnMessageReceived", object.toString());
            });
        } catch (Exception e) {
            logger.severe("创建待处理购买JSON失败: " + e.getMessage());
        }
    }
    // endregion

    // region Listeners and Callbacks

    /**
     * 内购支付验证的回调接口
     */
    public interface IAPVerifyCompletion {
        /**
         * verifyCode holds the server's "code" field, the HTTP status for non-2xx replies, or 0 on
         * exceptions. It is called from OkHttp's threads or from the executor thread.
         */
        void onComplete(int verifyCode, String verifyMsg, String errorMessage);
    }

    /**
     * 内购支付的回调接口。
     */
    public interface IAPPaymentCompletion {
        /**
         * @param purchase 支付成功或恢复成功的Purchase对象。
         * @param errorMessage 如果成功则为null，否则为错误信息。
         */
        void onComplete(Purchase purchase, String errorMessage);
    }

    /**
     * 商品批量查询的回调接口。
     */
    public interface IAPFetchProductsCompletion {
        /**
         * @param products 获取到的商品详情列表。
         * @param errorMessage 如果成功则为null，否则为错误信息。
         */
        void onComplete(List<ProductDetails> products, String errorMessage);
    }


    /**
     * Used by queryPurchasesByManual. It can receive an empty list together with a non-null
     * message when nothing is owned.
     */
    public interface IAPQueryPurchasesCompletion {
        /**
         * @param purchases 获取到的交易列表。
         * @param errorMessage 如果成功则为null，否则为错误信息。
         */
        void onComplete(List<Purchase> purchases, String errorMessage);
    }

    /**
     * 内购删除缓存的回调接口。
     */
    public interface IAPDeleteCacheCompletion {
        /**
         * @param success true表示消耗成功，false表示失败。
         * @param errorMessage 如果失败，则为错误信息。
         */
        void onComplete(boolean success, String errorMessage);
    }
    // endregion
}
