/*
 * Stand-in for the Google Play Billing client library (com.android.billingclient): told when
 * purchases change; the list is null when there are none to report.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
