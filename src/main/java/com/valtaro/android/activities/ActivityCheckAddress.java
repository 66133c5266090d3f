/*
 * Fetches the text at the stored address URL, or the default address_url string, on a background
 * thread and shows it in one text view. A JSON object becomes one "key: value" line per field. Any
 * other text is shown raw, and a failure shows the exception's text.
 */
package com.valtaro.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.valtaro.android.R;

import org.json.JSONObject;

import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import unnamed.PrefsHelper;

/** Looks the public address up and shows the fields that come back, or the error. */
public class ActivityCheckAddress extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
        String url = new PrefsHelper(this).getPrefs().getString(PrefsHelper.ADDRESS_URL, getString(R.string.address_url));
        new Thread(() -> {
            String result;
            try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body makes next() throw, which lands in the outer catch.
                result = in.useDelimiter("\\A").next();
                try {
                    JSONObject json = new JSONObject(result);
                    StringBuilder lines = new StringBuilder();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        lines.append(key).append(": ").append(json.get(key)).append('\n');
                    }
                    result = lines.toString();
                } catch (Exception e) {
                    // not JSON: the raw text is shown
                }
            } catch (Exception e) {
                result = e.toString();
            }
            // The lambda needs an effectively final copy, and setText must run on the UI thread.
            String shown = result;
            runOnUiThread(() -> text.setText(shown));
        }).start();
    }
}
