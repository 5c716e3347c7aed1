/*
 * Static helpers for a location tracker. They turn a file log on or off and get output files
 * picked up by the media scanner. They also keep a stable device identifier, judge how fresh and
 * precise a fix is, and format times, coordinates and report checksums. Paths written to disk are
 * recorded by touchFile into a shared, lock-guarded map; rescanTouchedFiles later hands that map
 * to the media scanner and prunes old entries. The identifier from getImei is meant to be passed
 * to configureLogback, which puts it in the log file name.
 */
package com.wellaria.tracker_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerUtils {
    private static final Logger log = LoggerFactory.getLogger(TrackerUtils.class);

    public static final Charset US_ASCII = Charset.forName("US-ASCII");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Maps absolute path to the wall-clock millis of its last touch; every access synchronizes on
     * this map.
     */
    private static final HashMap<String, Long> mTouchedFilesTimestamps = new HashMap<>();
    private static Random random = new Random();
    private static final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * The presence of a root appender named "file" is the on/off state. So repeated calls with the
     * same flag do nothing, and an appender is never attached twice. Any exception is logged and
     * swallowed, leaving logging as it was.
     */
    public static void configureLogback(Context context, String imei, boolean enableExternalLogs) {
        try {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
            Appender<ILoggingEvent> fileAppender = root.getAppender("file");

            if (!enableExternalLogs && fileAppender != null) {
                log.debug("configureLogback(): stopping file appender");
                fileAppender.stop();
                root.detachAppender(fileAppender);
                // Rescanning after the file is closed lets the last written log become visible
                // through the media scanner.
                rescanTouchedFiles(context);
            }

            if (enableExternalLogs && fileAppender == null) {
                log.debug("configureLogback(): starting file appender");
                File outputDir = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/debug");
                outputDir.mkdirs();

                // The start time is rounded down to a six-hour block, so all enables within one
                // block reuse the same file name. Calendar.HOUR is the 12-hour field, and 12 is a
                // multiple of 6, so the modulo still works. Example: 14:37 gives HOUR 2, modulo 2,
                // 12:00 after subtracting, so the name ends "-120000.log".
                DateFormat datetimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                int modulo = calendar.get(Calendar.HOUR) % 6;
                if (modulo > 0) calendar.add(Calendar.HOUR, -modulo);

                String name = "GPShomeTracker_" + imei + "_" + datetimeFormat.format(calendar.getTime()) + ".log";
                File outputFile = new File(outputDir, name);
                log.debug("configureLogback(): output path: " + outputFile.getAbsolutePath());

                final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
                encoder.setContext(lc);
                encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
                encoder.start();

                final FileAppender<ILoggingEvent> newFileAppender = new FileAppender<>();
                newFileAppender.setContext(lc);
                newFileAppender.setName("file");
                newFileAppender.setFile(outputFile.getAbsolutePath());
                newFileAppender.setEncoder(encoder);
                newFileAppender.start();

                root.addAppender(newFileAppender);
                touchFile(outputFile.getAbsolutePath());
                rescanTouchedFiles(context);
            }
        } catch (Exception e) {
            log.error("configureLogback()", e);
        }
    }

    /**
     * Appends only the direct children of dir, not recursively, to the caller's list. listFiles
     * returns null when dir is missing or not a directory, and then nothing is added.
     */
    public static void listFilePaths(File dir, ArrayList<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file != null) paths.add(file.getAbsolutePath());
        }
    }

    public static void touchFile(String path) {
        synchronized (mTouchedFilesTimestamps) {
            mTouchedFilesTimestamps.put(path, System.currentTimeMillis());
        }
    }

    /**
     * Passes every touched path to the asynchronous media scanner, then drops entries touched more
     * than 24 hours (86,400,000 ms) ago. A file is therefore rescanned on each call for a day
     * after its last touch. The lock is held for the whole pass, so touchFile waits meanwhile.
     */
    public static void rescanTouchedFiles(Context context) {
        synchronized (mTouchedFilesTimestamps) {
            long currentTimeMillis = System.currentTimeMillis();

            try {
                long oldThreshold = currentTimeMillis - 24 * 3600 * 1000;
                log.debug("rescanTouchedFiles()");
                MediaScannerConnection.scanFile(context, mTouchedFilesTimestamps.keySet().toArray(new String[]{}), null,
                        (path, uri) -> log.debug("rescanTouchedFiles(): scanned " + path)
                );

                for (Iterator<Map.Entry<String, Long>> it = mTouchedFilesTimestamps.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Long> pair = it.next();
                    String path = pair.getKey();
                    long timestamp = pair.getValue();
                    if (timestamp < oldThreshold) {
                        log.debug("rescanTouchedFiles(): removing " + path + " from the list");
                        it.remove();
                    }
                }
            } catch (Exception e) {
                log.error("rescanTouchedFiles()", e);
            }
        }
    }

    /**
     * Unlike rescanTouchedFiles, this rescans every file present in both output folders, whether
     * or not it was touched.
     */
    public static void rescanAllOutputFiles(Context context) {
        try {
            log.debug("rescanAllOutputFiles()");
            ArrayList<String> paths = new ArrayList<>();
            listFilePaths(new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/debug"), paths);
            listFilePaths(new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track"), paths);

            MediaScannerConnection.scanFile(context, paths.toArray(new String[]{}), null,
                    (path, uri) -> log.debug("rescanAllOutputFiles(): scanned " + path + " / " + uri)
            );
        } catch (Exception e) {
            log.error("rescanAllOutputFiles()", e);
        }
    }

    /**
     * A "Luhn checksum" is a check digit used on credit cards to detect common errors and mistakes.
     *
     * @param n An integer string consisting of all digits except the last one (the check digit).
     * @return The check digit as a string.
     */
    private static String getLuhnCheckDigit(String n) {
        // The payload's rightmost digit is doubled first, because the check digit will be appended
        // to its right. Doubled values above 9 have 9 subtracted. Example: "7992739871" sums to
        // 67, so the result is 10 - 7 = "3". A non-digit character throws AssertionError.
        int checksum = 0;
        boolean alternate = true;
        for (int i = n.length() - 1; i >= 0; i--) {
            if (n.charAt(i) < '0' || n.charAt(i) > '9')
                throw new AssertionError();
            int curDigit = n.charAt(i) - '0';
            if (alternate) {
                curDigit *= 2;
                if (curDigit > 9)
                    curDigit -= 9;
            }
            checksum += curDigit;
            if (!alternate) alternate = true;
            else alternate = false;
        }
        if (checksum % 10 == 0)
            return "0";
        return Integer.toString(10 - (checksum % 10));
    }

    /**
     * Generates a random proper IMEI (one valid by its Luhn checksum)
     */
    public static String generateRandomImei() {
        // A "00" prefix, 12 random digits and the check digit give 15 characters. isHardwareImei
        // rejects the prefix, so generated values never count as hardware ones.
        StringBuilder imei = new StringBuilder("00");
        for (int i = 0; i != 12; i++) {
            imei.append(random.nextInt(10));
        }
        return imei + getLuhnCheckDigit(imei.toString());
    }

    /**
     * Returns the IMEI stored in SharedPreferences; if none is stored, takes the device id
     * (or a random IMEI when it is unavailable) and stores it.
     */
    public static synchronized String getImei(@NonNull SharedPreferences prefs, TelephonyManager telephonyManager) {
        // An empty value and "---" both count as no identifier stored. The method is synchronized
        // on the class, so two concurrent first calls cannot store two different values.
        String cached = prefs.getString("tracker_imei", "");
        if (cached.equals("") || cached.equals("---")) {
            final String deviceId;
            if (telephonyManager == null || telephonyManager.getDeviceId() == null) deviceId = generateRandomImei();
            else deviceId = telephonyManager.getDeviceId();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tracker_imei", deviceId);
            // apply() writes asynchronously; the in-memory preferences already hold the value, so
            // later reads see it.
            editor.apply();
            log.debug("getImei(): cached " + cached + " final " + deviceId);
            cached = deviceId;
        } else {
            log.debug("getImei(): cached " + cached);
        }
        return cached;
    }

    public static boolean isHardwareImei(String imei) {
        // Hardware means 15 characters without the "00" prefix that generateRandomImei always
        // uses.
        return imei.length() == 15 && !imei.startsWith("00");
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String s = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return s;
    }

    public static long systemElapsedRealtimeNanos() {
        // Before API 17, wall-clock time in nanoseconds is used instead of boot-relative time.
        // This matches locationElapsedRealtimeNanos, so the two stay comparable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtimeNanos() : System.currentTimeMillis() * 1000000L;
    }

    public static long locationElapsedRealtimeNanos(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? location.getElapsedRealtimeNanos() : location.getTime() * 1000000L;
    }

    public static long locationAgeMillis(Location location) {
        // The nanosecond difference is divided by 1,000,000 to give milliseconds. Example: a fix
        // 2.5e9 ns older than now gives 2500.
        return (systemElapsedRealtimeNanos() - locationElapsedRealtimeNanos(location)) / 1000000;
    }

    /**
     * Checks run in order. With both GPS and network providers disabled the result is OFF.
     * Otherwise a missing fix, or one at exactly (0, 0), is UNAVAILABLE. Accuracy below 100 m is
     * AVAILABLE, and anything else is LOW_ACCURACY.
     */
    public static LocationStatus locationStatus(Location location, LocationManager locationManager) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationStatus.OFF; // location output is disabled on this phone
        } else {
            if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                return LocationStatus.UNAVAILABLE; // we have no location to report
            } else {
                if (location.getAccuracy() < 100.0f) {
                    return LocationStatus.AVAILABLE; // everything is okay!
                } else {
                    return LocationStatus.LOW_ACCURACY; // we have location, but it is not precise
                }
            }
        }
    }

    public static String formatDateTime(long timeMillis) {
        return formatTime(timeMillis) + "  |  " + formatDate(timeMillis);
    }

    /**
     * Uses the default locale's short date style, so output differs between devices.
     */
    public static String formatDate(long timeMillis) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(timeMillis);
    }

    /**
     * Shares one HH:mm:ss formatter built with the default locale.
     */
    public static String formatTime(long timeMillis) {
        return mTimeFormat.format(timeMillis);
    }

    public static String formatLatitude(double degrees) {
        // The sign becomes a hemisphere letter. The magnitude is zero-padded to width 8 with five
        // decimals: -5.25 gives "S05.25000°".
        return String.format(Locale.US, "%s%08.5f°", degrees < 0 ? "S" : "N", Math.abs(degrees));
    }

    public static String formatLongitude(double degrees) {
        // Longitudes of 100 or more exceed the width and are not padded: 122.4 gives
        // "E122.40000°".
        return String.format(Locale.US, "%s%08.5f°", degrees < 0 ? "W" : "E", Math.abs(degrees));
    }

    /**
     * XOR checksum of the report, each character mapped through a fixed table, as two uppercase hex digits.
     */
    public static String reportChecksum(String in) {
        int checksum = 0;
        String checksumTable = "wAd0cPkme088auc4ctCZ2MPVSDRB0tdesdMZ8lWMTWeIwdlJWyUP9e50HfVVDoVp";
        for (int i = 0; i < in.length(); ++i) {
            // Each input character's code, taken modulo the table length, selects a table
            // character whose code is XORed into the running value. Character order therefore does
            // not change the result.
            checksum ^= checksumTable.charAt(in.charAt(i) % checksumTable.length());
        }
        String hex = Integer.toHexString(checksum);
        // A single hex digit is left-padded so the result has at least two characters.
        if (hex.length() == 1) hex = "0" + hex;
        return hex.toUpperCase();
    }
}
