/*
 * Stand-in for Google Mobile Ads' request (com.google.android.gms.ads.AdRequest): an empty request,
 * made with new AdRequest.Builder().build(); there is no ad service to send it to.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
