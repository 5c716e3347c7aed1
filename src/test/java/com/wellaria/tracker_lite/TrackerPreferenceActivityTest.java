/*
 * Opens TrackerPreferenceActivity and checks the default preference values, that turning
 * reports_enabled off stops TrackerService and turning it back on starts it, and that the home
 * button finishes the activity.
 */
package com.wellaria.tracker_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackerPreferenceActivityTest {
    @SuppressWarnings("deprecation")
    @Test
    public void reportsSwitchStopsAndStartsTheServiceAndUpReturns() throws Exception {
        // Host is set up before the activity is built, so the screen reads its defaults from a
        // prepared state.
        Host.setUp(true);
        TrackerPreferenceActivity activity = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
        CheckBoxPreference reports = (CheckBoxPreference) activity.findPreference("reports_enabled");
        assertTrue(reports.isChecked());
        assertEquals("30", ((EditTextPreference) activity.findPreference("active_update_period")).getText());
        assertEquals("localhost", ((EditTextPreference) activity.findPreference("report_server_host")).getText());

        reports.setChecked(false);
        // Idling lets the preference change handler run before the stopped-service check.
        ShadowLooper.idleMainLooper();
        assertEquals(TrackerService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

        reports.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(TrackerService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // The home menu item finishes the activity instead of going up to another screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
