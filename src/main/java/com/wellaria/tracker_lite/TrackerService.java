/*
 * Runs in the background while reports or GPX recording are wanted. onCreate reads the
 * preferences, starts a sender thread, registers the broadcast receiver and starts a repeating
 * tick on the main thread. Each fix goes through FixListener to onFix, which queues a report, may
 * write a GPX point, broadcasts to the UI and posts a delivery. Each tick turns unsent messages
 * into reports, delivers them and checks whether to stop. Sending runs only on the sender thread
 * and posts its results back to the main thread, and the two counters it writes are volatile
 * because the main thread reads them.
 */
package com.wellaria.tracker_lite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service: takes fixes while reports or GPX are on, queues them as reports with
 * unsent messages, delivers the reports to the tracking server off the main thread, records the
 * GPX track and tells the UI. It stops itself when nothing is left to do.
 */
public class TrackerService extends Service {
    private static final Logger log = LoggerFactory.getLogger(TrackerService.class);

    /**
     * Used both for connecting and for each blocking read of the answer.
     */
    private static final int SOCKET_TIMEOUT_MS = 10000;
    private static final String GPX_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<gpx version=\"1.1\" creator=\"Tracker Lite\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n" +
            "<trk><trkseg>\n";
    private static final String GPX_FOOTER = "</trkseg></trk>\n</gpx>\n";

    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;
    private ReportsDbHelper mReportsDbHelper;
    private MessagesDbHelper mMessagesDbHelper;
    private String mImei;
    private Handler mHandler;
    private HandlerThread mSenderThread;
    private Handler mSenderHandler;

    private boolean mReportsEnabled;
    private boolean mGpxEnabled;
    private boolean mLogEnabled;
    private int mUpdatePeriodSeconds;
    /**
     * Whether the continuous request is active; refreshPrefs compares against it so that requests
     * are neither repeated nor left behind.
     */
    private boolean mRequestingUpdates = false;

    private Location mLastLocation;
    /**
     * Kept apart from mLastLocation so that onFix can tell whether a recent GPS fix exists.
     */
    private Location mLastGpsLocation;
    private TrackFileWriter mTrackFileWriter;

    /**
     * Written on the sender thread and read on the main thread in sendUiUpdate.
     */
    private volatile int mSentReportCount = 0;
    private volatile long mLastReportSentMillis = 0;

    private class FixListener implements LocationListener {
        @Override public void onLocationChanged(Location location) { onFix(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    }

    // separate listeners, so that a single update does not replace the continuous request
    private final LocationListener mLocationListener = new FixListener();
    private final LocationListener mSingleUpdateListener = new FixListener();

    /**
     * Takes commands from the app: reload the preferences, resend the UI state, or ask once for a
     * fresh fix.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            log.debug("onReceive(): " + message);
            if ("refresh_prefs".equals(message)) refreshPrefs();
            else if ("update_ui".equals(message)) sendUiUpdate();
            else if ("request_precise_location".equals(message)) requestUpdates(false);
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            queueUnsentMessages();
            deliver();
            stopWhenIdle();
            // Rescheduled with the period current at the end of the run, so a changed period
            // applies from the next tick; onDestroy removes the pending post.
            mHandler.postDelayed(this, mUpdatePeriodSeconds * 1000L);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("onCreate()");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mReportsDbHelper = new ReportsDbHelper(this);
        mMessagesDbHelper = new MessagesDbHelper(this);
        mImei = TrackerUtils.getImei(mPrefs, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Everything but the socket work runs on the main thread through this handler.
        mHandler = new Handler(Looper.getMainLooper());
        mSenderThread = new HandlerThread("TrackerService-sender");
        mSenderThread.start();
        // One sender thread runs deliveries one after another, so two posted deliveries never send
        // at the same time.
        mSenderHandler = new Handler(mSenderThread.getLooper());

        mPrefs.edit().putLong("tracker_service_started_millis", System.currentTimeMillis()).apply();
        registerReceiver(mReceiver, new IntentFilter("com.wellaria.tracker.TRACKER_SERVICE"));
        // Runs before the first tick, so mUpdatePeriodSeconds is already set when mTick schedules
        // itself.
        refreshPrefs();
        mHandler.post(mTick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy()");
        mPrefs.edit().putLong("tracker_service_stopped_millis", System.currentTimeMillis()).apply();
        // Drops pending ticks and the UI and stop posts sent back by the sender thread.
        mHandler.removeCallbacksAndMessages(null);
        mLocationManager.removeUpdates(mLocationListener);
        mLocationManager.removeUpdates(mSingleUpdateListener);
        unregisterReceiver(mReceiver);
        closeTrackFile();
        // quitSafely lets deliveries already due run to the end before the thread stops.
        mSenderThread.quitSafely();
        super.onDestroy();
    }

    private void refreshPrefs() {
        mReportsEnabled = mPrefs.getBoolean("reports_enabled", true);
        mGpxEnabled = mPrefs.getBoolean("gpx_enabled", false);
        mLogEnabled = mPrefs.getBoolean("log_enabled", false);
        // A preference that is not a whole number makes parseInt throw NumberFormatException.
        int updatePeriodSeconds = Integer.parseInt(mPrefs.getString("active_update_period", "30"));
        // On the first call the field is still 0, so any real period counts as changed and updates
        // are requested.
        boolean periodChanged = updatePeriodSeconds != mUpdatePeriodSeconds;
        mUpdatePeriodSeconds = updatePeriodSeconds;
        TrackerUtils.configureLogback(this, mImei, mLogEnabled);

        if (!mGpxEnabled) closeTrackFile();

        boolean wanted = mReportsEnabled || mGpxEnabled;
        // Requesting again with the same listener replaces the earlier request, which is how a new
        // period takes effect.
        if (wanted && (!mRequestingUpdates || periodChanged)) requestUpdates(true);
        else if (!wanted && mRequestingUpdates) mLocationManager.removeUpdates(mLocationListener);
        mRequestingUpdates = wanted;
        // Can stop the service right from onCreate when nothing is wanted.
        stopWhenIdle();
    }

    /**
     * Asks GPS and network for a fix every update period, or for one fresh fix each.
     */
    private void requestUpdates(boolean continuous) {
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // Providers the device lacks are skipped, since requesting one would throw
            // IllegalArgumentException.
            if (!mLocationManager.getAllProviders().contains(provider)) continue;
            if (continuous)
                mLocationManager.requestLocationUpdates(provider, mUpdatePeriodSeconds * 1000L, 0, mLocationListener);
            else
                mLocationManager.requestSingleUpdate(provider, mSingleUpdateListener, null);
        }
    }

