/*
 * Runs as an invisible step that gets VPN consent, then starts the tunnel service and passes on
 * the caller's hide-log flag. VpnService.prepare returns null when consent already exists, so
 * onCreate calls onActivityResult itself. Otherwise the system consent dialog's result arrives
 * there. The activity finishes either way.
 */
package com.valtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.valtaro.android.tunnel.TunnelService;

import unnamed.StringDecoder;

/** No screen: asks for the VPN permission when needed, starts the tunnel service, finishes. */
public class LaunchVpn extends Activity {
    /**
     * Extra key that TunnelService reads through this same constant.
     */
    public static final String EXTRA_HIDE_LOG = StringDecoder.decode(-6379546452189L);
    private static final int REQUEST_VPN = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent permission = VpnService.prepare(this);
        if (permission == null)
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        else
            startActivityForResult(permission, REQUEST_VPN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startService(new Intent(this, TunnelService.class)
                    .putExtra(EXTRA_HIDE_LOG, getIntent().getBooleanExtra(EXTRA_HIDE_LOG, false)));
        }
        finish();
    }
}
