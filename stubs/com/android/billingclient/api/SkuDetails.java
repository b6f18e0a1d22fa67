/*
 * Stand-in for the Google Play Billing client library (com.android.billingclient): the details of
 * a SKU, read from its JSON ("productId", "type"), as the real library's constructor takes it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }
}
