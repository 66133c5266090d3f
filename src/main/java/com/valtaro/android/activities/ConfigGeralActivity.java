/*
 * Loads one of three preference XML screens, chosen by the launching intent's action. The SSH and
 * SlowDNS constants pick their own screens. Any other action, or none, falls back to the general
 * settings. Callers set one of the two action strings to reach the matching screen.
 */
package com.valtaro.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valtaro.android.R;

/** Settings: the general ones, or with its action the SSH server's or SlowDNS's. */
public class ConfigGeralActivity extends PreferenceActivity {
    public static final String ACTION_SSH_CONFG = "com.valtaro.android.action.SSH_CONFG";
    public static final String ACTION_SLOWDNS_CONFG = "com.valtaro.android.action.SLOWDNS_CONFG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if (ACTION_SSH_CONFG.equals(action))
            addPreferencesFromResource(R.xml.ssh_settings);
        else if (ACTION_SLOWDNS_CONFG.equals(action))
            addPreferencesFromResource(R.xml.slowdns_settings);
        else
            addPreferencesFromResource(R.xml.general_settings);
    }
}
