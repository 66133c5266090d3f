/*
 * Collects a title, button texts and two listeners through setters; showDialog then builds an
 * AlertDialog with a method spinner and a host field. The positive button turns the chosen method
 * and the typed host into a payload string with placeholders and passes it to the select listener.
 * The negative button calls the cancel listener. Both listeners must be set before their buttons
 * are pressed.
 */
package com.valtaro.android.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.valtaro.android.R;

/** The payload generator: builds a request from a method and a host, with the payload placeholders. */
public class PayloadDialog {
    public interface CancelListener {
        void onAction();
    }

    public interface SelectListener {
        void onPayloadSelected(String payload);
    }

    /**
     * Spinner positions index this array, so the chosen position maps straight back to a method.
     */
    private static final String[] METHODS = {"CONNECT", "GET", "POST"};
    private final Context context;
    private String title;
    private String cancelText;
    private CancelListener cancelListener;
    private String selectText;
    private SelectListener selectListener;

    public PayloadDialog(Context context) {
        this.context = context;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setCancelAction(String text, CancelListener listener) {
        cancelText = text;
        cancelListener = listener;
    }

    public void setSelectAction(String text, SelectListener listener) {
        selectText = text;
        selectListener = listener;
    }

    public void showDialog() {
        Spinner method = new Spinner(context);
        method.setId(R.id.payloadMethod);
        method.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, METHODS));
        EditText host = new EditText(context);
        host.setId(R.id.payloadHost);
        host.setHint(R.string.hint_host);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(method);
        layout.addView(host);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(cancelText, (dialog, which) -> cancelListener.onAction())
                .setPositiveButton(selectText, (dialog, which) -> selectListener.onPayloadSelected(
                        build(METHODS[method.getSelectedItemPosition()], host.getText().toString())))
                .show();
    }

    private static String build(String method, String host) {
        if (method.equals("CONNECT"))
            return "CONNECT [host_port] HTTP/1.1[crlf]Host: " + host + "[crlf][crlf]";
        // GET and POST name the typed host in the URL and ask for a websocket upgrade. A 101 reply
        // passes the status check in TunnelService.send.
        return method + " http://" + host + "/ HTTP/1.1[crlf]Host: " + host
                + "[crlf]Upgrade: websocket[crlf][crlf]";
    }
}
