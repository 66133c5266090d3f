package com.valtaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnModeOneWithStartButtonAndThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.activity_starterButtonMain);
        assertEquals(activity.getString(R.string.start), start.getText().toString());
        assertTrue(start.isEnabled());
        assertEquals(activity.getString(R.string.direct),
                ((TextView) activity.findViewById(R.id.activitymainTextView1)).getText().toString());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void expiryInThePastDisablesTheStartButton() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(StringDecoder.decode(-6547050176733L), System.currentTimeMillis() - 1000).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button start = controller.get().findViewById(R.id.activity_starterButtonMain);
        assertEquals(controller.get().getString(R.string.expired), start.getText().toString());
        assertFalse(start.isEnabled());
        // a resumed screen with an expired config would stop the tunnels of later tests
        controller.pause();
    }
}
