/*
 * Shows a confirm dialog. Its positive button clears every key in PrefsHelper's preferences with a
 * synchronous commit, then calls MainActivity.broadcastUpdate so the main screen rereads the
 * now-default values. Cancel only closes the dialog.
 */
package com.valtaro.android.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valtaro.android.MainActivity;
import com.valtaro.android.R;

import unnamed.PrefsHelper;

/** Asks, then clears every stored setting and refreshes the main screen. */
public class ClearConfigDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.clear_config_msg)
                .setPositiveButton(R.string.clear_config, (dialog, which) -> {
                    new PrefsHelper(requireContext()).getPrefs().edit().clear().commit();
                    MainActivity.broadcastUpdate(requireContext());
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
