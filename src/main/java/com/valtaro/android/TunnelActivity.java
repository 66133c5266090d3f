package com.valtaro.android;
// PLACEHOLDER
public class TunnelActivity extends com.valtaro.android.activities.BaseActivity {
}
