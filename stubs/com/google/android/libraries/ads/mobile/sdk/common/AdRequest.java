// Stand-in for the Google Mobile Ads SDK (not served): the ad unit a load asks for.
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdRequest {

    private final String adUnitId;

    protected AdRequest(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {

        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId);
        }
    }
}
