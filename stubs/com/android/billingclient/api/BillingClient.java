/*
 * Stand-in for the Google Play Billing client library (com.android.billingclient): the client.
 * There is no Play Store, so it answers unpaid: the connection sets up OK, the purchase query
 * answers OK with no purchases, the SKU query returns the SKUs asked for, and the purchase flow
 * never takes a payment (USER_CANCELED). Only a test's own call to setPurchasesForTest hands it
 * purchases, which the next purchase flow delivers to the listener as if the user had paid.
 * Callbacks arrive on the main thread, as the real library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    private static final String TAG = "BillingClient";

    /** The real library's response codes. */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    /** The real library's SKU types. */
    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Purchases a test has handed over for the purchase flow; empty unless a test calls setPurchasesForTest. */
    private static final List<Purchase> sTestPurchases = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mClosed;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * For tests only: the purchases that the next purchase flow of any client delivers. null or
     * an empty list takes them all back.
     */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
            if (purchases != null) {
                sTestPurchases.addAll(purchases);
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // As in the real library a listener is required.
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mClosed = false;
        final BillingResult result = result(BillingResponseCode.OK);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = result(mClosed ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK);
        final List<Purchase> purchases = new ArrayList<>();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        int code = mClosed ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK;
        List<SkuDetails> details = null;
        if (!mClosed) {
            details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    details.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                code = BillingResponseCode.ERROR;
                details = null;
            }
        }
        final BillingResult result = result(code);
        final List<SkuDetails> answer = details;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, answer);
            }
        });
    }

    /**
     * There is no Play Store to take a payment, so the flow ends at once as USER_CANCELED, unless
     * a test has handed over purchases: those reach the listener with OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (mClosed) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final List<Purchase> purchases;
        synchronized (sTestPurchases) {
            purchases = new ArrayList<>(sTestPurchases);
        }
        if (purchases.isEmpty()) {
            Log.d(TAG, "launchBillingFlow: no Play Store, no payment for " + params.getSkuDetails().getSku());
            return result(BillingResponseCode.USER_CANCELED);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers OK with the token; a purchase a test handed over with that token is no longer owned.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = result(mClosed ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK);
        if (!mClosed) {
            synchronized (sTestPurchases) {
                Iterator<Purchase> it = sTestPurchases.iterator();
                while (it.hasNext()) {
                    if (it.next().getPurchaseToken().equals(token)) {
                        it.remove();
                    }
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void endConnection() {
        mClosed = true;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
