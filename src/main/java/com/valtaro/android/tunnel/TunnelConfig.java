/*
 * Holds one static switch: adsEnabled ignores its context and always returns true.
 */
package com.valtaro.android.tunnel;

import android.content.Context;

public final class TunnelConfig {
    private TunnelConfig() {
    }

    /** Ads are shown in every build of this app. */
    public static boolean adsEnabled(Context context) {
        return true;
    }
}
