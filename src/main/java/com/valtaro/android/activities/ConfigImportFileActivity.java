/*
 * Opens the document picker for any file, reads it whole as UTF-8 text and parses it as the JSON
 * object that ConfigExportFileActivity writes. Each entry is a two-element array of type name and
 * value, mapped to the matching typed put call. On success the editor is committed, MainActivity
 * is told to refresh and a toast confirms. Any read, parse or type failure shows not_config
 * instead. The activity always finishes.
 */
package com.valtaro.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.valtaro.android.MainActivity;
import com.valtaro.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import unnamed.PrefsHelper;

/** Replaces every stored setting with those of a config file the user picks. */
public class ConfigImportFileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // Nothing is stored unless every entry is read: the editor is committed last.
                SharedPreferences.Editor editor = new PrefsHelper(this).getPrefs().edit().clear();
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONArray entry = config.getJSONArray(key);
                    String type = entry.getString(0);
                    if (type.equals("String"))
                        editor.putString(key, entry.getString(1));
                    else if (type.equals("Integer"))
                        editor.putInt(key, entry.getInt(1));
                    else if (type.equals("Long"))
                        editor.putLong(key, entry.getLong(1));
                    else if (type.equals("Boolean"))
                        editor.putBoolean(key, entry.getBoolean(1));
                    else if (type.equals("Float"))
                        editor.putFloat(key, (float) entry.getDouble(1));
                    else
                        throw new JSONException(type);
                }
                editor.commit();
                MainActivity.broadcastUpdate(this);
                Toast.makeText(this, R.string.config_imported, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.not_config, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
