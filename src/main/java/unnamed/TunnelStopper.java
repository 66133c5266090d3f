/*
 * Asks TunnelService to stop by starting it with an Intent whose action is ACTION_STOP; the call
 * returns at once without waiting for the service.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.valtaro.android.tunnel.TunnelService;

public final class TunnelStopper {
    private TunnelStopper() {
    }

    public static void stop(Activity activity) {
        activity.startService(new Intent(activity, TunnelService.class).setAction(TunnelService.ACTION_STOP));
    }
}
