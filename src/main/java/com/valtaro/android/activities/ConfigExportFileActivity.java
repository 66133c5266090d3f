package com.valtaro.android.activities;
// PLACEHOLDER
public class ConfigExportFileActivity extends BaseActivity {
}
