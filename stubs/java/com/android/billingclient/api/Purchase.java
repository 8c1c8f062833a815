/*
 * Stand-in for Google Play Billing's Purchase (the Play billing service cannot be had here): one
 * purchase of the stand-in's account, as a snapshot; acknowledging makes a new snapshot.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Unlike Play Billing's Purchase, which is built from the purchase JSON and its signature, this
 * stub is built from separate fields. Its getProducts always gives exactly one product, its
 * toString does not show the JSON, and acknowledging returns a new copy.
 */
public final class Purchase {
    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String orderId, String productId, String purchaseToken, long purchaseTime, int purchaseState,
             boolean acknowledged) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledged() {
        return new Purchase(orderId, productId, purchaseToken, purchaseTime, purchaseState, true);
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{" + orderId + ", " + productId + ", state=" + purchaseState + ", acknowledged=" + acknowledged + "}";
    }

    /** Purchase states (the values Play documents). */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
