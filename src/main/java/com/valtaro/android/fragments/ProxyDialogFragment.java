/*
 * Builds a dialog with two stacked fields, prefilled from PrefsHelper's proxy host and port
 * values. Save writes both as strings in one synchronous commit and calls
 * MainActivity.broadcastUpdate. Cancel discards the edits. TunnelService parses the stored port as
 * an integer in modes 2 and 6, so the port must hold digits for those modes.
 */
package com.valtaro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valtaro.android.MainActivity;
import com.valtaro.android.R;

import unnamed.PrefsHelper;

/** Edits the HTTP proxy's host and port, saves them, then refreshes the main screen. */
public class ProxyDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        PrefsHelper prefs = new PrefsHelper(context);
        EditText host = new EditText(context);
        host.setId(R.id.proxyHost);
        host.setHint(R.string.hint_host);
        host.setText(prefs.getValue(PrefsHelper.PROXY_HOST));
        EditText port = new EditText(context);
        port.setId(R.id.proxyPort);
        port.setHint(R.string.hint_port);
        // The numeric keyboard limits input to digits, but an empty field is still saved as an
        // empty string.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(prefs.getValue(PrefsHelper.PROXY_PORT));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(host);
        layout.addView(port);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.proxy)
                .setView(layout)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Both keys go in one editor, so they are written together and never
                    // half-updated.
                    prefs.getPrefs().edit()
                            .putString(PrefsHelper.PROXY_HOST, host.getText().toString())
                            .putString(PrefsHelper.PROXY_PORT, port.getText().toString())
                            .commit();
                    MainActivity.broadcastUpdate(context);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
