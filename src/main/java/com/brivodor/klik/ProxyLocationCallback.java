/*
 * Forwards location availability and result callbacks to a delegate that can be swapped or cleared
 * at any time, so one registered callback can serve changing listeners; while no delegate is set,
 * updates are dropped.
 */
package com.brivodor.klik;

import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class ProxyLocationCallback extends LocationCallback {

    private LocationCallback mCallback = null;

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        if (mCallback != null) {
            mCallback.onLocationAvailability(locationAvailability);
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        if (mCallback != null) {
            mCallback.onLocationResult(result);
        }
    }

    public void setCallback(@Nullable LocationCallback callback) {
        mCallback = callback;
    }
}
