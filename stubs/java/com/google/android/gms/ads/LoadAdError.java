// Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad network, so every
// ad load reports failure through its callback and the app's no-ad paths run.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final String NO_AD_NETWORK = "No ad network is available: ads are not loaded in this build.";

    public LoadAdError(String message) {
        super(message);
    }
}
