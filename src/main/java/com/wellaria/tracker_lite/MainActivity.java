/*
 * Runs the tracker's main screen. It is a four-page pager (info, map, messages, history) whose
 * pages all come from one inflated layout, and it shows tracker and location status, sends text
 * messages stamped with a location, and plots a chosen day's messages on a history map. Fixes come
 * from the Play services fused provider while its client is connected, otherwise from the
 * LocationManager network and GPS providers. Each fix is kept per provider, and bestRecentLocation
 * chooses among them for every view. The background TrackerService is started with startService
 * and reached only by broadcasts; its TRACKER_UI broadcasts feed the counters and controls through
 * the registered receiver. onCreate must create the managers, database helpers and view fields
 * before the first updateControls or map call.
 */
package com.wellaria.tracker_lite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* CHECKSTYLE:OFF */

public class MainActivity extends AppCompatActivity implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
	private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Destination key for counting queued reports; hasQueuedReports checks only this one.
     */
    public static final int PORT = 20100;
    public static final int DBG_PORT = 20130;

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    private PowerManager mPowerManager;

    private ReportsDbHelper mReportDbHelper;
    /**
     * Delegates to mReportDbHelper, which onCreate creates, so this cannot run before onCreate has
     * reached that point.
     */
    private int getQueuedReportCount(int dest) { return mReportDbHelper.getQueuedReportCount(dest); }
    /**
     * True when at least one report for PORT is still queued; one of the reasons
     * isTrackerServiceEnabled keeps the service running.
     */
    private boolean hasQueuedReports() { return getQueuedReportCount(PORT) > 0; }

    private MessagesDbHelper mMessagesDbHelper;
	private MessagesCursorAdapter mMessagesCursorAdapter;
    /**
     * The try-with-resources closes the cursor even if getCount throws; any row counts as an
     * unsent message.
     */
    private boolean hasUnsentMessages() {
        try (Cursor cursor = mMessagesDbHelper.getUnsentMessagesCursor()) { return cursor.getCount() > 0; }
    }

	/**
	 * Built and connected in onCreate and disconnected in onDestroy; the connection callbacks
	 * below switch location sourcing between fused and LocationManager.
	 */
	private GoogleApiClient mGoogleApiClient;
    /**
     * Set true by onConnected and false by onConnectionFailed; a suspension leaves it unchanged.
     */
    private boolean mUseLocationClient = false;
	/**
	 * Needs both the flag and a live connection, so while a suspended client reconnects every
	 * request falls back to LocationManager even though the flag is still true.
	 */
	private boolean useLocationClient() { return mUseLocationClient && mGoogleApiClient.isConnected(); }

    @Override
    public void onConnected(Bundle dataBundle) {
    	log.debug("GoogleApiClient.ConnectionCallbacks.onConnected()");
        mUseLocationClient = true;
        requestPreciseLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    	log.debug("GoogleApiClient.ConnectionCallbacks.onConnectionSuspended(): " + i);
		// Reconnects at once; useLocationClient reports false until the connection is back,
		// because it checks isConnected.
		mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    	log.debug("GoogleApiClient.OnConnectionFailedListener.onConnectionFailed(): " + connectionResult.toString());
        // Clearing the flag makes the following one-shot request use the network and GPS providers
        // instead.
        mUseLocationClient = false;
        requestPreciseLocation();
    }

    /**
     * Upper bound in metres on the extent updateMapZoom fits on screen, used whenever a fix is
     * missing, has no accuracy, or is less precise than this.
     */
    private int mOverviewScale					= 2000;

    /**
     * none keeps the camera where it is; move and animate both recentre the map in
     * updateMapLocation, which treats them alike.
     */
    enum CameraUpdateType {
    	none, move, animate
    }

    /**
     * Halves a half-world width of 20088000 m until the next half would be smaller than 1.5 times
     * the extent, capped at level 17. Example: 2000 m needs halves of at least 3000 m; the
     * halvings run 10044000, 5022000 … 9808, 4904, and the next one, 2452, is too small, so the
     * result is 12. An extent of 20 m or of 0 reaches the cap of 17.
     */
    private int zoomLevelToFit(float extentMeters) {
    	int zoomLevel = 0;
    	// Integer division drops odd remainders on each halving, for example 313875 becomes
    	// 156937.
    	for (int halfWorldWidthMeters = 20088000; halfWorldWidthMeters / 2 >= extentMeters * 1.5 && zoomLevel < 17; halfWorldWidthMeters /= 2, zoomLevel++);
    	return zoomLevel;
    }

    /**
     * Pushes the fix into the osmdroid overlay through the consumer captured by
     * mMyLocationProvider. It does nothing if the fix is null or the overlay has not started the
     * provider yet.
     */
    private void updateMapLocation(Location location, CameraUpdateType cameraUpdateType) {
    	if (location != null && mMapView != null && mMyLocationConsumer != null && mMyLocationProvider != null) {
        	log.debug("updateMapLocation(" + location + ", " + cameraUpdateType + ")");
        	// Only a move or animate update, or the map's first fix, centres the map, so a fix
        	// alone does not undo the user's panning.
        	boolean firstFix = mLocationOverlay.getLastFix() == null;
        	// Must follow the getLastFix read above; afterwards the overlay already holds this fix
        	// and firstFix would always be false.
        	mMyLocationConsumer.onLocationChanged(location, mMyLocationProvider);
        	if (cameraUpdateType != CameraUpdateType.none || firstFix)
        		mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        	// Centres the history map only once per reset of mHistoryMapViewCenterSet. The flag is
        	// cleared in onCreate, onResume, onPause and onDestroy and is set by
        	// historyShowMessageLocations when it draws markers, so a drawn day is not pulled back
        	// to the current position.
        	if (!mHistoryMapViewCenterSet && mHistoryMapView != null) {
            	mHistoryMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
            	mHistoryMapViewCenterSet = true;
        	}
    	}
    }

    /**
     * Fits the smaller of mOverviewScale and the fix accuracy. A 50 m fix gives level 17; a 5000 m
     * fix or no fix falls back to 2000 m and level 12. mMapView must already be looked up, since
     * it is not null-checked here.
     */
    private void updateMapZoom(Location location) {
    	float extentMeters;
    	if (location != null && location.hasAccuracy())
    		extentMeters = Math.min(mOverviewScale, location.getAccuracy());
    	else
    		extentMeters = mOverviewScale;
    	int zoomLevel = zoomLevelToFit(extentMeters);
    	log.debug("updateMapZoom(): extents " + extentMeters + " zoom " + zoomLevel + " mHistoryMapViewZoomSet " + mHistoryMapViewZoomSet + " mHistoryMapView " + mHistoryMapView);
    	mMapView.getController().setZoom(zoomLevel);
    	// Applied to the history map only until the flag is set, under the same reset rules as the
    	// centre flag.
    	if (!mHistoryMapViewZoomSet && mHistoryMapView != null) {
        	mHistoryMapView.getController().setZoom(zoomLevel);
        	mHistoryMapViewZoomSet = true;
    	}
    }

    /**
     * Refreshes the info page, header and message-page icon from preferences, the counters held
     * from the last TRACKER_UI broadcast and the given fix, which may be null.
     */
    public void updateControls(Location location) {

    	// status
    	boolean reportsEnabled = mPrefs.getBoolean("reports_enabled", true);
    	mTrackerStatusText.setText(getResources().getString(reportsEnabled? R.string.tracker_enabled : R.string.tracker_disabled));
    	mTrackerEnableSwitch.setChecked(reportsEnabled);
    	// Shows the service start time when reporting is on and the stop time when it is off, and
    	// falls back to the current time if that preference was never written.
    	mTrackerDetailsText.setText(String.format(getResources().getString(reportsEnabled? R.string.tracker_details_enabled : R.string.tracker_details_disabled), TrackerUtils.formatDateTime(mPrefs.getLong(reportsEnabled? "tracker_service_started_millis" : "tracker_service_stopped_millis", System.currentTimeMillis())), sentReportCount, pendingReportCount));

    	// location
        LocationStatus locationStatus = TrackerUtils.locationStatus(location, mLocationManager);
        // With location switched off, both the details button and the header button open the
        // system location settings, and they stay visible until a later call finds location on.
        if (locationStatus == LocationStatus.OFF) {
        	mLocationStatusText.setText(getResources().getString(R.string.location_text_location_off));
        	mLocationDetailsText.setText(getResources().getString(R.string.location_details_location_off));
        	mLocationDetailsButton.setVisibility(View.VISIBLE);
        	mLocationDetailsButton.setText(getResources().getString(R.string.location_details_turn_location_on));
        	mLocationDetailsButton.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        	mHeaderButton.setVisibility(View.VISIBLE);
        	mHeaderButton.setText(getResources().getString(R.string.header_turn_location_on));
        	mHeaderButton.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        	mLocationText.setText(getResources().getString(R.string.location_text_location_off));
        }
        else {
        	// A null fix gives the undetermined texts. For a non-null fix, AVAILABLE picks the
        	// good-accuracy wording and any other status picks the low-accuracy wording.
        	mLocationStatusText.setText(getResources().getString((location != null)? R.string.location_available : R.string.location_text_undetermined));
        	// Speed is converted from m/s to km/h by multiplying by 3.6, so 10 m/s shows as 36; a
        	// missing speed or altitude is replaced by a newline so the template keeps its layout.
        	mLocationDetailsText.setText(
    			(location != null)?
    				String.format(
    					getResources().getString(R.string.location_details),
    					getResources().getString((locationStatus == LocationStatus.AVAILABLE)? R.string.location_text_ok_accuracy : R.string.location_text_low_accuracy),
    					(int)(location.getAccuracy()),
    					TrackerUtils.formatLatitude(location.getLatitude()),
    					TrackerUtils.formatLongitude(location.getLongitude()),
    					TrackerUtils.formatTime(location.getTime()),
    					(location.hasSpeed()? String.format(getResources().getString(R.string.location_text_speed), location.getSpeed() * 3.6) : "\n"),
    					(location.hasAltitude()? String.format(getResources().getString(R.string.location_text_altitude), location.getAltitude()) : "\n")
    				) : getResources().getString(R.string.location_details_undetermined)
    		);
        	// Both buttons exist only to turn location on, so they are hidden whenever location is
        	// not OFF.
        	mLocationDetailsButton.setVisibility(View.GONE);
        	mHeaderButton.setVisibility(View.GONE);
        	mLocationText.setText(
    			(location != null)?
    				String.format(
    					getResources().getString(R.string.location_text),
    					getResources().getString((locationStatus == LocationStatus.AVAILABLE)? R.string.location_text_ok_accuracy : R.string.location_text_low_accuracy),
    					(int)(location.getAccuracy()),
    					TrackerUtils.formatTime(location.getTime())
    				)
    			: getResources().getString(R.string.location_text_undetermined)
    		);
        }
        // The same status icon is set on the tracker, header and message views so all three pages
        // agree.
        mTrackerLocationIcon .setImageResource(LocationStatus.getImageResource(locationStatus));
        mHeaderLocationIcon  .setImageResource(LocationStatus.getImageResource(locationStatus));
        mMessageLocationIcon .setImageResource(LocationStatus.getImageResource(locationStatus));
    }

    /**
     * Exactly one of the two icons is visible, based on reports_enabled; INVISIBLE keeps the space
     * so the layout does not shift.
     */
    void updateReportsButtons() {
    	final boolean reportsEnabled = mPrefs.getBoolean("reports_enabled", true);
        mEnableReports. setVisibility(reportsEnabled? View.INVISIBLE : View.VISIBLE);
        mDisableReports.setVisibility(reportsEnabled? View.VISIBLE   : View.INVISIBLE);
    }

    /**
     * Both maps always get the same layer type; the two expressions are equivalent. Both map
     * fields must already be looked up.
     */
    private void setMapHardwareAcceleration(boolean acceleration) {
        mMapView       .setLayerType(acceleration? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        mHistoryMapView.setLayerType((!acceleration)? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * One-shot request. The fused request is capped at one update. On the fallback path, each of
     * the network and GPS providers that the device lists asks for a single fix, and whichever
     * providers answer pass through mLocationListener.
     */
    private void requestPreciseLocation() {
        log.debug("requestPreciseLocation(): useLocationClient(): " + useLocationClient());
		if (useLocationClient()) {
	        final LocationRequest request = LocationRequest.create();
	        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        request.setInterval(5000);
	        request.setFastestInterval(500);
	        request.setNumUpdates(1);
	        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, mGmsLocationListener);
		}
		else {
		   if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
		       mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
		   if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
		       mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
		}
    }

    /**
     * Continuous 1 s updates while waitForPreciseLocation polls. The fused client replaces only
     * the network provider: the GPS request below is made in both cases, so both listeners can
     * deliver at the same time.
     */
    private void requestContinousLocationUpdates() {
        log.debug("requestContinousLocationUpdates(): useLocationClient(): " + useLocationClient());
		if (useLocationClient()) {
	        final LocationRequest request = LocationRequest.create();
	        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        request.setInterval(1000);
	        request.setFastestInterval(500);
	        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, mGmsLocationListener);
		}
		else if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
		if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
		   mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
    }

    /**
     * Removes the fused listener only while the client is still connected, and always removes
     * mLocationListener from LocationManager, which also cancels any pending single updates.
     */
    private void removeContinousLocationUpdates() {
        log.debug("removeContinousLocationUpdates(): useLocationClient(): " + useLocationClient());
		if (useLocationClient()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGmsLocationListener);
		}
		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
    }

	private LocationManager mLocationManager 		= null;
	/**
	 * Handles network and GPS fixes: stores the fix, then refreshes the controls and overlay with
	 * this raw fix rather than bestRecentLocation, without moving the camera.
	 */
	private LocationListener mLocationListener 		= new LocationListener() {
		@Override public void onProviderDisabled(String provider) {}
		@Override public void onProviderEnabled (String provider) {}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public void onLocationChanged(Location location) {
			log.debug("LocationListener::onLocationChanged(): " + location.toString());
			storeLocation(location);
			updateControls(location);
			updateMapLocation(location, CameraUpdateType.none);
		}
	};
	/**
	 * Same handling for fused fixes; storeLocation files them by their "fused" provider name.
	 */
	private com.google.android.gms.location.LocationListener mGmsLocationListener 	= location -> {
		log.debug("GmsLocationListener::onLocationChanged(): " + location.toString());
		storeLocation(location);
		updateControls(location);
		updateMapLocation(location, CameraUpdateType.none);
	};
	/**
	 * mMyLocationProvider is an adapter built in onCreate; mMyLocationConsumer is the overlay set
	 * when the overlay starts that provider and cleared when it stops it.
	 */
	private IMyLocationProvider mMyLocationProvider;
	private IMyLocationConsumer mMyLocationConsumer;

    /**
     * Seeds the network and GPS slots from the providers' cached fixes; a null result is ignored
     * by storeLocation, and the fused slot is left alone.
     */
    private void updateLastKnownLocations() {
    	if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
        	storeLocation(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    	if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
    		storeLocation(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
	}

    // called when the tracker service sends a UI update or location providers change
	private BroadcastReceiver mBroadcastReceiver 	= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	log.debug("BroadcastReceiver.onReceive(" + intent.getAction() + "): " + ((intent.getExtras() != null)? intent.getExtras().toString() : ""));
        	// Extras carry the service's fix and counters. A missing location reads as null and is
        	// ignored, missing counters become 0, and a timestamp of 0 means no report has been
        	// sent yet.
        	if (intent.getAction().equals("com.wellaria.tracker.TRACKER_UI")) {
        		storeLocation((Location) intent.getExtras().getParcelable("location"));
        		sentReportCount    = intent.getExtras().getInt("sent_report_count", 0);
        		pendingReportCount = intent.getExtras().getInt("pending_report_count", 0);
        		lastReportSent     = (intent.getExtras().getLong("last_report_sent_timestamp", 0) != 0)? new Date(intent.getExtras().getLong("last_report_sent_timestamp", 0)) : null;

            	// Refreshes from the best stored fix, not the broadcast one, so a more precise
            	// local fix is not replaced on screen by the service's fix.
            	final Location location = bestRecentLocation();
				updateControls(location);
				updateMapLocation(location, CameraUpdateType.none);
            	updateReportsButtons();
        	}
        	else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            	final Location location = bestRecentLocation();
				updateControls(location);
				updateMapLocation(location, CameraUpdateType.none);
            	updateReportsButtons();
        	}
        }
    };

    /**
     * Written only by the TRACKER_UI receiver; updateControls shows the two counts.
     */
    public Date   lastReportSent 					= null;
    public int    sentReportCount 					= 0;
    public int    pendingReportCount 				= 0;
    /**
     * Explicit intent for TrackerService, created in onCreate and used by startService.
     */
    private Intent mTrackerServiceIntent;

    /**
     * The day shown on the history page; changed by the date picker and by tapping a message.
     */
    private Calendar mHistoryPeriodCalendar 		= Calendar.getInstance();
    /**
     * Message whose marker opens its info window when the history is drawn; the date picker clears
     * it.
     */
    private Message mHistorySelectedMessage			= null;
    private Drawable mMessageMarkerIcon;

    private ViewPager mViewPager;
    private TrackerPagerAdapter mPagerAdapter;
    private SlidingTabLayout mSlidingTabLayout;

    private View mPagesView;
    private TextView mTrackerStatusText;
    private TextView mTrackerDetailsText;
    private Button mHeaderButton;
    private Switch mTrackerEnableSwitch;
    private TextView mLocationStatusText;
    private TextView mLocationDetailsText;
    private TextView mLocationDetails2Text;
    private Button mLocationDetailsButton;
    private TextView mImeiText;
    private TextView mVersionText;
    private ImageView mTrackerLocationIcon;
    private ImageView mHeaderLocationIcon;
    private ImageView mMessageLocationIcon;
    private TextView mHistoryPeriodTextView;

    private TextView mLocationText;
    /**
     * Live map on the map page; only updateMapLocation and the zoom buttons move it, since follow
     * mode is off.
     */
    private MapView mMapView;
	private MyLocationNewOverlay mLocationOverlay;
    private ImageView mEnableReports;
    private ImageView mDisableReports;

    private ListView mMessagesListView;
    private EditText mMessagesEditText;

    /**
     * Map on the history page; historyShowMessageLocations clears and redraws its overlays.
     */
    private MapView mHistoryMapView;

    /**
     * Exactly one of these is visible, reflecting gpx_enabled.
     */
    private ImageView mStartGpx;
    private ImageView mPauseGpx;

	/**
	 * Once set, live fixes and zoom updates stop repositioning the history map.
	 */
	private boolean mHistoryMapViewCenterSet = false;
	private boolean mHistoryMapViewZoomSet   = false;

    /**
     * Latest fix per provider, written by storeLocation and read by bestRecentLocation; each slot
     * is replaced by any newer fix whatever its accuracy.
     */
    private Location mLastFusedLocation   = null;
    private Location mLastGpsLocation     = null;
    private Location mLastNetworkLocation = null;

    /**
     * Files a fix by its provider name. Null is ignored, and other providers are logged and
     * dropped.
     */
    private void storeLocation(Location location) {
    	if (location != null) {
    		switch (location.getProvider()) {
    		case "fused":
    			mLastFusedLocation = location; break;
    		case LocationManager.GPS_PROVIDER:
    			mLastGpsLocation = location; break;
    		case LocationManager.NETWORK_PROVIDER:
    			mLastNetworkLocation = location; break;
    		default:
        		log.error("storeLocation(): unrecognized location provider: " + location);
    		}
    	}
    }

    /**
     * Lets a GPS fix be up to min(60 s, 2.5 × active_update_period seconds) older than the
     * alternative. The default "30" gives 75000 ms, capped to 60000; a period of 10 gives 25000. A
     * non-numeric preference would throw NumberFormatException here.
     */
    private Location bestRecentLocation() {
    	return bestRecentLocation((long) Math.min(60000.0, 2.5 * (Integer.parseInt(mPrefs.getString("active_update_period", "30")) * 1000)));
    }

    // returns the GPS location if it is accurate and recent enough, otherwise the fused or network location
    private Location bestRecentLocation(long gpsTimeExtraMs) {
    	// if using location client, use fused location if available
    	// if not, use network location
    	Location bestRecentLocation = (useLocationClient() && mLastFusedLocation != null)? mLastFusedLocation : mLastNetworkLocation;
        // Ages use elapsed-realtime nanoseconds, which wall-clock changes do not affect; they are
        // only logged here.
        final long nowNs = TrackerUtils.systemElapsedRealtimeNanos();
        if (mLastGpsLocation != null)
        	log.debug("bestRecentLocation(): gps age " + ((nowNs - TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation)) / 1000000) + " ms");
        if (bestRecentLocation != null)
        	log.debug("bestRecentLocation(): fused/network age " + ((nowNs - TrackerUtils.locationElapsedRealtimeNanos(bestRecentLocation)) / 1000000) + " ms");
        // && binds tighter than ||. GPS wins if there is no alternative, or if its accuracy is
        // within max(other, 100 m) and its time plus the allowance is later. Example: GPS 30 m vs
        // network 500 m with GPS 40 s older and a 60 s allowance gives GPS; with a 2500 ms
        // allowance, network wins. GPS 150 m vs network 50 m fails the 100 m bound.
        if (mLastGpsLocation != null &&
        	(bestRecentLocation == null || mLastGpsLocation.getAccuracy() <= Math.max(bestRecentLocation.getAccuracy(), 100.0) &&
        		TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation) + gpsTimeExtraMs * 1000000 > TrackerUtils.locationElapsedRealtimeNanos(bestRecentLocation))) {
        	log.debug("bestRecentLocation(): using gps location: " + mLastGpsLocation);
        	bestRecentLocation = mLastGpsLocation;
        }
        else if (bestRecentLocation != null)
        	log.debug("bestRecentLocation(): using fused/network location: " + bestRecentLocation);
        else
        	log.debug("bestRecentLocation(): no location available");
        return bestRecentLocation;
    }

    /**
     * Precise means accuracy of at most 20 m and an age of at most 5 s, measured on the
     * elapsed-realtime clock.
     */
    private boolean isMessageLocationPrecise(Location location) {
    	return
			location != null &&
			location.getAccuracy() <= 20
		&&
			(TrackerUtils.systemElapsedRealtimeNanos() - TrackerUtils.locationElapsedRealtimeNanos(location)) <= 5 * 1000000000L	// 5s
	    ;
    }

    /**
     * Calls sendFn at once, on the calling thread, if a precise fix already exists. Otherwise it
     * polls in the background while a cancelable progress dialog is shown, then decides on the UI
     * thread by location status. The repeat buttons restart the whole procedure by calling this
     * method again.
     */
    private void waitForPreciseLocation(LocationConsumer sendFn) {
    	updateLastKnownLocations();
    	// The 2500 ms allowance is much tighter than the default one, so a GPS fix more than about
    	// 2.5 s older than the fused or network fix loses.
    	Location currentLocation = bestRecentLocation(2500);
    	if (isMessageLocationPrecise(currentLocation)) {	// no need to wait
        	log.debug("waitForPreciseLocation(): no wait");
        	sendFn.accept(currentLocation);
    	} else {	// wait for location, show progress dialog
    		new AsyncTask<Void, Void, Location>() {
    			// Set by the dialog's cancel listener; the polling loop sees it within one 500 ms
    			// sleep.
    			boolean wasCancelled = false;
    			ProgressDialog progressDialog;
    			@Override
    			protected void onPreExecute() {
    		        requestContinousLocationUpdates();
			        // Indeterminate and cancelable; cancelling only sets the flag, and
			        // onPostExecute still runs afterwards.
			        progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.send_message_determining_precise_position), true, true,
			        	(dialog) -> { wasCancelled = true; }
			        );
    			}
    			@Override
    			protected Location doInBackground(Void... params) {
    				// At most 60 polls of 500 ms each, about 30 s, re-evaluating the stored fixes
    				// that the listeners keep updating.
    				for (int i = 0; i < 60 && !wasCancelled; ++i) {
    					try { Thread.sleep(500); } catch (InterruptedException e) {}
    		        	Location newLocation = bestRecentLocation(2500);
    		        	if (isMessageLocationPrecise(newLocation)) {
    		        		log.debug("waitForPreciseLocation(): got precise location: " + newLocation);
    		        		return newLocation;
    		        	}
        		    }
		        	log.debug("waitForPreciseLocation(): timed out");
		        	// On timeout or cancel, returns the best fix available, which may be imprecise
		        	// or null, so the status switch below still decides what to offer.
		        	return bestRecentLocation(2500);
    			}
    			@Override
    			protected void onPostExecute(Location location) {
    	        	log.debug("waitForPreciseLocation(): onPostExecute(): " + location);
    	        	// Stops the continuous updates before any dialog, so they do not keep running
    	        	// while the user chooses.
    	        	removeContinousLocationUpdates();
    		        progressDialog.dismiss();
		        	// AVAILABLE is rechecked against the stricter 20 m / 5 s test; only a precise
		        	// fix is sent without asking.
		        	LocationStatus locationStatus = TrackerUtils.locationStatus(location, mLocationManager);
	        		switch (locationStatus) {
	        		case AVAILABLE:
	        			if (isMessageLocationPrecise(location)) {
	        				sendFn.accept(location);
	        			} else {
							showLowAccuracyWarning(
								location,
								() -> sendFn.accept(location),
								() -> waitForPreciseLocation(sendFn)
							);
	        			}
	        			break;
	        		case LOW_ACCURACY:
        				showLowAccuracyWarning(
        					location,
							() -> sendFn.accept(location),
							() -> waitForPreciseLocation(sendFn)
    					);
	        			break;
	        		case UNAVAILABLE:
        				showLocationUnavailableWarning(
        					location,
							() -> sendFn.accept(location),
							() -> waitForPreciseLocation(sendFn)
    					);
	        			break;
	        		case OFF:
	        			// With location off there is no retry, only opening settings or sending
	        			// the fix as it is, which may be null.
	        			showLocationOffWarning(R.string.low_accuracy_warning_send_as_is, () -> sendFn.accept(location));
	        			break;
	        		default:
	        			break;
	        		}
    			}
    		}.execute();
    	}
    }

    /**
     * Click handler for the send button; empty text does nothing. The timestamp and time-zone
     * offset, in ms and including DST at that instant, are taken at tap time, not when the
     * location arrives.
     */
    public void sendMessage(View view) {
    	if (mMessagesEditText.getText().length() > 0) {
    		// Starts a one-shot request early so that a fresher fix may be stored by the time the
    		// checks below run.
    		requestPreciseLocation();
	    	final long timestamp = new Date().getTime();
	    	final int timezoneOffset = TimeZone.getDefault().getOffset(timestamp);
	    	final String messageText = mMessagesEditText.getText().toString();
	    	// Saves the message, starts the service if it is not running, swaps in a fresh cursor,
	    	// which CursorAdapter.changeCursor uses to replace and close the old one, and clears
	    	// the input.
	    	LocationConsumer sendFn = (location) -> {
	    		Message message = new Message(-1, timestamp, timezoneOffset, messageText, TrackerUtils.locationStatus(location, mLocationManager), location);
	    		mMessagesDbHelper.saveMessage(message);
	    		if (!isTrackerServiceRunning())
	    			enableTrackerService(true);
	    		mMessagesCursorAdapter.changeCursor(mMessagesDbHelper.getAllMessagesCursor());
	    		mMessagesEditText.getText().clear();
	    	};

            // check preliminary location
	    	updateLastKnownLocations();
	    	Location currentLocation = bestRecentLocation(2500);
	    	LocationStatus locationStatus = TrackerUtils.locationStatus(currentLocation, mLocationManager);
        	log.debug("sendMessage(): locationStatus " + locationStatus.toString());

        	// When location is off, waiting cannot help, so the off dialog is shown at once with
        	// the fix found so far.
        	if (locationStatus == LocationStatus.OFF) {	// do not wait for location
        		showLocationOffWarning(R.string.low_accuracy_warning_send_as_is, () -> sendFn.accept(currentLocation));
        	} else {
            	waitForPreciseLocation(sendFn);
        	}
    	}
    }

    /**
     * Does not inflate pages. Each position takes its existing page view out of mPagesView and
     * adds it to the pager. pageIds order defines the positions that the PAGE_ constants and the
     * page_names array must match.
     */
    private class TrackerPagerAdapter extends PagerAdapter {
    	private int[] pageIds = { R.id.infoPage, R.id.mapPage, R.id.messagesPage, R.id.historyPage };
    	public final int PAGE_INFO 		= 0;
    	public final int PAGE_MAP 		= 1;
    	public final int PAGE_MESSAGES	= 2;
    	public final int PAGE_HISTORY	= 3;
    	@Override
        public Object instantiateItem(ViewGroup collection, int position) {
    		log.debug("TrackerPagerAdapter.instantiateItem(" + position + ")");
            // A view can have only one parent; adding it without first detaching it would throw
            // IllegalStateException.
            View layout = mPagesView.findViewById(pageIds[position]);
            ((ViewGroup) layout.getParent()).removeView(layout);
            collection.addView(layout);
            return layout;
        }
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
    		log.debug("TrackerPagerAdapter.destroyItem(" + position + ")");
            collection.removeView((View) view);
        }
        @Override
        public int getCount() {
            return pageIds.length;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the page view itself, as returned by instantiateItem.
            return view == object;
        }
        @Override
        public CharSequence getPageTitle(int position) {
        	// Needs page_names to hold at least as many entries as pageIds, in the same order.
        	String[] pageNames = getResources().getStringArray(R.array.page_names);
            return pageNames[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate(): savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Seeds network and GPS fixes so the first screen has something to show before any
        // listener fires.
        updateLastKnownLocations();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; onConnected or onConnectionFailed later selects the location
        // source.
        mGoogleApiClient.connect();

        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

        mReportDbHelper = new ReportsDbHelper(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellaria.tracker.TRACKER_UI");
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Paired with unregisterReceiver in onDestroy; the receiver also gets this activity's own
        // forceUIUpdate broadcasts.
        registerReceiver(mBroadcastReceiver, intentFilter);

        mMessagesDbHelper = new MessagesDbHelper(this);

        // Needs both database helpers created above, since isTrackerServiceEnabled also checks for
        // unsent messages and queued reports.
        enableTrackerService(isTrackerServiceEnabled());

        // requestFeature has to come before setContentView; Android throws once content has been
        // added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher_lite);
        actionBar.setTitle(getResources().getString(R.string.app_name));

        setContentView(R.layout.main_pager);
        // Inflated without a parent to hold every page's view; the lookups below go through
        // mPagesView because this layout is not the content view.
        mPagesView = LayoutInflater.from(this).inflate(R.layout.main, null);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 10 over four pages keeps every page attached, so the map views and message
        // input are not destroyed when the user swipes.
        mViewPager.setOffscreenPageLimit(10);
        mPagerAdapter = new TrackerPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            	// Opening the messages page starts a one-shot request ahead of sending; opening
            	// the history page redraws that day's markers.
            	if (position == mPagerAdapter.PAGE_MESSAGES)
            		requestPreciseLocation();
            	else if (position == mPagerAdapter.PAGE_HISTORY)
            		historyShowMessageLocations(mHistoryPeriodCalendar.getTime(), mHistorySelectedMessage);
            	if (position != mPagerAdapter.PAGE_MESSAGES) {
                	InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            		inputManager.hideSoftInputFromWindow(mMessagesEditText.getWindowToken(), 0);
            	}
                // Persisted so onCreate can reopen the same page next launch.
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putInt("current_page_index", position);
                edit.apply();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.viewPagerTabStrip);
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);

        mTrackerStatusText      = (TextView) mPagesView.findViewById(R.id.trackerStatusTextView);
        mTrackerEnableSwitch    = (Switch)   mPagesView.findViewById(R.id.trackerEnableSwitch);
        // Commits synchronously and then blocks the UI thread for 250 ms before deciding about the
        // service; the new value is passed in directly instead of being read back.
        mTrackerEnableSwitch.setOnCheckedChangeListener((compoundButton, value) -> {
                        boolean prevValue = mPrefs.getBoolean("reports_enabled", true);
                        log.debug("mTrackerEnableSwitch.OnCheckedChangeListener(): " + prevValue + " -> " + value);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean("reports_enabled", value);
                        editor.commit();
                        final long timeout = 250;
                        try {
							Thread.sleep(timeout);
						} catch (InterruptedException e) { }
                        enableTrackerService(isTrackerServiceEnabled(value));
                        // The location-off warning is shown only when reporting changes from off
                        // to on.
                        if (prevValue == false)
                            checkLocationEnabledness();
                    	updateControls(bestRecentLocation());
                    	// Reaches the service only if it is running, as does every
                    	// sendTrackerServiceMessage call.
                    	broadcastPrefsUpdate();
                    }
        );
        mTrackerDetailsText     = (TextView) mPagesView.findViewById(R.id.trackerDetailsTextView);

        mLocationStatusText     = (TextView) mPagesView.findViewById(R.id.locationStatusTextView);
        mLocationDetailsText    = (TextView) mPagesView.findViewById(R.id.locationDetailsTextView);
        mLocationDetails2Text   = (TextView) mPagesView.findViewById(R.id.locationDetails2TextView);
        mLocationDetailsButton  = (Button)   mPagesView.findViewById(R.id.locationDetailsButton);

        mImeiText               = (TextView) mPagesView.findViewById(R.id.imeiTextView);
        mImeiText.setText(getImei());

        mVersionText            = (TextView) mPagesView.findViewById(R.id.versionTextView);
        mVersionText.setText(String.format(getResources().getString(R.string.tracker_version_text), TrackerUtils.getVersionName(this)));

        mTrackerLocationIcon    = (ImageView) mPagesView.findViewById(R.id.trackerLocation);

        mHeaderButton	        = (Button)    mPagesView.findViewById(R.id.headerButton);
        mHeaderLocationIcon     = (ImageView) mPagesView.findViewById(R.id.headerLocation);
        // Tapping the header icon recentres the live map on the best fix.
        mHeaderLocationIcon.setOnClickListener(v -> {
        		updateMapLocation(bestRecentLocation(), CameraUpdateType.animate);
        	});

        mLocationText           = (TextView)  mPagesView.findViewById(R.id.locationTextView);

        mMapView                = (MapView)   mPagesView.findViewById(R.id.mapView);
        mMapView.setTilesScaledToDpi(true);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);

        mStartGpx               = (ImageView) mPagesView.findViewById(R.id.startGpx);
        mPauseGpx               = (ImageView) mPagesView.findViewById(R.id.pauseGpx);
        mStartGpx.setVisibility(mPrefs.getBoolean("gpx_enabled", false) ? View.INVISIBLE : View.VISIBLE);
        mPauseGpx.setVisibility(mPrefs.getBoolean("gpx_enabled", false) ? View.VISIBLE : View.INVISIBLE);

        mEnableReports          = (ImageView) mPagesView.findViewById(R.id.enableReports);
        mDisableReports         = (ImageView) mPagesView.findViewById(R.id.disableReports);
        updateReportsButtons();

        // Does no location work of its own. It stores the consumer the overlay passes in so
        // updateMapLocation can push fixes to it, and answers last-known queries with
        // bestRecentLocation.
        mMyLocationProvider = new IMyLocationProvider() {
        	public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        		mMyLocationConsumer = myLocationConsumer; return true;
        	}
        	public void stopLocationProvider() 		{ mMyLocationConsumer = null; 	}
        	public Location getLastKnownLocation ()	{ return bestRecentLocation(); 	}
        	public void destroy()                   { }
        };
        // enableMyLocation starts the provider, which is where mMyLocationConsumer gets set;
        // follow mode is off so only updateMapLocation moves the camera.
        mLocationOverlay = new MyLocationNewOverlay(mMyLocationProvider, mMapView);
        mLocationOverlay.setDrawAccuracyEnabled(true);
        mLocationOverlay.enableMyLocation();
        mLocationOverlay.disableFollowLocation();
        mLocationOverlay.setEnabled(true);

        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        mMapView.getOverlays().add(mLocationOverlay);
        mLocationOverlay.enableMyLocation();

        mMessagesListView       = (ListView) mPagesView.findViewById(R.id.messagesListView);
        mMessagesCursorAdapter  = new MessagesCursorAdapter(this, mMessagesDbHelper.getAllMessagesCursor());
        mMessagesListView.setAdapter(mMessagesCursorAdapter);
        // Selects the tapped message, moves the history day to its timestamp and switches to the
        // history page, whose page listener then redraws the markers with that message's info
        // window open.
        mMessagesListView.setOnItemClickListener((adapterView, view, pos, id) -> {
        	log.debug("messages setOnItemClickListener pos " + pos + " id " + id);
        	Message message = mMessagesDbHelper.getMessage(id);
        	if (message != null) {
        		mHistoryPeriodCalendar.setTimeInMillis(message.timestamp);
        		mHistorySelectedMessage = message;
        		mHistoryPeriodTextView.setText(TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));
            	mViewPager.setCurrentItem(mPagerAdapter.PAGE_HISTORY);
        	}
    	});

        mMessagesEditText = (EditText) mPagesView.findViewById(R.id.messageEditText);
        // Hides the soft keyboard whenever the input loses focus.
        mMessagesEditText.setOnFocusChangeListener((v, hasFocus) -> {
        	if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(mMessagesEditText.getWindowToken(), 0);
        	}
    	});

        // A single drawable shared by every history marker.
        mMessageMarkerIcon      = ContextCompat.getDrawable(this, R.drawable.ic_message_map);
        mMessageLocationIcon     = (ImageView) mPagesView.findViewById(R.id.messageLocation);

        mHistoryPeriodTextView  = (TextView)  mPagesView.findViewById(R.id.historyPeriodTextView);
        mHistoryMapView         = (MapView)   mPagesView.findViewById(R.id.historyMapView);
        mHistoryMapView.setTilesScaledToDpi(true);
        mHistoryMapView.setTileSource(TileSourceFactory.MAPNIK);
        mHistoryMapView.setBuiltInZoomControls(false);
        mHistoryMapView.setMultiTouchControls(true);
    	// Lets the first fix and zoom below position the history map unless markers are drawn.
    	mHistoryMapViewCenterSet = false;
    	mHistoryMapViewZoomSet   = false;

        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));

    	// At this point the fused client is usually still connecting, so this fix comes from the
    	// seeded network or GPS slots.
    	Location location = bestRecentLocation();
    	updateMapLocation(location, CameraUpdateType.none);
		updateMapZoom(location);
        updateControls(location);
        // Asks a running service for a TRACKER_UI broadcast; if it is not running, the request is
        // dropped.
        requestUIUpdate();
        log.debug("SDK_INT: " + Build.VERSION.SDK_INT + ", BRAND: " + Build.BRAND + ", DEVICE: " + Build.DEVICE + ", HARDWARE: " + Build.HARDWARE);

        historyShowMessageLocations(mHistoryPeriodCalendar.getTime(), mHistorySelectedMessage);

    	// Reopens the page saved in preferences; onRestoreInstanceState may override it
    	// afterwards.
    	mViewPager.setCurrentItem(mPrefs.getInt("current_page_index", 0));

        if (mPrefs.getBoolean("log_enabled", false))
        	showDebugModeAlert();
    }

    /**
     * Closes info windows and removes every overlay from the history map, then adds one marker per
     * message on the given day that has a location, tracking their bounding box. With markers, it
     * fits the box at twice its size and optionally centres on the selected message; with none,
     * the map keeps its view but shows no markers.
     */
    private void historyShowMessageLocations(Date date, Message selectedMessage) {
        // The extremes start inverted so the first located message sets both bounds of each axis.
        double minLongitude = Double.MAX_VALUE,  maxLongitude = -Double.MAX_VALUE;
        double minLatitude  = Double.MAX_VALUE,  maxLatitude  = -Double.MAX_VALUE;
        Cursor cursor = mMessagesDbHelper.getMessagesCursor(date);
        InfoWindow.closeAllInfoWindowsOn(mHistoryMapView);
        mHistoryMapView.getOverlays().clear();
        int markerCount = 0;
        while (cursor.moveToNext()) {
        	Message message = MessagesDbHelper.parseMessage(cursor);
        	log.debug("historyShowMessageLocations(): " + message.formatDateTime() + " " + message.text);
        	// parseMessage gives a message saved without a location an empty Location (provider "")
        	if (message.location != null && !"".equals(message.location.getProvider())) {
        		minLongitude = Math.min(minLongitude, message.location.getLongitude());
        		maxLongitude = Math.max(maxLongitude, message.location.getLongitude());
        		minLatitude  = Math.min(minLatitude,  message.location.getLatitude());
        		maxLatitude  = Math.max(maxLatitude,  message.location.getLatitude());
        		Marker marker = new Marker(mHistoryMapView);
        		marker.setIcon(mMessageMarkerIcon);
        		marker.setPosition(new GeoPoint(message.location.getLatitude(), message.location.getLongitude()));
        		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        		marker.setTitle(message.formatDateTime());
        		// Newlines become <br> so multi-line text keeps its breaks in the HTML-rendered
        		// info window.
        		marker.setSnippet(message.text.replace("\n","<br>"));
        		// Opens the info window of the marker that matches the selected message by
        		// Message.equals.
        		if (message.equals(selectedMessage))
        			marker.showInfoWindow();
    			mHistoryMapView.getOverlays().add(marker);
    			++markerCount;
        	}
        }
        cursor.close();
    	// BoundingBox takes north, east, south and west in that order; increaseByScale(2f) doubles
    	// both spans around the centre so markers sit away from the edges.
    	log.debug("historyShowMessageLocations(): " + markerCount + " " + new BoundingBox(minLatitude, maxLongitude, maxLatitude, minLongitude).increaseByScale(2f));
        if (markerCount > 0) {
            zoomToBoundingBox(mHistoryMapView, new BoundingBox(minLatitude, maxLongitude, maxLatitude, minLongitude).increaseByScale(2f));
            // Centring after the zoom overrides the box centre with the selected message's
            // position.
            if (selectedMessage != null && selectedMessage.location != null)
            	mHistoryMapView.getController().setCenter(new GeoPoint(selectedMessage.location.getLatitude(), selectedMessage.location.getLongitude()));
        	// Marks the history map as placed so live fixes in updateMapLocation and updateMapZoom
        	// leave it alone.
        	mHistoryMapViewCenterSet = true;
        	mHistoryMapViewZoomSet   = true;
        }
        mHistoryMapView.invalidate();
    }

    public void zoomToBoundingBox (MapView mapView, BoundingBox boundingBox) {
    	// ±85.0511° is the latitude limit of the Web Mercator projection that the tiles use.
    	BoundingBox bbIdeal = new BoundingBox(85.05112877980659, -180, -85.05112877980659, 180); // the ideal bounding box to cover the whole planet (world map zoom)

    	// Zoom is the base-2 logarithm of the world span over the box span, rounded up. Example: a
    	// 0.1° latitude span gives 170.1 / 0.1 = 1701, log2 ≈ 10.73, so 11; a 0.2° longitude span
    	// gives 1800, ≈ 10.81, so 11.
    	double latitudeZoom  = Math.ceil(Math.log(bbIdeal.getLatitudeSpan()  / boundingBox.getLatitudeSpan())  / Math.log(2));
    	double longitudeZoom = Math.ceil(Math.log(bbIdeal.getLongitudeSpan() / boundingBox.getLongitudeSpan()) / Math.log(2));

    	final IMapController mapController = mapView.getController();
    	// The smaller of the two levels is used so the box's wider axis, relative to the world,
    	// sets the zoom.
    	mapController.setZoom((int) (latitudeZoom < longitudeZoom? latitudeZoom : longitudeZoom));
        mapView.getController().setCenter(new GeoPoint(boundingBox.getCenter().getLatitude(), boundingBox.getCenter().getLongitude()));
    }

    /**
     * Click handler. It opens on the current history day; picking a date keeps the current time of
     * day, clears the selection and redraws with no info window open.
     */
    public void historyDatePicker(View view) {
		DatePickerDialog dialog = new DatePickerDialog(
			this,
			(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) -> {
	        	Calendar calendar = Calendar.getInstance();
	        	calendar.set(year, monthOfYear, dayOfMonth);
	        	mHistoryPeriodCalendar = calendar;
	    		mHistoryPeriodTextView.setText(TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));
	    		Date date = mHistoryPeriodCalendar.getTime();
	    		mHistorySelectedMessage = null;
	        	historyShowMessageLocations(date, null);
			},
			mHistoryPeriodCalendar.get(Calendar.YEAR),
			mHistoryPeriodCalendar.get(Calendar.MONTH),
			mHistoryPeriodCalendar.get(Calendar.DAY_OF_MONTH)
		);
		dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		log.debug("onSaveInstanceState()");
        // The page is saved here as well as in preferences; onRestoreInstanceState reads this
        // copy.
        savedInstanceState.putInt("current_page_index", mViewPager.getCurrentItem());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		log.debug("onRestoreInstanceState(): " + savedInstanceState);
		if (savedInstanceState != null)
			mViewPager.setCurrentItem(savedInstanceState.getInt("current_page_index"));
    }

    /**
     * Continue does nothing. Disable turns log_enabled off and asks a running service to reload
     * its preferences.
     */
    public void showDebugModeAlert() {
    	new AlertDialog.Builder(this)
        .setMessage(getResources().getString(R.string.debug_mode_alert_text))
        .setTitle(R.string.debug_mode_alert_title)
        .setPositiveButton(R.string.debug_mode_alert_continue, (dialog, id) -> { })
        .setNegativeButton(R.string.debug_mode_alert_disable,  (dialog, id) -> {
    		SharedPreferences.Editor edit = mPrefs.edit();
    		edit.putBoolean("log_enabled", false);
    		edit.apply();
    		sendTrackerServiceMessage("refresh_prefs");
        	})
        .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Spanned fromHtml(String html) {
		Spanned result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
	        result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
	        result = Html.fromHtml(html);
        return result;
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called even for handled items, so the method returns whatever the base class
        // gives.
        switch (item.getItemId()) {
	        case R.id.action_about:
	            showAbout(null);
	            break;
	        case R.id.action_readme:
	        	showReadme(null);
	        	break;
	        case R.id.action_settings:
	            Intent intent = new Intent(this, TrackerPreferenceActivity.class);
	            startActivity(intent);
	            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The message TextView exists only after show(), so links are made clickable after the dialog
     * is displayed.
     */
    public void showReadme(View view) {
    	TextView messageText = (TextView) new AlertDialog.Builder(this)
        .setMessage      (fromHtml(String.format(getResources().getString(R.string.readme_dialog_text), getImei())))
        .setTitle        (R.string.readme_dialog_title)
        .setPositiveButton(R.string.readme_dialog_close, (dialog, id) -> { })
        .show().findViewById(android.R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same pattern as showReadme, with the version name and IMEI formatted into the text.
     */
    public void showAbout(View view) {
    	TextView messageText = (TextView) new AlertDialog.Builder(this)
        .setMessage      (fromHtml(String.format(getResources().getString(R.string.about_dialog_text), TrackerUtils.getVersionName(this), getImei())))
        .setTitle        (R.string.about_dialog_title)
        .setPositiveButton(R.string.about_dialog_close, (dialog, id) -> { })
        .show().findViewById(android.R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The positive button repeats the wait and the negative one sends as is; a null fix shows 9000
     * in place of an accuracy.
     */
    public void showLowAccuracyWarning(Location location, Runnable ignoreFn, Runnable repeatFn) {
    	new AlertDialog.Builder(this)
        .setMessage      (String.format(getResources().getString(R.string.low_accuracy_warning_dialog_text), (location != null)? (int)location.getAccuracy() : 9000))
        .setTitle        (R.string.low_accuracy_warning_dialog_title)
        .setPositiveButton(R.string.low_accuracy_warning_repeat,      (dialog, id) -> repeatFn.run())
        .setNegativeButton(R.string.low_accuracy_warning_send_as_is,  (dialog, id) -> ignoreFn.run())
        .show();
    }

    /**
     * Same two choices as the low-accuracy warning, using the undetermined-location texts.
     */
    public void showLocationUnavailableWarning(Location location, Runnable ignoreFn, Runnable repeatFn) {
    	new AlertDialog.Builder(this)
        .setMessage      (String.format(getResources().getString(R.string.location_details_undetermined), (location != null)? (int)location.getAccuracy() : 9000))
        .setTitle        (R.string.location_text_undetermined)
        .setPositiveButton(R.string.low_accuracy_warning_repeat,      (dialog, id) -> repeatFn.run())
        .setNegativeButton(R.string.low_accuracy_warning_send_as_is,  (dialog, id) -> ignoreFn.run())
        .show();
    }

    /**
     * The positive button opens location settings with request code 1; the negative button's label
     * comes from the caller and runs ignoreFn.
     */
    public void showLocationOffWarning(int ignoreButtonText, Runnable ignoreFn) {
    	log.debug("showLocationOffWarning(): " + getResources().getString(R.string.gps_disabled_help_text));
    	new AlertDialog.Builder(this)
        .setMessage		  (getResources().getString(R.string.gps_disabled_help_text))
        .setTitle         (R.string.gps_disabled_help_title)
        .setPositiveButton(R.string.gps_disabled_help_change_settings, (dialog, id) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1))
        .setNegativeButton(ignoreButtonText,                           (dialog, id) -> ignoreFn.run())
        .show();
    }

	public void mapZoomIn (View view) { mMapView.getController().zoomIn ();	}
	public void mapZoomOut(View view) { mMapView.getController().zoomOut(); }

	public void historyMapZoomIn (View view) { mHistoryMapView.getController().zoomIn ();	}
	public void historyMapZoomOut(View view) { mHistoryMapView.getController().zoomOut(); }

	/**
	 * apply updates the in-memory preferences at once, so isTrackerServiceEnabled below already
	 * sees gpx_enabled as true.
	 */
	public void startGpx(View view) {
		mStartGpx.setVisibility(View.INVISIBLE);
		mPauseGpx.setVisibility(View.VISIBLE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("gpx_enabled", true);
        edit.apply();
        enableTrackerService(isTrackerServiceEnabled());
        broadcastPrefsUpdate();
	}

	/**
	 * enableTrackerService never stops the service, so pausing only refreshes the UI and tells a
	 * running service to reload its preferences.
	 */
	public void pauseGpx(View view) {
		mStartGpx.setVisibility(View.VISIBLE);
		mPauseGpx.setVisibility(View.INVISIBLE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("gpx_enabled", false);
        edit.apply();
        enableTrackerService(isTrackerServiceEnabled());
        broadcastPrefsUpdate();
	}

    @Override
    public void onResume() {
		log.debug("onResume()");
        super.onResume();
        checkLocationEnabledness();
        requestPreciseLocation();
    	Location location = bestRecentLocation();
        updateControls(location);
     	mHistoryMapViewCenterSet = false;
    	mHistoryMapViewZoomSet   = false;
        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));
    	updateMapLocation(location, CameraUpdateType.move);
		updateMapZoom(location);
		historyShowMessageLocations(mHistoryPeriodCalendar.getTime(), mHistorySelectedMessage);
    }

    /**
     * Warns only when the service would run and both GPS and network providers are disabled; the
     * fused client is not considered.
     */
    public void checkLocationEnabledness() {
        if (isTrackerServiceEnabled() &&
        	!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
			!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            showLocationOffWarning(R.string.gps_disabled_help_close, () -> { });
    }

    /**
     * Sent only to this package and only while the service runs; otherwise the message is dropped.
     */
    public void sendTrackerServiceMessage(String messageText) {
    	if (isTrackerServiceRunning()) {
    		Intent intent = new Intent();
    		intent.setAction("com.wellaria.tracker.TRACKER_SERVICE");
    		intent.setPackage(getPackageName());
    		intent.putExtra("message", messageText);
    		sendBroadcast(intent);
    	}
    }

    public void broadcastPrefsUpdate() { sendTrackerServiceMessage("refresh_prefs"); }

    protected void requestUIUpdate() { sendTrackerServiceMessage("update_ui"); }

    private void requestPreciseLocationFromTrackerService() { sendTrackerServiceMessage("request_precise_location"); }

    @SuppressWarnings("deprecation")
	public String getImei() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return TrackerUtils.getImei(mPrefs, telephonyManager);
    }

    /**
     * Any one of four reasons keeps the service wanted; each call runs two database queries.
     */
    public boolean isTrackerServiceEnabled() { return mPrefs.getBoolean("reports_enabled", true) || mPrefs.getBoolean("gpx_enabled", false) || hasUnsentMessages() || hasQueuedReports(); }

    /**
     * Same test with the switch's new value in place of the stored reports_enabled.
     */
    public boolean isTrackerServiceEnabled(boolean trackerEnabled) { return trackerEnabled || mPrefs.getBoolean("gpx_enabled", false) || hasUnsentMessages() || hasQueuedReports(); }

    /**
     * When enabled and not running, the service is started and the UI refreshed; when enabled and
     * already running, nothing happens; when disabled, only the UI is refreshed and the service is
     * never stopped.
     */
    public void enableTrackerService(boolean enabled) {
    	log.debug("enableTrackerService(" + enabled + ")");
        if (enabled) {
	        if (!isTrackerServiceRunning()) {
	             startService(mTrackerServiceIntent);
	             forceUIUpdate();
	        }
        } else {
        	forceUIUpdate();
	    }
    }

    /**
     * Goes to this activity's own receiver. With no counter extras, it sets sentReportCount and
     * pendingReportCount to 0 until the service's next TRACKER_UI; a null best fix is ignored on
     * receipt.
     */
    public void forceUIUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.wellaria.tracker.TRACKER_UI");
        intent.setPackage(getPackageName());
        intent.putExtra("location", bestRecentLocation());
        sendBroadcast(intent);
    }

    /**
     * Matches running services by TrackerService's class name.
     */
    public boolean isTrackerServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

	@Override
    protected void onPause() {
     	mHistoryMapViewCenterSet = false;
    	mHistoryMapViewZoomSet   = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
     	mHistoryMapViewCenterSet = false;
    	mHistoryMapViewZoomSet   = false;
        unregisterReceiver(mBroadcastReceiver);
        removeContinousLocationUpdates();
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

}

/* CHECKSTYLE:ON */
