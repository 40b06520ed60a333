/*
 * Keeps a process-wide count of captures still being saved, so that closing the camera can wait
 * for them. Capture code raises the count with addAndGet and lowers it with decrementAndGet, which
 * wakes any waiter once the count drops to zero or below. blockingTeardown waits on that count for
 * up to six seconds, then closes the ClearSight processor if the camera set it up, and then the
 * camera. The count's AtomicInteger doubles as the monitor for wait and notifyAll, so both sides
 * lock it.
 */
package com.brivodor.klik.camera;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;

import com.brivodor.klik.Camera;

import java.util.concurrent.atomic.AtomicInteger;

import org.quateza.snapcam.filter.ClearSightImageProcessor;

public class CaptureStateManager {

    private static final String TAG = "KLIK>CaptureState";

    private final AtomicInteger mCaptureCount = new AtomicInteger();

    private CaptureStateManager() {

    }

    /**
     * Blocks the caller thread until any pending captures have finished
     * saving, waiting at most six seconds.
     *
     * @return whether captures are still pending afterwards
     */
    private boolean blockUntilProcessingComplete() {
        // Holding the lock is required to call wait, and it stops a decrement from slipping its
        // notifyAll in between the pending check and the wait.
        synchronized (mCaptureCount) {
            if (isCapturePending()) {
                Log.v(TAG, "Waiting for " +
                        getCaptureCount() + " images to finish saving");
                try {
                    mCaptureCount.wait(6000);
                    Log.d(TAG, "Exiting wait for images to finish saving");

                    // Once the wait ends, whether by notifyAll or by the timeout, the count is
                    // forced to zero. The result below is therefore true only if the wait was
                    // interrupted.
                    mCaptureCount.set(0);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrupted while waiting for images to finish saving");
                }
            }
            return isCapturePending();
        }
    }

    @NonNull
    public static CaptureStateManager getInstance() {
        // Holder is loaded only on the first call, so the instance is created lazily, and JVM
        // class initialization yields a single instance even with concurrent first calls.
        return Holder.INSTANCE;
    }

    private boolean isCapturePending() {
        return getCaptureCount() > 0;
    }

    public int addAndGet(int count) {
        final int newValue = mCaptureCount.addAndGet(count);
        Log.v(TAG, "Adding image count by " + count + " to " + newValue);
        return newValue;
    }

    /**
     * Blocks the calling thread until any pending captures are complete and
     * tears down the currently open camera.  This should only be called
     * on the UI thread.
     */
    @UiThread
    public boolean blockingTeardown(@NonNull Camera camera, ClearSightImageProcessor clearsight) {

        // The wait runs first, so the ClearSight processor and camera are closed only after
        // pending saves finish or six seconds pass.
        boolean captureAttemptFlag = blockUntilProcessingComplete();
        if(camera.isClearSightSetup()) {
            clearsight.close();
        }
        camera.closeCamera();
        return captureAttemptFlag;
    }

    public int decrementAndGet(int count) {
        synchronized (mCaptureCount) {
            // The absolute value makes any argument a decrement: decrementAndGet(-2) and
            // decrementAndGet(2) both subtract 2.
            int newValue = mCaptureCount.addAndGet(-Math.abs(count));
            Log.v(TAG, "Decrementing image count by " + count + " to " + newValue);
            // Notifying at zero or below, not only at exactly zero, still wakes the waiting
            // teardown if more decrements than increments arrive.
            if (newValue <= 0) {
                mCaptureCount.notifyAll();
            }
            return newValue;
        }
    }

    public int getCaptureCount() {
        return mCaptureCount.get();
    }

    public void reset() {
        mCaptureCount.set(0);
    }

    private static class Holder {
        private static final CaptureStateManager INSTANCE = new CaptureStateManager();
    }

}
