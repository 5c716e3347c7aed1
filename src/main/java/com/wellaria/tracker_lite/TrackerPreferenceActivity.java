/*
 * Shows the preference screen and reacts to changes made in it. A listener registered in onCreate
 * and removed in onDestroy starts or stops TrackerService when reports_enabled or gpx_enabled
 * changes. After any change it asks a running service, by broadcast, to reload its preferences.
 * Starting or stopping the service is followed by a UI broadcast that carries the last known
 * location.
 */
package com.wellaria.tracker_lite;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerPreferenceActivity extends PreferenceActivity {
    private final static Logger log = LoggerFactory.getLogger(TrackerPreferenceActivity.class);

    private LocationManager mLocationManager;
    private Intent mTrackerServiceIntent;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        try {
            // getActionBar() may fail on some devices; it can be safely ignored

            ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        } catch (Throwable e) {
            // ignore
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	

        addPreferencesFromResource(R.xml.preferences);

        // SharedPreferences holds listeners only weakly, so the mSharedPreferenceChangedListener
        // field is what keeps this one alive. The same instance must be passed to unregister in
        // onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(1, new Intent()); // success
                finish();
                return true;

            default:
                break;
        }

        return false;
    }

    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The service should run while either output is on, and an unset key counts reports as
            // on and GPX as off. For example, reports off with GPX on gives true, and both off
            // gives false.
            boolean trackerRunning = sharedPreferences.getBoolean("reports_enabled", true) || sharedPreferences.getBoolean("gpx_enabled", false);

            switch (key) {
                case "reports_enabled":
                case "gpx_enabled":
                    enableTrackerService(trackerRunning);
                    break;

                default:
                    break;
            }

            // Sent for every key, including keys that neither start nor stop the service.
            broadcastPrefsUpdate();
        }
    };

    /**
     * Starting is skipped when the service is already running, so no duplicate UI broadcast goes
     * out. Stopping always calls stopService and broadcasts, even if nothing was running.
     */
    public void enableTrackerService(boolean enable) {
        log.debug("enableTrackerService(" + enable + ")");

        if (enable) {
            if (!isTrackerServiceRunning()) {
                startService(mTrackerServiceIntent);
                forceUIUpdate();
            }

        } else {
            stopService(mTrackerServiceIntent);
            forceUIUpdate();
        }
    }

    public void forceUIUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.wellaria.tracker.TRACKER_UI");

        Location location = null;
        if (mLocationManager != null) {
            // The network location is tried first, and GPS only if that gives nothing. Each
            // provider is queried only if the device has it, and the extra is null when neither
            // has a fix.
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null && mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        intent.putExtra("location", location);

        sendBroadcast(intent);
    }

    public boolean isTrackerServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by class name against every running service this call reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Nothing is sent while the service is not running, so the message is dropped rather than
     * queued.
     */
    public void sendTrackerServiceMessage(String message) {
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.tracker.TRACKER_SERVICE");
            intent.putExtra("message", message);

            sendBroadcast(intent);
        }
    }

    public void broadcastPrefsUpdate() {
        sendTrackerServiceMessage("refresh_prefs");
    }
}
