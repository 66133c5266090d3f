package com.valtaro.android.tunnel;
// PLACEHOLDER
public class TunnelService extends android.net.VpnService {
    public static final String ACTION_STOP = "com.valtaro.android.action.STOP";
}
