/*
 * Stand-in for Google Mobile Ads' banner size (com.google.android.gms.ads.AdSize): a width and a
 * height in dp. Only BANNER, 320x50 dp, is offered.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** @return the width in dp */
    public int getWidth() {
        return width;
    }

    /** @return the height in dp */
    public int getHeight() {
        return height;
    }
}
