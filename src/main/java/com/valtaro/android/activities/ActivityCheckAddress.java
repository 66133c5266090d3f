package com.valtaro.android.activities;
// PLACEHOLDER
public class ActivityCheckAddress extends BaseActivity {
}
