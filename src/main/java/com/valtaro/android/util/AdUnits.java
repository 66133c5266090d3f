/*
 * Holds two ad unit id strings as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.valtaro.android.util;

/** The ad units the main screen loads (the ad service's published test units). */
public final class AdUnits {
    public static final String REWARDED_ID = "ca-app-pub-3940256099942544/5224354917";
    public static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    private AdUnits() {
    }
}
