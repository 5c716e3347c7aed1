/*
 * Runs TrackerService under Robolectric against a loopback ServerSocket on the report port,
 * feeding fixes through Host.simulate. It checks the report queue, the UI broadcast counters,
 * message-to-report delivery, the debug log and the GPX track. receive plays the server side: it
 * reads until the service closes its output, checks the checksum and, when asked, writes back the
 * id. The sending happens off the main looper, so awaitQueued polls the database before idling.
 * The server is opened only in tests that need it and closed in tearDown.
 */
package com.wellaria.tracker_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.FileAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    /**
     * Stays null in tests without a listener, so the service's connections are refused there.
     */
    private ServerSocket server;
    private ReportsDbHelper reports;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true);
        // Shared with awaitQueued, which reads the PORT queue count.
        reports = new ReportsDbHelper(Host.app());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
    }

    private ServiceController<TrackerService> start() {
        // Starts the service with flags 0 and start id 1, then idles so its startup work runs.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void openServer() throws Exception {
        // Bound before the service sends, so the first attempt can connect.
        server = new ServerSocket(MainActivity.PORT, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    /** Accepts one report, checks its checksum and answers with its id when asked to; returns its text. */
    private String receive(boolean answer) throws Exception {
        try (Socket socket = server.accept()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads single bytes until end of stream, so this returns only after the service shuts
            // its output.
            for (int b; (b = in.read()) >= 0; ) bytes.write(b);
            String report = bytes.toString("UTF-8");
            assertTrue(report, report.endsWith("!"));
            // The text is everything before the last '*'; what follows it must be the checksum of
            // that text plus '!'.
            String text = report.substring(0, report.lastIndexOf('*'));
            assertEquals(TrackerUtils.reportChecksum(text) + "!", report.substring(report.lastIndexOf('*') + 1));
            // The second comma field is the report id; writing it back acknowledges the report,
            // and without it the report stays queued.
            if (answer) socket.getOutputStream().write(text.split(",")[1].getBytes("UTF-8"));
            return text;
        }
    }

    /** Waits for the sender thread until dest holds count reports, then runs the main looper. */
    private void awaitQueued(int count) throws Exception {
        // Polls at most 100 times at 50 ms (about 5 s); the extra 100 ms and the idle let the
        // sender's follow-up work reach the main looper before the count is asserted.
        for (int i = 0; i < 100 && reports.getQueuedReportCount(MainActivity.PORT) != count; i++) Thread.sleep(50);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(count, reports.getQueuedReportCount(MainActivity.PORT));
    }

    /** The last TRACKER_UI broadcast, or null. */
    private static Intent lastUiBroadcast() {
        // Scans from the end, so the newest matching broadcast wins.
        List<Intent> intents = shadowOf(Host.app()).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--)
            if ("com.wellaria.tracker.TRACKER_UI".equals(intents.get(i).getAction())) return intents.get(i);
        return null;
    }
    @Test
    public void fixIsReportedAcknowledgedRemovedAndCounted() throws Exception {
        openServer();
        ServiceController<TrackerService> service = start();
        assertTrue(Host.prefs().getLong("tracker_service_started_millis", 0) > 0);

        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, -13.405, 8));
        String imei = Host.prefs().getString("tracker_imei", "");
        String report = receive(true);
        // The report reads imei, id, two six-digit fields, latitude and longitude at six decimals
        // with the sign kept, and accuracy.
        assertTrue(report, report.matches(imei + ",\\d+,\\d{6},\\d{6},52.520000,-13.405000,8"));
        awaitQueued(0);

        Intent ui = lastUiBroadcast();
        assertEquals(1, ui.getIntExtra("sent_report_count", 0));
        assertEquals(0, ui.getIntExtra("pending_report_count", -1));
        assertTrue(ui.getLongExtra("last_report_sent_timestamp", 0) > 0);
        // With reports enabled the service keeps running after the queue empties.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        assertTrue(Host.prefs().getLong("tracker_service_stopped_millis", 0) > 0);
        // Destroying the service records its stop time and removes every location listener.
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void unansweredReportsStayQueuedUntilTheServerAnswers() throws Exception {
        start();
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        awaitQueued(1); // no server: refused
        assertEquals(1, lastUiBroadcast().getIntExtra("pending_report_count", 0));

        openServer();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the next try
        receive(false); // read, but no id
        awaitQueued(1);

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        receive(true);
        awaitQueued(0);
        assertEquals(1, lastUiBroadcast().getIntExtra("sent_report_count", 0));
    }

    @Test
    public void unsentMessageBecomesAReportAndTheServiceThenStops() throws Exception {
        // Reports are off, so only the unsent message gives the service work to do.
        Host.prefs().edit().putBoolean("reports_enabled", false).commit();
        MessagesDbHelper messages = new MessagesDbHelper(Host.app());
        long timestamp = 1765000000000L;
        messages.saveMessage(new Message(-1, timestamp, 0, "50% done, ok",
                LocationStatus.AVAILABLE, Host.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5)));
        openServer();

        ServiceController<TrackerService> service = start();
        String report = receive(true);
        // The message text, with its comma and %, is sent unchanged after the location fields.
        assertTrue(report, report.endsWith(",AVAILABLE,48.100000,11.500000,5,50% done, ok"));
        assertTrue(report, report.contains(",061225,054640,"));
        assertEquals(0, messages.getUnsentMessagesCursor().getCount());
        awaitQueued(0);
        // Once the message is delivered and reports are off, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void debugLogAndDebugReportsFollowLogEnabledAndOnlyPortReportsKeepItRunning() throws Exception {
        Host.prefs().edit().putBoolean("log_enabled", true).commit();
        ServiceController<TrackerService> service = start();
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        // With log_enabled the root logger writes to a file under GPShomeTracker/debug.
        assertTrue(((FileAppender<?>) root.getAppender("file")).getFile().contains("/GPShomeTracker/debug/"));

        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        awaitQueued(1); // no server
        // The same fix is also queued as a debug report on DBG_PORT.
        assertEquals(1, reports.getQueuedReportCount(MainActivity.DBG_PORT));
        Host.prefs().edit().putBoolean("log_enabled", false).putBoolean("reports_enabled", false).commit();
        // The refresh_prefs broadcast makes the service reread its preferences, which drops the
        // file appender.
        Host.app().sendBroadcast(new Intent("com.wellaria.tracker.TRACKER_SERVICE").putExtra("message", "refresh_prefs"));
        ShadowLooper.idleMainLooper();
        assertNull(root.getAppender("file"));
        // Still running because one PORT report is pending.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        reports.removeQueuedReport(MainActivity.PORT, reports.getQueuedReport(MainActivity.PORT).id);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // With the PORT queue emptied the service stops at the next tick, even though DBG_PORT
        // still holds a report.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void gpxTrackHoldsEachFixAndIsWellFormed() throws Exception {
        Host.prefs().edit().putBoolean("reports_enabled", false).putBoolean("gpx_enabled", true).commit();
        ServiceController<TrackerService> service = start();
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 8));
        // 31 s moves past the 30 s update period, so the second fix is taken as a new point.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS); // one update period
        Host.simulate(Host.fix(LocationManager.GPS_PROVIDER, 52.521, 13.406, 12));
        // Reports are off, so fixes go only to the track and nothing is queued.
        assertEquals(0, reports.getQueuedReportCount(MainActivity.PORT));

        File[] tracks = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track").listFiles();
        assertEquals(1, tracks.length);
        NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tracks[0])
                .getElementsByTagName("trkpt");
        assertEquals(2, points.getLength());
        // Track latitudes are written with seven decimals.
        assertEquals("52.5210000", points.item(1).getAttributes().getNamedItem("lat").getNodeValue());
        service.destroy();
    }
}
