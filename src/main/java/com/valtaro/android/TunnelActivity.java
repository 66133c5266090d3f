/*
 * Builds a settings screen in code: a radio group of six connection modes and a custom-payload
 * check box, both backed by PrefsHelper's shared preferences. Every change is committed at once,
 * and then MainActivity.broadcastUpdate is called. TunnelService reads the stored mode to pick its
 * transport.
 */
package com.valtaro.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valtaro.android.activities.BaseActivity;

import unnamed.PrefsHelper;

/** Picks the connection mode (1 to 6) and whether the custom payload is on; saves each change. */
public class TunnelActivity extends BaseActivity {
    /**
     * Indexed by mode minus one, so mode 1 shows direct and mode 6 shows ssl_payload_proxy.
     */
    private static final int[] MODE_LABELS = {R.string.direct, R.string.http, R.string.ssl,
            R.string.slowdns, R.string.ssl_payload, R.string.ssl_payload_proxy};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = new PrefsHelper(this).getPrefs();
        RadioGroup group = new RadioGroup(this);
        // Each mode's button has the mode as its id.
        for (int mode = 1; mode <= 6; mode++) {
            RadioButton button = new RadioButton(this);
            button.setId(mode);
            button.setText(MODE_LABELS[mode - 1]);
            group.addView(button);
        }
        group.check(prefs.getInt(PrefsHelper.CONNECTION_MODE, 1));
        group.setOnCheckedChangeListener((g, mode) ->
                save(prefs.edit().putInt(PrefsHelper.CONNECTION_MODE, mode)));
        CheckBox customPayload = new CheckBox(this);
        customPayload.setId(R.id.customPayload);
        customPayload.setText(R.string.custom_payload_on);
        // The preference stores the inverse flag, which defaults to true, so the box starts
        // unchecked and its state is negated both on read and on save.
        customPayload.setChecked(!prefs.getBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, true));
        customPayload.setOnCheckedChangeListener((b, on) ->
                save(prefs.edit().putBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, !on)));
        group.addView(customPayload);
        setContentView(group);
    }

    private void save(SharedPreferences.Editor editor) {
        // commit writes synchronously, so the value is stored before the broadcast asks others to
        // reread it.
        editor.commit();
        MainActivity.broadcastUpdate(this);
    }
}
