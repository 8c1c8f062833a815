/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (the Play billing service cannot be
 * had here): the outcome of a launched purchase; purchases is null unless the result is OK.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
