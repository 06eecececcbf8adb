// Stand-in for Google Mobile Ads' AdSize; see README.
package com.google.android.gms.ads;

public class AdSize {

    /** 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
