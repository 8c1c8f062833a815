package com.android.billingclient.api;

import android.app.Activity;

import java.util.Collections;
import java.util.UUID;

/**
 * Test code only: Play answering purchases as paid. The stand-in itself always answers unpaid;
 * tests put this client in its place, or hold a purchase on the account directly.
 */
public class PaidBillingClient extends BillingClient {
    private static int orderCount;

    /** Takes over a connected client's listener. */
    public PaidBillingClient(BillingClient connected) {
        super(connected.listener);
        ready = connected.isReady();
    }

    /** Clears the account's purchases. */
    public static synchronized void reset() {
        synchronized (BillingClient.class) {
            account.clear();
        }
    }

    /** A paid purchase the account holds, not yet acknowledged or consumed. */
    public static Purchase hold(String productId) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            orderCount++;
            purchase = new Purchase(String.format("GPA.0000-0000-0000-%05d", orderCount), productId,
                    UUID.randomUUID().toString(), System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, false);
            account.add(purchase);
        }
        return purchase;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = hold(params.productDetailsParamsList.get(0).productDetails.getProductId());
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
