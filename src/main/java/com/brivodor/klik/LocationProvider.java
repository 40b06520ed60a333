package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Keeps the latest location for geotagging captures. Updates run only between startListening and
 * stopListening, and only while the location permission is granted and the geotag setting is on;
 * both are checked here, since the activity starts listening before it asks for permissions.
 */
public class LocationProvider implements Settings.SettingsListener {
    private static final String TAG = "KLIK>LocationProvider";
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    private static final long MIN_UPDATE_INTERVAL_MS = 5000;
    private static final float MIN_UPDATE_DISTANCE_M = 10f;

    private final MainActivity mActivity;
    private final Settings mSettings;
    private final String mGeotagKey;
    private final LocationManager mLocationManager;

    /** Listening was asked for by the lifecycle. */
    private boolean mStarted;
    /** Updates are registered with the LocationManager. */
    private boolean mListening;
    @Nullable private volatile Location mLatestLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLatestLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationProvider(@NonNull MainActivity activity) {
        mActivity = activity;
        mSettings = activity.getSettings();
        mGeotagKey = activity.getString(R.string.settings_key_geotag);
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Turning geotag on or off (also after a location-only permission request) takes effect
        // at once.
        mSettings.addListener(this);
    }

    public synchronized void startListening() {
        mStarted = true;
        updateListening();
    }

    public synchronized void stopListening() {
        mStarted = false;
        updateListening();
    }

    /** Stops the updates for good. */
    public void release() {
        // Outside this lock: Settings calls onChange while holding its own.
        mSettings.removeListener(this);
        stopListening();
    }

    /**
     * The latest location, or null while geotagging is off, not permitted or not started. A
     * permission granted since listening was asked for is picked up here.
     */
    @Nullable
    public synchronized Location getLatestLocation() {
        updateListening();
        return mListening ? mLatestLocation : null;
    }

    private boolean isGeotagAllowed() {
        // Geotag defaults to on, as in SettingsUI.
        return mActivity.hasLocationPermission() && mSettings.getBoolean(mGeotagKey, true);
    }

    @SuppressLint("MissingPermission") // isGeotagAllowed checks it
    private void updateListening() {
        boolean listen = mStarted && isGeotagAllowed();
        if (listen == mListening) {
            return;
        }
        mListening = listen;
        if (!listen) {
            mLocationManager.removeUpdates(mLocationListener);
            mLatestLocation = null;
            return;
        }
        for (String provider : PROVIDERS) {
            if (!mLocationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location last = mLocationManager.getLastKnownLocation(provider);
            Location latest = mLatestLocation;
            if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                mLatestLocation = last;
            }
            mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS,
                    MIN_UPDATE_DISTANCE_M, mLocationListener, Looper.getMainLooper());
        }
        Log.v(TAG, "Location updates started");
    }

    @Override
    public void onChange(String key, boolean value) {
        if (mGeotagKey.equals(key)) {
            synchronized (this) {
                updateListening();
            }
        }
    }

    @Override
    public void onChange(String key, int value) {
    }

    @Override
    public void onChange(String key, long value) {
    }

    @Override
    public void onChange(String key, String value) {
    }
}
