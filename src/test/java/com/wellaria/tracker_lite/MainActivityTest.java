/*
 * Drives MainActivity through the Robolectric host: each test sets preferences, launches the
 * activity with location on or off, acts on views, menus or broadcasts, idles the main looper and
 * checks texts, visibility and the stored preferences. Fixes reach the app through Host.simulate,
 * and the service's UI broadcast is imitated by sending the same intent straight from the
 * activity.
 */
package com.wellaria.tracker_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The runner gives each test a fresh application, so preferences set in one test do not reach
 * another.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible; calling this again in
     * the same test launches a second activity and switches the providers anew.
     */
    private MainActivity launch(boolean locationOn) throws Exception {
        Host.setUp(locationOn);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View viewWithText(View page, String text) {
        ArrayList<View> views = new ArrayList<>();
        page.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match in the page is used; with no match, get(0) throws
        // IndexOutOfBoundsException.
        return views.get(0);
    }

    @Test
    public void startsWithFourTabbedPagesAndRestoresTheLastOne() throws Exception {
        // Written before launch, so the activity finds the index when it starts.
        Host.prefs().edit().putInt("current_page_index", 2).commit();
        MainActivity activity = launch(true);

        assertEquals("Tracker Lite", activity.getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        // The tab strip's only child is the row holding the tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.viewPagerTabStrip)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        assertEquals("History", ((TextView) tabs.getChildAt(3)).getText().toString());
        assertTrue(tabs.getChildAt(2).isSelected());

        // The click moves the pager, the page change highlights the tab, and the activity stores
        // the new index.
        tabs.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(3).isSelected());
        assertEquals(3, Host.prefs().getInt("current_page_index", 0));
        assertNotNull(activity.findViewById(R.id.historyMapView));
    }

    @Test
    public void debugModeAlertCanDisableTheLog() throws Exception {
        // With the log on at launch, the activity shows the debug-mode alert.
        Host.prefs().edit().putBoolean("log_enabled", true).commit();
        launch(true);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Debug mode", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Host.prefs().getBoolean("log_enabled", true));
    }

    @Test
    public void infoPageShowsTheFixOrThatLocationIsOff() throws Exception {
        MainActivity activity = launch(true);
        // With 8 m accuracy the details must read as good accuracy; the broadcast below uses 250 m
        // for the low case.
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        ShadowLooper.idleMainLooper();

        assertEquals("Tracker is on", text(activity, R.id.trackerStatusTextView));
        assertEquals("Location is available", text(activity, R.id.locationStatusTextView));
        String details = text(activity, R.id.locationDetailsTextView);
        assertTrue(details, details.startsWith("Good accuracy (8 m)\nLatitude: N52.52000°\nLongitude: E13.40500°"));
        assertEquals(Host.prefs().getString("tracker_imei", ""), text(activity, R.id.imeiTextView));
        assertEquals("Version 1.0", text(activity, R.id.versionTextView));

        // the service's UI broadcast
        activity.sendBroadcast(new Intent("com.wellaria.tracker.TRACKER_UI")
                .putExtra("location", Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 250))
                .putExtra("sent_report_count", 3).putExtra("pending_report_count", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(text(activity, R.id.locationDetailsTextView).startsWith("Low accuracy (250 m)"));
        assertTrue(text(activity, R.id.trackerDetailsTextView).endsWith("Reports sent: 3, pending: 1"));

        // Location turned off in the same test; the new activity must say so and offer the details
        // button.
        MainActivity off = launch(false);
        assertEquals("Location is off", text(off, R.id.locationStatusTextView));
        assertEquals(View.VISIBLE, off.findViewById(R.id.locationDetailsButton).getVisibility());
    }

    @Test
    public void optionsMenuOpensAboutReadmeAndSettings() throws Exception {
        MainActivity activity = launch(true);
        String imei = Host.prefs().getString("tracker_imei", "");

        shadowOf(activity).clickMenuItem(R.id.action_about);
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Without "<b>" in the text, the about message was rendered from HTML rather than shown
        // raw.
        assertTrue(about, about.contains("Tracker Lite 1.0") && about.contains(imei) && !about.contains("<b>"));

        shadowOf(activity).clickMenuItem(R.id.action_readme);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(imei));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(TrackerPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapFollowsTheFixAndZoomAndGpxButtonsWork() throws Exception {
        MainActivity activity = launch(true);
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        MapView mapView = activity.findViewById(R.id.mapView);
        assertEquals(52.52, mapView.getMapCenter().getLatitude(), 1e-3);
        // Moved away first, so the header tap is what brings the map back to the fix.
        mapView.getController().setCenter(new GeoPoint(0.0, 0.0));
        activity.findViewById(R.id.headerLocation).performClick();
        assertEquals(13.405, mapView.getMapCenter().getLongitude(), 1e-3);

        for (int[] ids : new int[][] { { R.id.mapPage, R.id.mapView }, { R.id.historyPage, R.id.historyMapView } }) {
            View page = activity.findViewById(ids[0]);
            MapView map = activity.findViewById(ids[1]);
            int zoom = map.getZoomLevel();
            viewWithText(page, "+").performClick();
            // A second of looper time lets the zoom finish before the level is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(zoom + 1, map.getZoomLevel());
            // The zoom-out button shows the minus sign U+2212, not a hyphen.
            viewWithText(page, "\u2212").performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(zoom, map.getZoomLevel());
        }

        View start = activity.findViewById(R.id.startGpx);
        View pause = activity.findViewById(R.id.pauseGpx);
        start.performClick();
        assertTrue(Host.prefs().getBoolean("gpx_enabled", false));
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.INVISIBLE, start.getVisibility());
        pause.performClick();
        assertFalse(Host.prefs().getBoolean("gpx_enabled", true));
        assertEquals(View.VISIBLE, start.getVisibility());

        // gpx_enabled is true again, so a new launch must show the pause button.
        start.performClick(); // a restart while recording shows the pause button
        assertEquals(View.VISIBLE, launch(true).findViewById(R.id.pauseGpx).getVisibility());
    }
}
