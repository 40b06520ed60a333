/*
 * Requests and releases a timed CPU boost through a PerfEngine instance that is fetched on first
 * use, and logs whether each call succeeded. A result of -1 marks failure for both acquire and
 * release.
 */
package com.brivodor.klik;

import android.util.Log;

/**
 * Simple wrapper for the performance API
 */

public class BoostWrapper {
    private static final String TAG = "KLIK>BoostWrapper";

    private static final int PERF_LOCK_REQUEST_FAILURE = -1;

    private static final int MPCTLV3_TOGGLE_POWER_COLLAPSE = 0x40400000;

    private static final int SCHED_BOOST = 0x40C00000;

    /**
     * Filled on first use by getPerfEngine and reused afterwards; no other code reads it directly.
     */
    private static PerfEngine mPerformance;
    private BoostWrapper() {}

    /**
     * Acquires a perf lock boosting all cores.
     * @param durationMs how long the boost should last, in milliseconds.
     */
    static void boostAllCores(int durationMs) {
        // Each of the two settings constants is passed with a value of 1 after the duration, and
        // the return code is only compared with the failure sentinel.
        int result = getPerfEngine().perfLockAcquire(durationMs,
                MPCTLV3_TOGGLE_POWER_COLLAPSE, 1, SCHED_BOOST, 1);

        if (result != PERF_LOCK_REQUEST_FAILURE) {
            Log.i(TAG, "Boosting all CPUs for " + durationMs + " ms");
        } else {
            Log.w(TAG, "Request to boost CPUs failed");
        }
    }

    private static PerfEngine getPerfEngine() {
        if (mPerformance == null) {
            mPerformance = PerfEngine.getInstance();
        }

        return mPerformance;
    }

    public static void releaseBoost() {
        int result = getPerfEngine().perfLockRelease();
        if (result != PERF_LOCK_REQUEST_FAILURE) {
            Log.i(TAG, "Released CPU boost");
        } else {
            Log.w(TAG, "Request to release CPU boost failed");
        }
    }
}
