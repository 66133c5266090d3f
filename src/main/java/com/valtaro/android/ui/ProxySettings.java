/*
 * Inflates the proxy_settings XML into a preference screen. TunnelService reads the share flag and
 * the SOCKS port from these settings when it binds the forwarder.
 */
package com.valtaro.android.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valtaro.android.R;

/** Sharing the tunnel's SOCKS port with other devices: on or off, and the port. */
public class ProxySettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.proxy_settings);
    }
}
