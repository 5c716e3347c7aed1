/*
 * Checks the app's core helpers through direct calls without an activity: the per-port report
 * queue and its wire form in ReportsDbHelper, TrackerUtils.locationStatus, TrackFileWriter's file
 * content, MessagesDbHelper's day bounds, and TrackerUtils.getImei. Each test builds its own
 * helpers on Host.app().
 */
package com.wellaria.tracker_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the app rests on: report queue and wire form, location status, track file, days, IMEI. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void queuedReportsTakeTheirIdAndChecksumPerDestination() {
        ReportsDbHelper reports = new ReportsDbHelper(Host.app());
        // queueReport takes a format template: %s becomes the report id and %% becomes a literal
        // %, as the "100%" in the later check shows.
        long first = reports.queueReport(MainActivity.PORT, "IMEI,%s,100%%".getBytes(TrackerUtils.UTF_8));
        long second = reports.queueReport(MainActivity.PORT, "IMEI,%s,b".getBytes(TrackerUtils.UTF_8));
        reports.queueReport(MainActivity.DBG_PORT, "IMEI,%s,dbg".getBytes(TrackerUtils.UTF_8));

        // The report for PORT is the one queued last, so with two queued the id equals second, and
        // its data is "IMEI,<id>,b*<checksum>!".
        QueuedReport report = reports.getQueuedReport(MainActivity.PORT);
        assertEquals(second, report.id);
        assertEquals("IMEI," + second + ",b*" + TrackerUtils.reportChecksum("IMEI," + second + ",b") + "!",
                new String(report.data, TrackerUtils.UTF_8));
        // formattedId is the id's decimal text, the same bytes a server answers with.
        assertEquals(Long.toString(second), new String(report.formattedId, TrackerUtils.UTF_8));

        // Removal needs both port and id: the wrong port returns false and leaves the report
        // queued.
        assertFalse(reports.removeQueuedReport(MainActivity.DBG_PORT, second));
        assertTrue(reports.removeQueuedReport(MainActivity.PORT, second));
        assertTrue(new String(reports.getQueuedReport(MainActivity.PORT).data, TrackerUtils.UTF_8)
                .startsWith("IMEI," + first + ",100%*"));
        // Removing PORT reports leaves the DBG_PORT queue untouched.
        assertEquals(1, reports.getQueuedReportCount(MainActivity.DBG_PORT));
        assertTrue(reports.removeQueuedReport(MainActivity.PORT, first));
        assertNull(reports.getQueuedReport(MainActivity.PORT));

        // Worked values: "123,7,x" gives "04" and empty text gives "00".
        assertEquals("04", TrackerUtils.reportChecksum("123,7,x"));
        assertEquals("00", TrackerUtils.reportChecksum(""));
    }

    @Test
    public void locationStatusFollowsProvidersAndAccuracy() throws Exception {
        LocationManager locationManager = Host.locationManager();
        // With location off the status is OFF even for a good fix, so the provider check comes
        // before the fix.
        Host.setUp(false);
        assertEquals(LocationStatus.OFF, TrackerUtils.locationStatus(Host.fix("gps", 1, 1, 5), locationManager));
        Host.setUp(true);
        assertEquals(LocationStatus.UNAVAILABLE, TrackerUtils.locationStatus(null, locationManager));
        // Coordinates 0,0 count as no fix, the same as null.
        assertEquals(LocationStatus.UNAVAILABLE, TrackerUtils.locationStatus(Host.fix("gps", 0, 0, 5), locationManager));
        // 99 m is AVAILABLE and 100 m is LOW_ACCURACY, so a fix is precise only when its accuracy
        // is below 100.
        assertEquals(LocationStatus.AVAILABLE, TrackerUtils.locationStatus(Host.fix("gps", 1, 1, 99), locationManager));
        assertEquals(LocationStatus.LOW_ACCURACY, TrackerUtils.locationStatus(Host.fix("gps", 1, 1, 100), locationManager));
        assertEquals(R.drawable.gps_nofix_48dp, LocationStatus.getImageResource(LocationStatus.LOW_ACCURACY));
    }

    @Test
    public void trackFileIsHeaderChunksFooterAfterEveryWrite() throws Exception {
        File file = File.createTempFile("track", ".gpx");
        // The constructor writes header and footer at once, so even an empty track is a complete
        // file.
        try (TrackFileWriter writer = new TrackFileWriter(file, "<a>", "</a>")) {
            assertEquals("<a></a>", new String(Files.readAllBytes(file.toPath()), TrackerUtils.UTF_8));
            writer.writeChunk("1");
            writer.writeChunk("22");
            // Each chunk goes in before the footer, so the file is whole after every write.
            assertEquals("<a>122</a>", new String(Files.readAllBytes(file.toPath()), TrackerUtils.UTF_8));
        }
        new TrackFileWriter(file, "<a>", "</a>").close(); // a new track over a longer file
        // Opening over the longer file truncates it rather than overwriting only its start.
        assertEquals("<a></a>", new String(Files.readAllBytes(file.toPath()), TrackerUtils.UTF_8));
    }

    @Test
    public void messagesOfADayAreThoseFromItsMidnightToTheNext() {
        MessagesDbHelper messages = new MessagesDbHelper(Host.app());
        Calendar day = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so midnight is exact and the message 1 ms earlier
        // falls on the previous day.
        day.set(2026, Calendar.MARCH, 10, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis();
        messages.saveMessage(new Message(-1, midnight - 1, 0, "before", LocationStatus.OFF, null));
        long id = messages.saveMessage(new Message(-1, midnight + 1000, 0, "in", LocationStatus.OFF, null));
        // Any hour of the day selects the same midnight-to-midnight range; 15:00 is used here.
        day.set(Calendar.HOUR_OF_DAY, 15);

        Cursor cursor = messages.getMessagesCursor(day.getTime());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Message message = MessagesDbHelper.parseMessage(cursor);
        assertEquals("in", message.text);
        assertEquals("", message.location.getProvider());
        // A message read by id equals the one parsed from the day cursor.
        assertEquals(message, messages.getMessage(id));
        // The text "007" keeps its leading zeros through save and load.
        assertEquals("007", messages.getMessage(messages.saveMessage(new Message(-1, midnight, 0, "007", LocationStatus.OFF, null))).text);
    }

    @Test
    public void imeiIsMadeOnceAndKept() {
        // With null as the second argument getImei makes a 15-digit value and stores it in the
        // prefs.
        String imei = TrackerUtils.getImei(Host.prefs(), null);
        assertEquals(15, imei.length());
        assertFalse(TrackerUtils.isHardwareImei(imei));
        int sum = 0;
        // Luhn check: from the rightmost digit every second digit is doubled, minus 9 when over 9;
        // the sum must be a multiple of 10.
        for (int i = 0; i < 15; i++) {
            int digit = imei.charAt(14 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        assertEquals(0, sum % 10);
        // The second call returns the stored value instead of making a new one.
        assertEquals(imei, TrackerUtils.getImei(Host.prefs(), null));
    }
}
