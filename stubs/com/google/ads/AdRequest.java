/* Stand-in for the AdMob ad request (an ad service, not rebuilt): no network. */
package com.google.ads;

/**
 * Keywords are dropped here; AdMob's AdRequest adds them to the request.
 */
public class AdRequest {
    public void addKeyword(String keyword) {
    }
}
