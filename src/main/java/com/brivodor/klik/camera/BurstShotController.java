/*
 * Tracks the state of a burst capture across threads. A long press on the shutter starts the
 * burst, each completed capture is counted, and each saved image's path is collected. Releasing
 * the shutter ends the burst at once only if at least MIN_BURST_CAPTURES shots are already taken.
 * Otherwise the burst stays active until incrementBurstCaptureCount reaches the minimum.
 * isBurstSaveComplete then reports done once every counted capture has a saved path, and reset
 * clears counters and paths for the next burst.
 */
package com.brivodor.klik.camera;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BurstShotController {
    private static final String TAG = "KLIK>" + BurstShotController.class.getSimpleName();

    public static final int BURST_BUFFER_SIZE = 10;
    public static final int MIN_BURST_CAPTURES = 3;
    private final AtomicBoolean isShutterLongPressed = new AtomicBoolean();
    private final AtomicBoolean isCapturingBurst = new AtomicBoolean();
    private final AtomicInteger captureCount = new AtomicInteger();
    private final AtomicInteger savingCount = new AtomicInteger();
    /**
     * Guarded by this object's monitor: every method that reads or changes the list is
     * synchronized, since ArrayList itself does not synchronize access.
     */
    private final List<String> savedPaths = new ArrayList<>();

    public int getBurstCaptureCount() {
        return captureCount.get();
    }

    public synchronized String[] getBurstSavedPaths() {
        return savedPaths.toArray(new String[savedPaths.size()]);
    }

    public void incrementBurstCaptureCount() {
        // Example: the shutter is released after one shot. The second increment gives 2 and leaves
        // the burst running; the third gives 3 with the shutter up and ends it. While the shutter
        // is still held, the count alone never ends the burst.
        if (captureCount.incrementAndGet() >= MIN_BURST_CAPTURES && !isShutterLongPressed()) {
            isCapturingBurst.set(false);
        }
    }

    public int incrementBurstSavingCount() {
        return savingCount.incrementAndGet();
    }

    public synchronized boolean isBurstSaveComplete() {
        // A burst that is still capturing is never complete, even if every capture so far has been
        // saved.
        return !isCapturingBurst() && captureCount.get() == savedPaths.size();
    }

    public boolean isCapturingBurst() {
        return isCapturingBurst.get();
    }

    public boolean isShutterLongPressed() {
        return isShutterLongPressed.get();
    }

    public synchronized void onBurstSaved(@NonNull Uri file) {
        savedPaths.add(file.getPath());
    }

    /**
     * Clears all burst state.
     */
    public synchronized void reset() {
        isShutterLongPressed.set(false);
        isCapturingBurst.set(false);
        captureCount.set(0);
        savingCount.set(0);
        savedPaths.clear();
    }

    /**
     * Callable on any thread
     *
     * @param isLongPressed boolean is true when long pressed event happened
     */
    public void setShutterLongPressed(boolean isLongPressed) {
        // If the shutter was already long pressed but fewer than the minimum number
        // of burst captures have been taken, keep capturing until they are done.
        boolean waitingForCaptureFinished = isShutterLongPressed.getAndSet(isLongPressed)
                && getBurstCaptureCount() < MIN_BURST_CAPTURES;
        // When the release comes too early the burst flag is left true, and
        // incrementBurstCaptureCount clears it once the minimum is reached.
        if (!waitingForCaptureFinished) {
            isCapturingBurst.set(isLongPressed);
        }
    }
}
