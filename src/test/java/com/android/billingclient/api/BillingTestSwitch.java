package com.android.billingclient.api;

/** Lies among the tests alone: switches the billing stand-in to paid, and back to unpaid with nothing owned. */
public final class BillingTestSwitch {
    private BillingTestSwitch() {}

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
        if (!paid) BillingClient.owned.clear();
    }
}
