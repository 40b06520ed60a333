/*
 * Keeps one lazily created instance, which loads the native library once and forwards lock
 * requests to it. The handle returned by each acquire is stored and passed to the next acquire and
 * to release. A failed library load is only logged.
 */
package com.brivodor.klik;

import android.util.Log;

/**
 * Sends performance lock requests through the native "performance" library.
 */
public class PerfEngine {
    private static final String TAG = "KLIK>PerfEngine";

    private static class PerfEngineHolder {
        static final PerfEngine INSTANCE = new PerfEngine();
    }

    /**
     * Starts at 0 and is replaced by whatever the last acquire returned, which is the handle that
     * release passes on.
     */
    private int handle = 0;

    private PerfEngine() {
        try {
            System.loadLibrary("performance");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Could not load generated performance lib");
            e.printStackTrace();
        }
    }

    public static PerfEngine getInstance() {
        return PerfEngineHolder.INSTANCE;
    }

    private native void nativedeinit();

    private native int nativeperflockacq(int handle, int blocking_time, int[] args);

    private native int nativeperflockrel(int handle);

    @Override
    protected void finalize() {
        nativedeinit();
    }

    int perfLockAcquire(int blocking_time, int... optional_args) {
        handle = nativeperflockacq(handle, blocking_time, optional_args);
        return handle;
    }

    int perfLockRelease() {
        return nativeperflockrel(handle);
    }
}
