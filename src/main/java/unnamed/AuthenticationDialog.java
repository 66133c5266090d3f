/*
 * Builds an AlertDialog around two EditTexts stacked in a vertical LinearLayout, prefilled from
 * the default SharedPreferences that PrefsHelper fetches. Nothing is written until the positive
 * button is pressed. Its listener then stores both fields together under PrefsHelper.SSH_USER and
 * SSH_PASSWORD, while the negative button only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valtaro.android.R;

/** Asks for the SSH user and password and saves them where the tunnel reads them. */
public class AuthenticationDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        SharedPreferences prefs = new PrefsHelper(context).getPrefs();
        EditText user = new EditText(context);
        // Fixed ids from android.R let callers find the fields in the built dialog: text1 is the
        // user and text2 is the password.
        user.setId(android.R.id.text1);
        user.setHint(R.string.ssh_user);
        // A missing value prefills an empty field rather than null.
        user.setText(prefs.getString(PrefsHelper.SSH_USER, ""));
        EditText password = new EditText(context);
        password.setId(android.R.id.text2);
        password.setHint(R.string.ssh_password);
        // Combined with TYPE_CLASS_TEXT, the password variation masks what is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText(prefs.getString(PrefsHelper.SSH_PASSWORD, ""));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);
        layout.addView(user);
        layout.addView(password);
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a read made right after the click already sees both new values.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.authentication)
                .setView(layout)
                .setPositiveButton(R.string.save, (dialog, which) -> prefs.edit()
                        .putString(PrefsHelper.SSH_USER, user.getText().toString())
                        .putString(PrefsHelper.SSH_PASSWORD, password.getText().toString())
                        .apply())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
