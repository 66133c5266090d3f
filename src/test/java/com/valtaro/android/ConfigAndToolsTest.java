/*
 * Robolectric tests that drive a resumed MainActivity through its toolbar menu, navigation drawer
 * and tools tab, then check the default SharedPreferences. Config files travel through pick, which
 * starts the export or import activity the menu asks for and answers its document picker with a
 * temp file. Dialogs and toasts are read back through ShadowDialog and ShadowToast after idle has
 * run the main looper. tearDown restores the static main-page flag and pauses the activity so no
 * state leaks into the next test.
 */
package com.valtaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.valtaro.android.activities.ActivityCheckAddress;
import com.valtaro.android.activities.ConfigExportFileActivity;
import com.valtaro.android.activities.ConfigImportFileActivity;
import com.valtaro.android.logger.StatusLogger;
import com.valtaro.android.util.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import addresslookup.AddressServer;
import unnamed.PrefsHelper;
import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndToolsTest {
    /**
     * JUnit builds a fresh instance for every test, so each test gets its own activity, already
     * driven through create, start and resume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();
    private final SharedPreferences prefs = new PrefsHelper(main).getPrefs();
    private final NavigationView nav = main.findViewById(R.id.drawerNavigationView);

    /**
     * Runs everything queued on the main looper, so posted clicks, dialogs and preference
     * refreshes have happened before any check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Static, so it outlives the activity; each test is meant to start with it set to true.
        MainActivity.isMainPageShown = true;
        // a resumed screen with an expired config would stop the tunnels of later tests
        controller.pause();
    }

    private void menu(int id) {
        // Calls onOptionsItemSelected directly with the toolbar's own item, with no tap on the
        // menu.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(id));
        idle();
    }

    /** Picks the menu item, starts the activity it asks for and answers its picker with the file. */
    private void pick(int menuId, Class<? extends Activity> type, String action, File file) {
        menu(menuId);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started intent must name the requested activity class.
        assertEquals(type.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        // The started activity must immediately ask for a document with the given action.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Answers the picker as if the user had chosen this file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // The activity is expected to finish once the file has been handled.
        assertTrue(activity.isFinishing());
        // Clears the picker request so that a later call does not read it.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void importFile(File file) {
        pick(R.id.miSettingImportar, ConfigImportFileActivity.class, Intent.ACTION_OPEN_DOCUMENT, file);
    }

    private static File file(String text) throws Exception {
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        // Single quotes become double quotes, so JSON can be written inside Java strings without
        // escapes; for example, {'a':1} is written as {"a":1}.
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void exportThenImportRestoresEveryTypeAndRefreshesTheScreen() throws Exception {
        // One value of each stored type (int, String, long, boolean and float), so the round trip
        // covers all of them.
        prefs.edit().putInt(PrefsHelper.CONNECTION_MODE, 3).putString(PrefsHelper.SNI, "sni.example")
                .putLong(StringDecoder.decode(-6547050176733L), Long.MAX_VALUE)
                .putBoolean(PrefsHelper.HIDE_LOG, true).putFloat("scale", 1.5f).commit();
        // A copy taken before the export, compared against the preferences after the import.
        Map<String, ?> saved = new HashMap<>(prefs.getAll());
        // Starts empty; the export writes the config into it.
        File file = file("");
        pick(R.id.miSettingExportar, ConfigExportFileActivity.class, Intent.ACTION_CREATE_DOCUMENT, file);
        // Wipes everything and sets mode 1, so only the import can bring back the saved values.
        prefs.edit().clear().putInt(PrefsHelper.CONNECTION_MODE, 1).commit();

        importFile(file);
        assertEquals(saved, prefs.getAll());
        // The mode label must follow the imported mode 3 without a restart.
        assertEquals(main.getString(R.string.ssl),
                ((TextView) main.findViewById(R.id.activitymainTextView1)).getText().toString());
    }

    @Test
    public void importedConfigSetsExpiryLocksMessageAndAuthentication() throws Exception {
        // Entries are written as [type, value] pairs; the Long of 1000 goes under the key the
        // expiry test also sets, and 1000 ms after the epoch is long past.
        importFile(file(String.format("{'%s':['Long',1000],'%s':['Boolean',true],'%s':['Boolean',true],"
                        + "'%s':['String','Hello'],'%s':['String','%s']}",
                StringDecoder.decode(-6547050176733L), StringDecoder.decode(-7182705336541L),
                StringDecoder.decode(-3583522742493L), StringDecoder.decode(-3647947251933L),
                StringDecoder.decode(-3875580518621L), StringDecoder.decode(-3927120126173L))));

        Button start = main.findViewById(R.id.activity_starterButtonMain);
        // The expired config relabels the start button and disables it.
        assertEquals(main.getString(R.string.expired), start.getText().toString());
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activitymainCardView1).getVisibility());

        menu(R.id.miSettingExportar);
        // Exporting is refused with a toast and starts no activity.
        assertEquals(main.getString(R.string.locked_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        assertTrue(nav.getMenu().findItem(R.id.authentication).isVisible());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.authentication));
        // The authentication item opens the dialog, whose fields are found by the android.R ids it
        // assigns.
        AlertDialog auth = dialog();
        ((EditText) auth.findViewById(android.R.id.text1)).setText("user");
        ((EditText) auth.findViewById(android.R.id.text2)).setText("secret");
        click(auth, AlertDialog.BUTTON_POSITIVE);
        // Save wrote both fields under the SSH keys.
        assertEquals("user", prefs.getString(PrefsHelper.SSH_USER, null));
        assertEquals("secret", prefs.getString(PrefsHelper.SSH_PASSWORD, null));
    }

    @Test
    public void clearEmptiesTheConfig() {
        prefs.edit().putString(PrefsHelper.SNI, "sni.example").commit();
        menu(R.id.miLimparConfig);
        // Confirming the clear dialog must leave the preferences with no keys at all.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Map.of(), prefs.getAll());
    }

    @Test
    public void importOfANonConfigFileChangesNothing() throws Exception {
        prefs.edit().putString(PrefsHelper.SNI, "sni.example").commit();
        // not JSON; and a config whose second entry is bad, after a good one
        for (String text : new String[]{"not a config", "{'a':['String','x'],'b':1}"}) {
            importFile(file(text));
            assertEquals(main.getString(R.string.not_config), ShadowToast.getTextOfLatestToast());
            // Only the value stored before the imports survives.
            assertEquals(Map.of(PrefsHelper.SNI, "sni.example"), prefs.getAll());
        }
    }

    @Test
    public void hwidCopyPutsItOnTheClipboard() {
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.hwid));
        // In this dialog the negative button is the one that copies the HWID.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(DeviceUtils.getHwid(), main.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Opens the address check from the tools tab and waits for what it shows. */
    private String checkAddress() throws InterruptedException {
        main.findViewById(R.id.geo_location).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        TextView text = Robolectric.buildActivity(ActivityCheckAddress.class, started).setup().get()
                .findViewById(android.R.id.text1);
        // Polls up to 200 times at 50 ms, about ten seconds, running the looper each time until
        // the text is set.
        for (int i = 0; i < 200 && text.getText().length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        return text.getText().toString();
    }

    @Test
    public void addressCheckShowsTheServersAnswerOrTheError() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        HttpServer server = AddressServer.start(0);
        prefs.edit().putString(PrefsHelper.ADDRESS_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        try {
            assertTrue(checkAddress().contains("query: 127.0.0.1\n"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same URL fails to connect, and the shown text names the
        // exception class.
        assertTrue(checkAddress().contains("ConnectException"));
    }

    @Test
    public void settingsActionOnTheLogPageClearsTheLog() {
        // Adds a line so the log page has something to clear.
        StatusLogger.logInfo("a line");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        RecyclerView log = main.findViewById(R.id.recyclerLog);
        assertTrue(log.getAdapter().getItemCount() > 0);
        // On the log page, this menu action empties the log adapter.
        menu(R.id.miSettings);
        assertEquals(0, log.getAdapter().getItemCount());
    }
}
