/* Stand-in for the Youmi ad SDK's AdManager (an ad service, not rebuilt): no network. */
package net.youmi.android;

public class AdManager {
    public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode, double version) {
    }
}
