/*
 * Starts Crashlytics through Fabric and records the device build fingerprint as a custom
 * crash-report key, logging both steps; callers use the single static setup method with a Context.
 */
package com.brivodor.klik;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporting {
    private static final String TAG = "KLIK>CrashReporting";
    private static final String BUILD_NUMBER_KEY = "BUILD_NUMBER";
    /**
     * Private so the class serves only as a static holder.
     */
    private CrashReporting() {
        //not called
    }

    public static void configureCrashReporting(@NonNull Context context) {
        Log.v(TAG, "enabling crash reporting: true");
        
        Log.v(TAG, "Build Fingerprint: "+Build.FINGERPRINT);
        Fabric.with(context, new Crashlytics());
        // Runs after Fabric.with so that Crashlytics is already initialised when the key is
        // stored.
        Crashlytics.setString(BUILD_NUMBER_KEY, Build.FINGERPRINT);
    }
}
