/*
 * Drives MainActivity under Robolectric through sending messages, the location warnings, the
 * message list and the history map, then checks what MessagesDbHelper holds and what the views
 * show. Each test calls launch first, so Host is set up before the activity is built. send fills
 * the message field, calls sendMessage and drains the main looper so dialogs and saves are
 * visible. warningAfterWait cancels the precise-fix ProgressDialog and polls until another dialog
 * replaces it. lastMessage takes the last row of the all-messages cursor, which the tests treat as
 * the newest message.
 */
package com.wellaria.tracker_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Set by launch and null until a test calls it.
     */
    private MainActivity activity;
    /**
     * Created with the test instance, so a test can save rows before any activity exists, as the
     * date picker test does.
     */
    private final MessagesDbHelper messages = new MessagesDbHelper(Host.app());

    /**
     * Host.setUp runs before the activity is built, so the activity starts with the given location
     * switch state.
     */
    private void launch(boolean locationOn) throws Exception {
        Host.setUp(locationOn);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void send(String text) {
        EditText field = activity.findViewById(R.id.messageEditText);
        field.setText(text);
        activity.sendMessage(null);
        // Runs the work that sendMessage posted, so the following assertions see dialogs, saved
        // rows and the cleared field.
        ShadowLooper.idleMainLooper();
    }

    private String field() {
        return ((EditText) activity.findViewById(R.id.messageEditText)).getText().toString();
    }

    /** Cancels the wait for a precise fix and returns the warning that follows it. */
    private AlertDialog warningAfterWait() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        // Polls at most 50 times with 100 ms sleeps (about 5 s), idling the looper each time,
        // because idling alone may not bring up the next dialog.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the button handler's effects are visible to the caller.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * parseMessage reads the row at the cursor's current position, so the cursor is moved to the
     * last row first.
     */
    private Message lastMessage() {
        Cursor cursor = messages.getAllMessagesCursor();
        cursor.moveToLast();
        return MessagesDbHelper.parseMessage(cursor);
    }

    @Test
    public void messageWithAPreciseFixIsSavedListedAndDelivered() throws Exception {
        launch(true);
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        // Empty text is ignored: no dialog appears and no row is saved.
        send("");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, messages.getAllMessagesCursor().getCount());

        // With the 8 m fix the message goes through at once, the field is cleared and the status
        // is AVAILABLE.
        send("hello");
        assertEquals("", field());
        Message message = lastMessage();
        assertEquals("hello", message.text);
        assertEquals(LocationStatus.AVAILABLE, message.locationStatus);
        assertEquals(52.52, message.location.getLatitude(), 1e-9);

        ListView list = activity.findViewById(R.id.messagesListView);
        // Makes the ListView create its item views; without this getChildCount would not reflect
        // the adapter.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.messagesListItemText)).getText().toString());
        assertEquals(message.formatDateTime(),
                ((TextView) list.getChildAt(0).findViewById(R.id.messagesListItemDateTime)).getText().toString());
        // An AVAILABLE message shows the fixed-GPS icon.
        assertEquals(R.drawable.gps_fixed_48dp,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.messagesListItemLocation)).getDrawable()).getCreatedFromResId());

        // The listener is bound on loopback at the report port before the service starts, so its
        // connection succeeds; the 10 s timeout stops accept from hanging the test.
        try (ServerSocket server = new ServerSocket(MainActivity.PORT, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // Builds the service from the intent the activity started, not from a fresh intent.
            Robolectric.buildService(TrackerService.class, shadowOf(Host.app()).getNextStartedService()).create();
            ShadowLooper.idleMainLooper();
            try (Socket socket = server.accept()) {
                String report = new String(socket.getInputStream().readAllBytes(), TrackerUtils.UTF_8);
                // The report ends with status, latitude and longitude at six decimals, accuracy,
                // the text, then '*', two hex checksum digits and '!'.
                assertTrue(report, report.matches(".*,AVAILABLE,52.520000,13.405000,8,hello\\*[0-9A-F]{2}!"));
            }
        }
        // After delivery no message is left unsent.
        assertEquals(0, messages.getUnsentMessagesCursor().getCount());
    }

    @Test
    public void withoutAPreciseFixTheWarningOffersRepeatAndSendAsIs() throws Exception {
        launch(true);
        // No fix was simulated, so the wait ends in the "not determined" warning.
        send("no fix");
        AlertDialog unavailable = warningAfterWait();
        assertEquals("Location is not determined yet", shadowOf(unavailable).getTitle().toString());
        // Cancelling the warning keeps the text in the field and saves nothing.
        unavailable.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("no fix", field());
        assertEquals(0, messages.getAllMessagesCursor().getCount());

        // 250 m is not below the 100 m bound that RulesTest checks, so the send ends in the
        // low-accuracy warning.
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 250));
        send("rough");
        AlertDialog lowAccuracy = warningAfterWait();
        assertEquals("The position is only accurate to 250 m.", shadowOf(lowAccuracy).getMessage().toString());
        click(lowAccuracy, DialogInterface.BUTTON_POSITIVE); // repeat: waits again
        click(warningAfterWait(), DialogInterface.BUTTON_NEGATIVE); // send as is
        assertEquals("", field());
        assertEquals(1, messages.getAllMessagesCursor().getCount());
        Message message = lastMessage();
        assertEquals("rough", message.text);
        assertEquals(LocationStatus.LOW_ACCURACY, message.locationStatus);
        // The saved location keeps the accuracy of the fix it was sent with.
        assertEquals(250, message.location.getAccuracy(), 0);
    }

    @Test
    public void withLocationOffTheDialogOffersSettingsAndSendAsIs() throws Exception {
        launch(false);
        send("off");
        // With location off, the warning appears at once with no progress wait first.
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location is off", shadowOf(off).getTitle().toString());
        // The positive button opens the system location settings and saves nothing.
        click(off, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, messages.getAllMessagesCursor().getCount());

        send("off");
        // Sending as is saves the message with status OFF.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LocationStatus.OFF, lastMessage().locationStatus);
    }

    @Test
    public void tappingAMessageOpensTheHistoryOnItsDayWithItsInfoWindow() throws Exception {
        launch(true);
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        send("here");
        ListView list = activity.findViewById(R.id.messagesListView);
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();

        // Page index 3 of the ViewPager is the history page.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(TrackerUtils.formatDate(lastMessage().timestamp),
                ((TextView) activity.findViewById(R.id.historyPeriodTextView)).getText().toString());
        MapView history = activity.findViewById(R.id.historyMapView);
        // Exactly one info window is open on the history map, the one for the tapped message.
        assertEquals(1, InfoWindow.getOpenedInfoWindowsOn(history).size());
    }

    @Test
    public void datePickerShowsTheMarkersOfThatDaysLocatedMessagesOnly() throws Exception {
        Calendar day = Calendar.getInstance();
        // Noon leaves room for the later timestamps (plus 1 s and plus 2 s) to stay on the same
        // local day.
        day.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        messages.saveMessage(new Message(-1, day.getTimeInMillis(), 0, "a", LocationStatus.AVAILABLE,
                Host.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5)));
        messages.saveMessage(new Message(-1, day.getTimeInMillis() + 1000, 0, "b", LocationStatus.AVAILABLE,
                Host.fix(LocationManager.GPS_PROVIDER, 48.2, 11.7, 5)));
        // Message "c" has no location, so it must produce no marker.
        messages.saveMessage(new Message(-1, day.getTimeInMillis() + 2000, 0, "c", LocationStatus.UNAVAILABLE, null));
        launch(true);
        MapView history = activity.findViewById(R.id.historyMapView);

        // Two markers for "a" and "b"; the center is expected near their midpoint latitude 48.15,
        // within 0.05, at zoom 8 or more.
        pick(2026, Calendar.MARCH, 10);
        assertEquals(2, markers(history));
        assertEquals(48.15, history.getMapCenter().getLatitude(), 0.05);
        assertTrue(history.getZoomLevel() >= 8);

        // The next day has no messages, so the markers are cleared.
        pick(2026, Calendar.MARCH, 11);
        assertEquals(0, markers(history));
    }

    /**
     * historyDatePicker opens the dialog; updateDate then the positive click applies the chosen
     * day.
     */
    private void pick(int year, int month, int dayOfMonth) {
        activity.historyDatePicker(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, dayOfMonth);
        click(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Counts only Marker overlays and ignores any other overlay on the map.
     */
    private static int markers(MapView map) {
        int count = 0;
        for (Overlay overlay : map.getOverlays()) if (overlay instanceof Marker) count++;
        return count;
    }
}
