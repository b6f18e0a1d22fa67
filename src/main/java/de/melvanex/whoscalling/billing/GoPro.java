/*
 * Wraps the billing client for one in-app product, the premium SKU, and reports each outcome
 * through OnBillingListener. The constructor connects and forwards the setup result. It then
 * queries owned in-app purchases and reports whether one from this package contains the premium
 * SKU. upgradeApp looks up the product details and launches the purchase flow. The result comes
 * back through onPurchasesUpdated, which hands the first matching purchase to handlePurchase for
 * the state and signature checks and, if it is not yet acknowledged, a consume call.
 */
package de.melvanex.whoscalling.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoPro implements PurchasesUpdatedListener {
    // Debug tag, for logging
    private static final String TAG = "GoPro";

    /**
     * Receives every setup, inventory and purchase result.
     */
    private final OnBillingListener mListener;
    /**
     * Own package name; purchases with a different package are ignored both in the inventory query
     * and in purchase updates.
     */
    private final String mPackageName;
    private final BillingClient mBillingClient;
    /**
     * Purchases being handled right now. handlePurchase skips a purchase already present and
     * removes it on each outcome, so a repeated update neither consumes nor reports it twice.
     */
    private final Set<Purchase> mConsumptionInProcess = new HashSet<>();

    private static final boolean DEBUG = false;

    // SKUs
    private static final String SKU_PREMIUM = "premium";

    /**
     * Callback interface for complex changes during setup and purchase.
     *
     */
    public interface OnBillingListener {
        /**
         * Called when the purchase is finished.
         *
         * @param result {@link BillingClient.BillingResponseCode}
         * @param premium
         *            true if the in-app billing service successfully processed
         *            the purchase.
         */
        public void onIabPurchaseFinished(int result, boolean premium);

        /**
         * Called during setup phase.
         *
         * @param result {@link BillingClient.BillingResponseCode}
         */
        public void onIabSetupFinished(int result);

        /**
         * Called when the inventory query is finished.
         *
         * @param result {@link BillingClient.BillingResponseCode}
         * @param premium
         *            true if a premium purchase was found.
         */
        public void onQueryInventoryFinished(int result, boolean premium);
    }

    /**
     * @param context
     *            Your application or Activity context.
     */
    public GoPro(Context context, OnBillingListener listener) {
        mListener = listener;
        mPackageName = context.getApplicationContext().getPackageName();

        // Connect to Google Play Service
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        // setListener(this) on the builder sends purchase-flow results to onPurchasesUpdated. Once
        // connected, the setup code is forwarded first. Owned purchases are then queried whatever
        // that code was.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mListener.onIabSetupFinished(billingResult.getResponseCode());

                // Check and update user's purchases
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // premium stays false unless the query succeeded and some purchase of this
                        // package lists the premium SKU. The break only leaves the SKU loop, so
                        // later purchases are still scanned but cannot reset the flag.
                        boolean premium = false;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase p: list) {
                                if (!p.getPackageName().equals(mPackageName)) continue;
                                for (String s: p.getSkus()) {
                                    if (s.equals(SKU_PREMIUM)) {
                                        premium = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Always reports, with the query's own code; for example, OK with no
                        // matching purchase gives (OK, false).
                        mListener.onQueryInventoryFinished(billingResult.getResponseCode(), premium);
                    }
                });
            }
            // A disconnect neither reconnects nor calls the listener.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Pro upgrade.<br/><br/>
     *
     * Start a purchase part upgrade. Results will be delivered via the
     * listener given in constructor.
     *
     * @param activity
     *            the active Activity.
     */
    public void upgradeApp(final Activity activity) {
        // Requests details for the premium SKU alone, as an in-app product.
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PREMIUM);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Returns once a flow has launched successfully; its outcome arrives later in
                // onPurchasesUpdated. Every other case falls through: a failed query, a null list,
                // no premium entry, or a launch that does not return OK.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals(SKU_PREMIUM)) {
                            BillingFlowParams b = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            int responseCode = mBillingClient.launchBillingFlow(activity, b).getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                        }
                    }
                }
                // Reports failure through the same path as a real update: a null purchase list
                // makes onPurchasesUpdated call onIabPurchaseFinished(ERROR, false).
                onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
            }
        });
    }

    // Callback for when a purchase is finished
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A null list is reported as ERROR, whatever result code the client gave.
        if (purchases == null) {
            // No purchases returned
            mListener.onIabPurchaseFinished(BillingClient.BillingResponseCode.ERROR, false);
            return;
        }
        // Is it a success?
        boolean isSuccess = result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                || result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        // OK and ITEM_ALREADY_OWNED both count as success, so an item that is already owned still
        // goes through handlePurchase. The first purchase of this package that carries the premium
        // SKU is handled and the method returns. Otherwise the client's code is passed on with
        // premium false; for example, a USER_CANCELED result with an empty list reports
        // (USER_CANCELED, false).
        if (isSuccess) {
            for (Purchase p: purchases) {
                if (!p.getPackageName().equals(mPackageName)) continue;
                for (String s: p.getSkus()) {
                    if (s.equals(SKU_PREMIUM)) {
                        handlePurchase(p, result.getResponseCode());
                        return;
                    }
                }
            }
        }
        mListener.onIabPurchaseFinished(result.getResponseCode(), false);
    }

    /**
     * Each path ends in one listener call and removes the purchase from mConsumptionInProcess. The
     * duplicate check is the only exit that does neither.
     */
    private void handlePurchase(final Purchase purchase, final int responseCode) {
        // If we're already checking Purchase
        if (mConsumptionInProcess.contains(purchase)) return;
        mConsumptionInProcess.add(purchase);
        // Only the PURCHASED state counts; any other state, such as pending, reports ERROR.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            boolean isVerified = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
            if (!isVerified) {
                // Signature verification failed.
                mListener.onIabPurchaseFinished(BillingClient.BillingResponseCode.ERROR, false);
                mConsumptionInProcess.remove(purchase);
                return;
            }

            // An unacknowledged purchase is consumed. A consume result of OK or ITEM_ALREADY_OWNED
            // reports premium true with the original update code, so an ITEM_ALREADY_OWNED update
            // still shows as already owned; any other consume result reports ERROR. An
            // acknowledged purchase is reported as premium right away.
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            mListener.onIabPurchaseFinished(responseCode, true);
                        } else {
                            mListener.onIabPurchaseFinished(BillingClient.BillingResponseCode.ERROR, false);
                        }
                        // Removed only when the consume call answers, so the duplicate guard
                        // covers the whole asynchronous step.
                        mConsumptionInProcess.remove(purchase);
                    }
                });
            } else {
                mListener.onIabPurchaseFinished(responseCode, true);
                mConsumptionInProcess.remove(purchase);
            }
        } else {
            mListener.onIabPurchaseFinished(BillingClient.BillingResponseCode.ERROR, false);
            mConsumptionInProcess.remove(purchase);
        }
    }

    /**
     * Verifies the signature against the app's public key
     *
     * @param signedData
     *            Signature data
     * @param signature
     *            Signature
     * @return
     *          true if signature is valid
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        String base64String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkRN218wjLPDCK9nLVQgSsNyCMruMDUquw5UdKD+xKnbfziGmkmNl3nw5iCwgaoHs8v7NvNnh31ReT/vA0TPTu+HN1f/wPrrsl5oR8ldttKR2+MePybAlJQV5YRGRdeWVDBKGRLn6DRDrgbn6Q1vBm6xx0j3a6TW1EnSb1NiUUzXqMZLVW1Ax6treAywOQYk1h9qs5CKlIxOZrUa1IFQYYQvaK1jAFJbouhlmFtMhQxanmtPa9JLPsUmG+dstqfN9Bdaod2zxEu5GiNUThdCvZFHzN+9Ra80LmOxfytE7VuLRe+cS34xETEpq7Wsk3dMNbeibt0up15r7eIoNwglHrwIDAQAB";

        // Passes the embedded encoded string, the purchase's original JSON and its signature to
        // Security.verifyPurchase and returns its answer unchanged.
        return Security.verifyPurchase(base64String, signedData, signature);
    }

    /**
     * Dispose helper, so it is no longer used. New instance must be created if
     * you want to use instance again.
     */
    public void dispose() {
        Log.d(TAG, "Destroying helper.");
        // Ends the client connection; the activity calls this in onDestroy, and this object does
        // not reconnect afterwards.
        mBillingClient.endConnection();
    }
}
