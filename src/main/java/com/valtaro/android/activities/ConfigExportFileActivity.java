/*
 * Opens the system create-document picker for a JSON file and, once the user picks one, dumps
 * every shared preference into it. Each value is stored with its class's simple name so
 * ConfigImportFileActivity can restore the right type. For example, port "1080" becomes
 * ["String","1080"] and mode 3 becomes ["Integer",3]. The activity finishes after success, after a
 * failure toast, or on cancel.
 */
package com.valtaro.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valtaro.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import unnamed.PrefsHelper;

/** Writes every stored setting, as {"key": ["Type", value]}, to a file the user picks. */
public class ConfigExportFileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                JSONObject config = new JSONObject();
                for (Map.Entry<String, ?> entry : new PrefsHelper(this).getPrefs().getAll().entrySet()) {
                    Object value = entry.getValue();
                    // The type names written here are the ones the importer's chain of equals
                    // checks accepts.
                    config.put(entry.getKey(), new JSONArray().put(value.getClass().getSimpleName()).put(value));
                }
                out.write(config.toString().getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this, R.string.config_exported, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