    private void onFix(Location location) {
        log.debug("onFix(): " + location);
        // a network fix gives way to a GPS fix of the last two periods
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && mLastGpsLocation != null &&
                TrackerUtils.locationAgeMillis(mLastGpsLocation) < 2000L * mUpdatePeriodSeconds) return;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) mLastGpsLocation = location;
        mLastLocation = location;

        // The position part of a fix at 52.52, 13.405 with 8 m accuracy reads
        // "52.520000,13.405000,8".
        if (mReportsEnabled) queueReport(formatTime(location.getTime()) + "," + formatPosition(location));
        if (mGpxEnabled) writeTrackPoint(location);
        sendUiUpdate();
        // Sends right away instead of waiting for the next tick.
        deliver();
    }

    /**
     * The UTC time of a report as day, month, year and hours, minutes, seconds.
     */
    private static String formatTime(long timeMillis) {
        DateFormat dateFormat = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(timeMillis));
    }

    private static String formatPosition(Location location) {
        // The accuracy is rounded to whole metres: 7.6 becomes "8".
        return String.format(Locale.US, "%.6f,%.6f,%.0f", location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    /**
     * Queues the fields after the IMEI and the report id; ReportsDbHelper puts the id in for %s.
     */
    private void queueReport(String fields) {
        // The %s slot stays in the stored data until ReportsDbHelper puts the report id there.
        byte[] data = (mImei + ",%s," + fields).getBytes(TrackerUtils.UTF_8);
        mReportsDbHelper.queueReport(MainActivity.PORT, data);
        // The DBG_PORT copy is sent but never counted in the UI figures.
        if (mLogEnabled) mReportsDbHelper.queueReport(MainActivity.DBG_PORT, data);
    }

    /**
     * Each unsent message becomes a report with its own time, location status, location and text.
     */
    private void queueUnsentMessages() {
        Cursor cursor = mMessagesDbHelper.getUnsentMessagesCursor();
        while (cursor.moveToNext()) {
            Message message = MessagesDbHelper.parseMessage(cursor);
            queueReport(formatTime(message.timestamp) + "," + message.locationStatus + "," +
                    formatPosition(message.location) + "," + message.text.replace("%", "%%"));
            // Marked right after queueing, so a message goes into the report queue only once.
            mMessagesDbHelper.markMessageAsSent(message);
        }
        cursor.close();
    }

    private void deliver() {
        // Read on the main thread and captured, so the sender thread does not touch the
        // preferences.
        final String host = mPrefs.getString("report_server_host", "localhost");
        mSenderHandler.post(() -> {
            deliverQueued(host, MainActivity.PORT);
            deliverQueued(host, MainActivity.DBG_PORT);
        });
    }

    /**
     * Runs on the sender thread: sends dest's reports until none is left or one is not
     * acknowledged; that one stays queued for a later try.
     */
    private void deliverQueued(String host, int dest) {
        QueuedReport report;
        // Stops at the first report that is not acknowledged, so the later reports wait behind it
        // until the next delivery.
        while ((report = mReportsDbHelper.getQueuedReport(dest)) != null && send(host, report)) {
            mReportsDbHelper.removeQueuedReport(dest, report.id);
            // Only PORT reports count as sent in the UI.
            if (dest == MainActivity.PORT) {
                mSentReportCount++;
                mLastReportSentMillis = System.currentTimeMillis();
            }
            // UI broadcasts and the stop check run back on the main thread, where the other state
            // lives.
            mHandler.post(() -> {
                sendUiUpdate();
                stopWhenIdle();
            });
        }
    }

    /**
     * Sends the report's wire form and closes the output; the server answers with the report's id
     * once it has checked the checksum.
     */
    private boolean send(String host, QueuedReport report) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, report.dest), SOCKET_TIMEOUT_MS);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.getOutputStream().write(report.data);
            // Ending the output tells the server the report is complete; the read loop below then
            // runs until the server closes its side.
            socket.shutdownOutput();

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[256];
            // read returns -1 at end of stream; a read timeout throws SocketTimeoutException, an
            // IOException, so the send counts as failed.
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);

            // Spaces or a trailing newline around the id in the answer do not matter, because of
            // trim.
            boolean acknowledged = new String(answer.toByteArray(), TrackerUtils.UTF_8).trim()
                    .equals(new String(report.formattedId, TrackerUtils.UTF_8));
            log.debug("send(" + report.dest + ", " + report.id + "): acknowledged " + acknowledged);
            return acknowledged;
        } catch (IOException e) {
            log.warn("send(" + report.dest + ", " + report.id + "): " + e);
            return false;
        }
    }

    private void writeTrackPoint(Location location) {
        try {
            // The file is opened at the first point after recording starts; closeTrackFile clears
            // the field, so the next recording opens a new file.
            if (mTrackFileWriter == null) {
                File dir = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track");
                dir.mkdirs();
                // Named by local time to the second.
                String name = "track_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".gpx";
                mTrackFileWriter = new TrackFileWriter(new File(dir, name), GPX_HEADER, GPX_FOOTER);
            }
            DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A point has latitude and longitude to 7 decimals, an ele element only when the fix
            // has altitude, and its UTC time.
            mTrackFileWriter.writeChunk(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">%s<time>%s</time></trkpt>\n",
                    location.getLatitude(), location.getLongitude(),
                    location.hasAltitude() ? String.format(Locale.US, "<ele>%.1f</ele>", location.getAltitude()) : "",
                    timeFormat.format(new Date(location.getTime()))));
        } catch (IOException e) {
            log.error("writeTrackPoint()", e);
        }
    }

    private void closeTrackFile() {
        if (mTrackFileWriter != null) {
            try {
                mTrackFileWriter.close();
            } catch (IOException e) {
                log.error("closeTrackFile()", e);
            }
            // Cleared even when close failed, so the next point starts a fresh file.
            mTrackFileWriter = null;
            TrackerUtils.rescanTouchedFiles(this);
        }
    }

    private void sendUiUpdate() {
        Intent intent = new Intent("com.wellaria.tracker.TRACKER_UI");
        // Naming the package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("location", mLastLocation);
        intent.putExtra("sent_report_count", mSentReportCount);
        // Counts only PORT reports, the same queue stopWhenIdle checks.
        intent.putExtra("pending_report_count", mReportsDbHelper.getQueuedReportCount(MainActivity.PORT));
        intent.putExtra("last_report_sent_timestamp", mLastReportSentMillis);
        sendBroadcast(intent);
    }

    /**
     * Stops when neither reports nor GPX are on and no unsent message or PORT report is left.
     */
    private void stopWhenIdle() {
        // A fresh cursor is taken only for the count and closed right away.
        Cursor unsentMessages = mMessagesDbHelper.getUnsentMessagesCursor();
        boolean hasUnsentMessages = unsentMessages.getCount() > 0;
        unsentMessages.close();
        if (!mReportsEnabled && !mGpxEnabled && !hasUnsentMessages &&
                mReportsDbHelper.getQueuedReportCount(MainActivity.PORT) == 0) {
            log.debug("stopWhenIdle(): nothing left to do");
            // Reached from the tick, refreshPrefs and the sender's posts, always on the main
            // thread; onDestroy then releases everything.
            stopSelf();
        }
    }
}
