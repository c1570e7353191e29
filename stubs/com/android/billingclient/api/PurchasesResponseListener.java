package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play billing service: gets the owned purchases. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
