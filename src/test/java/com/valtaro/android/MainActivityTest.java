/*
 * Robolectric tests of MainActivity's start button, tabs, navigation items, update check and crash
 * handling, each building its own activity against the default SharedPreferences. The VPN start
 * path runs through LaunchVpn, which must ask for permission and start TunnelService only on
 * RESULT_OK. The update check runs UpdateChecker against a FakeAppUpdateManager. The crash test
 * installs its own default handler before the activity is built, so the handler that activity
 * setup installs chains to it.
 */
package com.valtaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.valtaro.android.activities.AboutActivity;
import com.valtaro.android.tunnel.TunnelService;
import com.valtaro.android.ui.ProxySettings;
import com.valtaro.android.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import unnamed.PrefsHelper;
import unnamed.StringDecoder;
import unnamed.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnModeOneWithStartButtonAndThreeTabs() {
        // With no stored settings the screen shows mode one: start is enabled and the direct label
        // is shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.activity_starterButtonMain);
        assertEquals(activity.getString(R.string.start), start.getText().toString());
        assertTrue(start.isEnabled());
        assertEquals(activity.getString(R.string.direct),
                ((TextView) activity.findViewById(R.id.activitymainTextView1)).getText().toString());
        // The pager and the tab bar must agree on three pages.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void expiryInThePastDisablesTheStartButton() {
        // An expiry one second in the past, stored before the activity exists so that its creation
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(StringDecoder.decode(-6547050176733L), System.currentTimeMillis() - 1000).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button start = controller.get().findViewById(R.id.activity_starterButtonMain);
        assertEquals(controller.get().getString(R.string.expired), start.getText().toString());
        assertFalse(start.isEnabled());
        // a resumed screen with an expired config would stop the tunnels of later tests
        controller.pause();
    }

    @Test
    public void startStartsTheTunnelOnlyOnceTheVpnPermissionIsGiven() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same activity is used twice: first the permission is refused, then it is granted.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            activity.findViewById(R.id.activity_starterButtonMain).performClick();
            // Start opens LaunchVpn, built here from the intent that main started.
            LaunchVpn launch = Robolectric.buildActivity(LaunchVpn.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            // Answers LaunchVpn's own permission request with the current result and no data.
            shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, result, null);
            Intent service = shadowOf(launch).getNextStartedService();
            // Example: RESULT_CANCELED must start no TunnelService, while RESULT_OK must start it.
            assertEquals(result == Activity.RESULT_OK, service != null
                    && service.getComponent().getClassName().equals(TunnelService.class.getName()));
            // LaunchVpn finishes in both cases.
            assertTrue(launch.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheVersionAndHostshareSwitchesSharingOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.drawerNavigationView);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.miAbout));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The about screen's text is the first child of its content view and must contain the
        // installed versionName.
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains(DeviceUtils.getPackageInfo(about).versionName));

        // The hostshare button opens ProxySettings.
        activity.findViewById(R.id.hostshare).performClick();
        ProxySettings sharing = Robolectric.buildActivity(ProxySettings.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((SwitchPreference) sharing.findPreference(PrefsHelper.SHARE_PROXY)).setChecked(true);
        // Checking the switch must write SHARE_PROXY to the same preferences that PrefsHelper
        // reads.
        assertTrue(new PrefsHelper(activity).getPrefs().getBoolean(PrefsHelper.SHARE_PROXY, false));
    }

    @Test
    public void updateCheckStartsTheFlowOnlyWhenAnUpdateIsAvailable() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fake starts with no update available, so the first check must leave the flow hidden.
        FakeAppUpdateManager manager = new FakeAppUpdateManager(activity);
        UpdateChecker.check(manager, activity);
        // The success listener runs on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isImmediateFlowVisible());
        // Offers version code 2 with the immediate type allowed, which meets both conditions
        // UpdateChecker tests.
        manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        UpdateChecker.check(manager, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isImmediateFlowVisible());
    }

    @Test
    public void crashHandlerWritesTheTraceThenHandsItOn() throws Exception {
        // Saved so the finally block can restore the process-wide handler for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // A recording handler, installed before the activity is built so that the activity's crash
        // handler takes it as its predecessor.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Throwable error = new IllegalStateException("crashed here");
            // Calls the default handler directly rather than throwing, so the test thread
            // survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertSame(error, handedOn[0]);
            // The trace, including the exception message, must be in crash.txt under the
            // activity's files dir.
            assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash.txt").toPath()))
                    .contains("crashed here"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
