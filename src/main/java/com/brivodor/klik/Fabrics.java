/*
 * Starts Fabric with the Answers and Crashlytics kits for the given context, logs the device build
 * fingerprint, and attaches that fingerprint to crash reports under a build-number key.
 */
package com.brivodor.klik;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class Fabrics {
    private static final String TAG = "KLIK>Fabrics";
    private static final String BUILD_NUMBER_KEY = "BUILD_NUMBER";

    private Fabrics() {
    }

    public static void configure(@NonNull final Context context) {
        Log.v(TAG, "enabling crash reporting: true");
        Log.v(TAG, "Build Fingerprint: " + Build.FINGERPRINT);
        Fabric.with(context, new Answers(), new Crashlytics());
        // Called after Fabric.with, which starts the Crashlytics kit that records this value.
        Crashlytics.setString(BUILD_NUMBER_KEY, Build.FINGERPRINT);
    }
}
