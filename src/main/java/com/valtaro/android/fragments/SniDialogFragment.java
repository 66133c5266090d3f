/*
 * Shows one text field prefilled with the stored SNI value. Save commits the edited text and calls
 * MainActivity.broadcastUpdate; cancel discards it. TunnelService passes this value as the host
 * name when it wraps the socket in TLS for modes 3, 5 and 6, so an empty string here gives an
 * empty name there.
 */
package com.valtaro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valtaro.android.MainActivity;
import com.valtaro.android.R;

import unnamed.PrefsHelper;

/** Edits the SNI of the TLS modes, saves it, then refreshes the main screen. */
public class SniDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        PrefsHelper prefs = new PrefsHelper(context);
        EditText sni = new EditText(context);
        sni.setId(R.id.sniEdit);
        sni.setText(prefs.getValue(PrefsHelper.SNI));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.sni)
                .setView(sni)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    prefs.getPrefs().edit().putString(PrefsHelper.SNI, sni.getText().toString()).commit();
                    MainActivity.broadcastUpdate(context);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
