/*
 * Stand-in for Google Play Billing's BillingClient (the Play billing service cannot be had here).
 * It connects at once, answers product queries from the catalogue file catalogue.json beside this
 * class on the class path (ids it does not list are left out), and keeps the purchases of the one
 * local account. Launching a purchase answers unpaid (USER_CANCELED). Answers arrive on the main
 * thread, as Play delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    /** The account's purchases, kept across clients as Play keeps them; guarded by the class. */
    static final List<Purchase> account = new ArrayList<>();
    private static List<ProductDetails> catalogue;

    final PurchasesUpdatedListener listener;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the real builder needs it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike Play, this stub always connects with OK on the next main-thread turn and never calls
     * onBillingServiceDisconnected, so code that reconnects after a lost connection never runs
     * against it.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            Log.i(TAG, "connected");
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "connection ended");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = readyResult();
        List<ProductDetails> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product wanted : params.productList) {
                ProductDetails details = catalogueEntry(wanted.productId);
                if (details != null && details.getProductType().equals(wanted.productType)) {
                    found.add(details);
                }
            }
        }
        Log.i(TAG, "product query: " + found.size() + " of " + params.productList.size() + " found");
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /**
     * The activity is ignored and no purchase screen appears; only the first product of the params
     * is looked at, and once connected with a product the launch itself returns OK while the
     * cancel reaches the purchases listener afterwards.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launch = readyResult();
        if (launch.getResponseCode() != BillingResponseCode.OK) {
            return launch;
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product given.");
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        BillingResult outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        Log.i(TAG, "purchase of " + details.getProductId() + ": " + outcome.getDebugMessage());
        mainHandler.post(() -> listener.onPurchasesUpdated(outcome, null));
        return launch;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = readyResult();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                int index = indexOfToken(params.purchaseToken);
                if (index < 0) {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
                } else {
                    account.set(index, account.get(index).acknowledged());
                }
            }
        }
        BillingResult answer = result;
        Log.i(TAG, "acknowledge " + params.purchaseToken + ": " + answer.getResponseCode());
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = readyResult();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                int index = indexOfToken(params.purchaseToken);
                if (index < 0) {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
                } else {
                    account.remove(index);
                }
            }
        }
        BillingResult answer = result;
        Log.i(TAG, "consume " + params.purchaseToken + ": " + answer.getResponseCode());
        mainHandler.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    /**
     * A kept purchase is matched to the asked type through its first product's catalogue entry, so
     * one whose product the catalogue lacks is never returned, though Play would still list it.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = readyResult();
        List<Purchase> held = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                for (Purchase purchase : account) {
                    ProductDetails details = catalogueEntry(purchase.getProducts().get(0));
                    if (details != null && details.getProductType().equals(params.productType)) {
                        held.add(purchase);
                    }
                }
            }
        }
        Log.i(TAG, "purchase query: " + held);
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, held));
    }

    private BillingResult readyResult() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static int indexOfToken(String purchaseToken) {
        for (int i = 0; i < account.size(); i++) {
            if (account.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized ProductDetails catalogueEntry(String productId) {
        if (catalogue == null) {
            catalogue = readCatalogue();
        }
        for (ProductDetails details : catalogue) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private static List<ProductDetails> readCatalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("catalogue.json is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray entries = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<ProductDetails> products = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                products.add(new ProductDetails(entry.getString("productId"), entry.getString("type"),
                        entry.getString("title"), entry.getString("name"), entry.getString("description"),
                        new ProductDetails.OneTimePurchaseOfferDetails(entry.getString("formattedPrice"),
                                entry.getLong("priceAmountMicros"), entry.getString("priceCurrencyCode"))));
            }
            return products;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the billing catalogue: " + e.getMessage(), e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here; the real builder records the pending-purchase setting.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            return new BillingClient(listener);
        }
    }

    /** Response codes (the values Play documents). */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
