package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (see BillingClient).
 */
public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
