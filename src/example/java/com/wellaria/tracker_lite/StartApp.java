package com.wellaria.tracker_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android is the host, here Robolectric, and this does the host's part and no more. It
 * grants the manifest's permissions, turns GPS and network location on, launches MainActivity,
 * runs TrackerService whenever the app starts it (listed as running until it stops itself or is
 * stopped), hands the LocationManager the fixes given in -Dfixes ("lat,lon,accuracy ...", one each
 * update period, 30 s by default), lets the main looper run for -Dseconds, then saves a PNG of each
 * page under target/ and prints the Info page's texts. -Dgpx=true starts with GPX recording on; the
 * track files are copied to target/ too. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = Host.app();
    private ServiceController<TrackerService> service;

    @Test
    public void start() throws Exception {
        Host.setUp(true);
        if (Boolean.getBoolean("gpx"))
            Host.prefs().edit().putBoolean("gpx_enabled", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] fixes = System.getProperty("fixes", "").trim().split("\\s+");
        // one fix an update period: LocationManager hands a listener no more often
        int period = Integer.parseInt(Host.prefs().getString("active_update_period", "30"));
        int seconds = Integer.getInteger("seconds", 10);
        for (int second = 0; second < seconds; second++) {
            runServiceAsAsked();
            if (second % period == 0 && second / period < fixes.length && !fixes[second / period].isEmpty()) {
                String[] f = fixes[second / period].split(",");
                Host.simulate(Host.fix(LocationManager.GPS_PROVIDER,
                        Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2])));
            }
            Thread.sleep(100); // the service's sender thread works in real time
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        runServiceAsAsked();
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        String[] pageNames = activity.getResources().getStringArray(R.array.page_names);
        for (int page = 0; page < pageNames.length; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", "page-" + page + "-" + pageNames[page].toLowerCase() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file.getAbsolutePath());
        }

        // the phone's storage goes with the run: keep the GPX tracks beside the pictures
        File[] tracks = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track").listFiles();
        for (File track : tracks != null ? tracks : new File[0]) {
            File copy = new File("target", track.getName());
            Files.copy(track.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("saved " + copy.getAbsolutePath());
        }

        for (int id : new int[] { R.id.trackerStatusTextView, R.id.trackerDetailsTextView, R.id.locationStatusTextView,
                R.id.locationDetailsTextView, R.id.imeiTextView, R.id.versionTextView }) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
    }

    /**
     * Starts TrackerService when the app asked for it, destroys it when it stopped itself or was
     * stopped, and lists it among the running services meanwhile.
     */
    private void runServiceAsAsked() {
        Intent started = shadowOf(app).getNextStartedService();
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        if (service == null && started != null) {
            service = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(service != null ? Collections.singletonList(info) : Collections.emptyList());
    }
}
