package com.android.billingclient.api;

/** Stand-in for the Google Play billing service: gets the answer to a product details query. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
