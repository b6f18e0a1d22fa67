/*
 * Stand-in for the Google Play Billing client library (com.android.billingclient): told the result
 * of consumeAsync, with the purchase token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
