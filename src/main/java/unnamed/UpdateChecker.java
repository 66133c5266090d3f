/*
 * Queries the Play Core AppUpdateManager asynchronously and, from the success listener, starts the
 * immediate update flow. It does so only when an update is available and the immediate type is
 * allowed; a failed query or a failed flow start leaves the app running as before.
 */
package unnamed;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class UpdateChecker {
    /**
     * Request code with which the update flow's result comes back to the activity's
     * onActivityResult.
     */
    private static final int REQUEST_UPDATE = 530;

    private UpdateChecker() {
    }

    /** Starts the immediate update flow when the store reports a newer version. */
    public static void check(AppUpdateManager manager, Activity activity) {
        // Only a success listener is attached, so a failed query does nothing.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    // no update this time; the next check asks again
                }
            }
        });
    }
}
