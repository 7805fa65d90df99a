/* Stand-in for the AdMob banner sizes (an ad service, not rebuilt). */
package com.google.ads;

public class AdSize {
    /**
     * Holds no width or height, unlike AdMob's BANNER of 320 by 50.
     */
    public static final AdSize BANNER = new AdSize();
}
