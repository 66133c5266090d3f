/*
 * Robolectric tests of MainActivity's tunnel settings: choosing a mode in TunnelActivity, the SNI,
 * proxy and payload-generator dialogs, the SSH settings route, the dark theme and the back button.
 * Helpers click a view or a drawer item and then idle the main looper, and save fills one field of
 * the latest dialog and presses its positive button. Several tests set a boolean key first to see
 * a dialog refused. tearDown resets the process-wide tunnel-active flag and night mode that the
 * tests change.
 */
package com.valtaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtaro.android.activities.ConfigGeralActivity;
import com.valtaro.android.logger.StatusLogger;
import com.valtaro.android.tunnel.TunnelService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrefsHelper;
import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class TunnelSettingsTest {
    /**
     * The same default preferences that MainActivity reads, shared by every activity in a test.
     */
    private final SharedPreferences prefs = new PrefsHelper(RuntimeEnvironment.getApplication()).getPrefs();

    @After
    public void tearDown() {
        // Both are process-wide, so leaving them set would change later tests.
        StatusLogger.setTunnelActive(false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Acts on whichever dialog opened last, so it must follow the click that opens the intended
     * one.
     */
    private static AlertDialog save(int field, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void select(MainActivity main, int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.drawerNavigationView)).getMenu().findItem(id));
        idle();
    }

    /** Tunnel card, then the given mode (and the custom payload switched), then back. */
    private static void pickMode(MainActivity main, int mode, boolean switchPayload) {
        click(main, R.id.tunnelCardView);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TunnelActivity tunnel = Robolectric.buildActivity(TunnelActivity.class, intent).setup().get();
        click(tunnel, mode);
        if (switchPayload)
            click(tunnel, R.id.customPayload);
        tunnel.onBackPressed();
        idle();
    }

    @Test
    public void modeSslThenHttpWithPayloadShowsTheirRowsAndKeepsThePayload() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Mode 3 is labelled ssl and shows the SNI row.
        pickMode(main, 3, false);
        assertEquals(main.getString(R.string.ssl), text(main, R.id.activitymainTextView1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sslLayout).getVisibility());
        click(main, R.id.sslLayout);
        // Saving the SNI dialog shows the value on its row.
        save(R.id.sniEdit, "sni.example.com");
        assertEquals("sni.example.com", text(main, R.id.sslText));

        // Mode 2 with the payload switched on hides the SNI row and shows the payload row.
        pickMode(main, 2, true);
        assertEquals(View.GONE, main.findViewById(R.id.sslLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.payloadLayout).getVisibility());
        String payload = "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]";
        // payloadEdit is a static field of MainActivity, so it is set without a view lookup.
        MainActivity.payloadEdit.setText(payload);
        // Start must open LaunchVpn and also store the typed payload.
        click(main, R.id.activity_starterButtonMain);
        assertEquals(LaunchVpn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(payload, prefs.getString(PrefsHelper.PAYLOAD, null));
        // A fresh activity must load the saved payload back into the field.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(payload, text(again, R.id.payloadEdit));
    }

    @Test
    public void proxyDialogSavesHostAndPortAndALockRefusesIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.proxyLayout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.proxyHost)).setText("127.0.0.1");
        // The host was typed first; save then fills the port and confirms, and both are stored as
        // strings.
        save(R.id.proxyPort, "8080");
        assertEquals("127.0.0.1", prefs.getString(PrefsHelper.PROXY_HOST, null));
        assertEquals("8080", prefs.getString(PrefsHelper.PROXY_PORT, null));

        // Reopening the dialog prefills both fields from the stored values.
        click(main, R.id.proxyLayout);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.proxyHost)).getText().toString());
        assertEquals("8080", ((EditText) dialog.findViewById(R.id.proxyPort)).getText().toString());
        dialog.dismiss();
        idle();

        // With this boolean key set to true, the proxy row opens no dialog, so the latest dialog
        // is still the dismissed one.
        prefs.edit().putBoolean(StringDecoder.decode(-3952889929949L), true).commit();
        click(main, R.id.proxyLayout);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void payloadGeneratorFillsTheFieldOnlyWithCustomPayloadAndNotWhileLocked() {
        // false switches the custom payload on.
        prefs.edit().putBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, false).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        select(main, R.id.payload_generator);
        save(R.id.payloadHost, "example.com");
        // The first method builds a CONNECT request from the host, and bracketed placeholders stay
        // literal in the field.
        assertEquals("CONNECT [host_port] HTTP/1.1[crlf]Host: example.com[crlf][crlf]", text(main, R.id.payloadEdit));
        select(main, R.id.payload_generator);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.payloadMethod)).setSelection(1);
        save(R.id.payloadHost, "example.com");
        assertEquals("GET http://example.com/ HTTP/1.1[crlf]Host: example.com[crlf]Upgrade: websocket[crlf][crlf]",
                text(main, R.id.payloadEdit));

        // With the custom payload off, saving the generator dialog is refused with a toast.
        prefs.edit().putBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, true).commit();
        select(main, R.id.payload_generator);
        save(R.id.payloadHost, "example.com");
        assertEquals(main.getString(R.string.custom_payload_msg), ShadowToast.getTextOfLatestToast());

        // With this boolean key set to true, the generator opens no dialog and shows the locked
        // toast instead.
        prefs.edit().putBoolean(StringDecoder.decode(-3514803265757L), true).commit();
        Object last = ShadowDialog.getLatestDialog();
        select(main, R.id.payload_generator);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.payload_locked_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sshSettingsOpensSlowDnsInModeFourAndSshOtherwise() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The default mode leads to the SSH settings action.
        select(main, R.id.miSettingsSSH);
        assertEquals(ConfigGeralActivity.ACTION_SSH_CONFG, shadowOf(main).getNextStartedActivity().getAction());
        // Mode 4 routes the same item to the SlowDNS action.
        prefs.edit().putInt(PrefsHelper.CONNECTION_MODE, 4).commit();
        select(main, R.id.miSettingsSSH);
        assertEquals(ConfigGeralActivity.ACTION_SLOWDNS_CONFG, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void darkThemeTurnsNightModeOn() {
        // Stored before the activity is built, so its creation applies night mode.
        prefs.edit().putBoolean(PrefsHelper.DARK_THEME, true).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backClosesTheDrawerFirstThenExitStopsTheTunnelAndFinishes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayoutMain);
        // Opened without animation so that it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Closing animates, so a second of looper time plus computeScroll completes the slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that would end the slide: Robolectric draws none
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer, so no exit dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        // With the tunnel marked active, back asks for confirmation before exiting.
        StatusLogger.setTunnelActive(true);
        main.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sends ACTION_STOP to the service and finishes the activity.
        assertEquals(TunnelService.ACTION_STOP,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(main.isFinishing());
    }
}
