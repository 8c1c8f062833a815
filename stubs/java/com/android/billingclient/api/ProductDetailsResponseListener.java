/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (the Play billing service cannot
 * be had here).
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
