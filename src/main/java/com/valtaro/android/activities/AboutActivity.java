/*
 * Shows one padded text view filled from the about_text format with the app name and the installed
 * version name. When the package info is null, an empty string stands in for the version.
 */
package com.valtaro.android.activities;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.valtaro.android.R;
import com.valtaro.android.util.DeviceUtils;

/** The app's name and version. */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInfo info = DeviceUtils.getPackageInfo(this);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.about_text, getString(R.string.app_name),
                info == null ? "" : info.versionName));
        setContentView(text);
    }
}
