/*
 * Builds a confirm dialog for the activity passed to the constructor. On exit, it stops the tunnel
 * through TunnelStopper only when StatusLogger reports it active, then finishes the activity
 * either way. Cancel only dismisses the dialog.
 */
package com.valtaro.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valtaro.android.R;
import com.valtaro.android.logger.StatusLogger;

import unnamed.TunnelStopper;

/** Asks before leaving; stops a running tunnel, then finishes the activity. */
public class ExitDialogFragment extends DialogFragment {
    /**
     * Held directly rather than taken from the fragment's host, so the buttons act on this
     * activity.
     */
    private final Activity activity;

    public ExitDialogFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_msg)
                .setPositiveButton(R.string.exit, (dialog, which) -> {
                    if (StatusLogger.isTunnelActive())
                        TunnelStopper.stop(activity);
                    activity.finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
