/*
 * Stand-in for the ad service (Google Mobile Ads), which is not served to this build: every load
 * answers "no fill" through its failure callback, so no ad is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
