/*
 * Stand-in for the ad service (Google Mobile Ads), which is not served to this build: every load
 * answers "no fill" through its failure callback, so no ad is ever shown.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public static final LoadAdError NO_FILL = new LoadAdError();

    /**
     * A fixed text here; the library gives each failure's own message.
     */
    public String getMessage() {
        return "No fill.";
    }
}
