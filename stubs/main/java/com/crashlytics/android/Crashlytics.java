// Stand-in for com.crashlytics.android.Crashlytics (com.crashlytics.sdk.android:crashlytics
// 2.9.x), which was only published in the defunct Fabric repository. Nothing is uploaded: it
// keeps the keys it is given and logs them.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit. Custom keys are attached to every later crash report.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "CrashlyticsCore";

    private final Map<String, String> mKeys = new ConcurrentHashMap<>();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "2.9.5";
    }

    /**
     * Sets a custom key carried by crash reports; ignored (with an error log) until Fabric has
     * started Crashlytics.
     */
    public static void setString(String key, String value) {
        Crashlytics instance = Fabric.isInitialized() ? Fabric.getKit(Crashlytics.class) : null;
        if (instance == null) {
            Log.e(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to "
                    + "setting keys.");
            return;
        }
        instance.mKeys.put(key, value == null ? "" : value);
        Log.i(TAG, "Custom key " + key + " = " + value);
    }
}
