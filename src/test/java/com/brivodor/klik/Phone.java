package com.brivodor.klik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Test set-up of the simulated phone: the maker's brand, permissions and the camera folder. */
final class Phone {

    static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    private Phone() {
    }

    /**
     * Makes the simulated phone one of the maker's, so tests begin behind the brand check. Its
     * display shows a frame only when the clock has moved on to it, so animations take their time.
     */
    static void useMakersBrand() throws ReflectiveOperationException {
        Field brand = MainActivity.class.getDeclaredField("BRAND_ESSENTIAL");
        brand.setAccessible(true);
        ShadowBuild.setBrand((String) brand.get(null));
        ShadowChoreographer.setPaused(true);
        new File("/mnt/sdcard/DCIM/Camera").mkdirs();
    }

    /**
     * Makes the simulated phone one of the maker's, with the camera's permissions and the location
     * granted: where most tests begin.
     */
    static void useMakersBrandWithPermissions() throws ReflectiveOperationException {
        useMakersBrand();
        grant(CAMERA_PERMISSIONS);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Lets the phone run for the given time: the clock moves a camera frame at a time, and the
     * main and the app's background loopers finish what is due after each step.
     */
    static void run(long millis) {
        for (long t = 0; t < millis; t += 33) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the 360 view's transitions, which step every 5 ms on the app's background thread. */
    static void animate(MainActivity activity, long millis) {
        shadowOf(activity.getBackgroundHandler().getLooper()).idleFor(Duration.ofMillis(millis));
        run(33);
    }

    static int[] answers(String[] permissions, boolean cameraGranted, boolean locationGranted) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean location = Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]);
            results[i] = (location ? locationGranted : cameraGranted)
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return results;
    }

    /**
     * Installs the phone's media provider (the MediaStore stand-in); it knows the files scanned
     * into it afterwards.
     */
    static void mediaStore() {
        org.robolectric.Robolectric.setupContentProvider(
                com.brivodor.klik.host.PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);
    }

    /** Deletes the files the app had the phone's media scanner scan. */
    static void deleteScannedFiles() {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            new File(path).delete();
        }
    }

    /**
     * Runs the phone until the condition holds, giving the app's worker threads (which run in real
     * time) a moment between steps. Fails after ten seconds of real time.
     */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            run(33);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The phone never reached the expected state");
        }
    }
}
