// Stand-in for Google Mobile Ads' AdRequest; see README.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code AdView reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
