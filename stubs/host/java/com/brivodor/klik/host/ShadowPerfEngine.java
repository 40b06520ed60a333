// Robolectric stand-in for the vendor performance library libperformance (natives of
// com.brivodor.klik.PerfEngine): CPU boost locks are only kept track of.
package com.brivodor.klik.host;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/** Hands out a new lock handle per request; releasing an unknown handle fails with -1. */
@Implements(className = "com.brivodor.klik.PerfEngine", isInAndroidSdk = false)
public class ShadowPerfEngine {
    private static final String TAG = "ShadowPerfEngine";

    private final Set<Integer> mLocks = new HashSet<>();
    private int mNextHandle = 1;

    @Implementation
    protected synchronized int nativeperflockacq(int handle, int durationMs, int[] args) {
        int lock = mNextHandle++;
        mLocks.add(lock);
        Log.d(TAG, "lock " + lock + " for " + durationMs + " ms, " + args.length / 2 + " options");
        return lock;
    }

    @Implementation
    protected synchronized int nativeperflockrel(int handle) {
        return mLocks.remove(handle) ? 0 : -1;
    }

    @Implementation
    protected synchronized void nativedeinit() {
        mLocks.clear();
    }
}
