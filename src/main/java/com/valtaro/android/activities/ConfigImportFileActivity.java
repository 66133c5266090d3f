package com.valtaro.android.activities;
// PLACEHOLDER
public class ConfigImportFileActivity extends BaseActivity {
}
