// Stand-in for the Google Mobile Ads SDK, used so the app runs without the ad service.
package com.google.android.gms.ads;

public class AdSize {
    /** A width that fills the parent. */
    public static final int FULL_WIDTH = -1;
    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    private final int height;

    /**
     * @param width width in dp, or {@link #FULL_WIDTH}; the stand-in views always fill the width
     * @param height height in dp
     */
    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
