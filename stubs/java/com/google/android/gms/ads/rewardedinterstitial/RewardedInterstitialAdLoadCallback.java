// Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad network, so every
// ad load reports failure through its callback and the app's no-ad paths run.
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAdLoadCallback {
    public void onAdLoaded(RewardedInterstitialAd ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
