/*
 * Supplies the Robolectric host's side of an Android run: the application with its default
 * preferences and location service, a setUp that grants permissions, turns both location providers
 * on or off and leaves no active network, and helpers that build a fix and hand it to the location
 * service. Every helper goes through app(), so within one run they share one application's
 * preferences and system services.
 */
package com.wellaria.tracker_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, shared by the start and the tests: permissions, location providers, fixes, and
 * no network, so that no map tiles are fetched.
 */
class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static void setUp(boolean locationOn) throws Exception {
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without any prompt.
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A fix taken now. */
    static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both the wall clock and the elapsed-realtime clock are stamped, so the fix counts as
        // fresh whichever clock its age is measured against.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void simulate(Location location) {
        shadowOf(locationManager()).simulateLocation(location);
        // Idling the main looper runs whatever the delivery posted there, so listeners and the UI
        // have reacted before this returns.
        ShadowLooper.idleMainLooper();
    }
}
