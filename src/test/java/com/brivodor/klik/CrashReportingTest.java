package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.brivodor.score.lib.SimulatedAccessory;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    private Thread.UncaughtExceptionHandler mHostHandler;
    private Throwable mHandedOn;

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        mHostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The phone runtime's default handler, which would end the app: here it keeps the crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> mHandedOn = ex);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mHostHandler);
        SimulatedAccessory.detach();
        Phone.deleteScannedFiles();
    }

    /**
     * Crash reporting is set up at start with the build fingerprint; a crash during a
     * recording stops it, so the video is saved and scanned.
     */
    @Test
    public void crashStopsTheRecording() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNotNull(Answers.getInstance());
        Map<String, String> keys = ReflectionHelpers.getField(Fabric.getKit(Crashlytics.class),
                "mKeys");
        assertEquals(Build.FINGERPRINT, keys.get("BUILD_NUMBER"));

        Phone.run(1000);
        activity.findViewById(R.id.switch_video).performClick();
        Phone.run(1000);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(1000);
        crash();
        Phone.run(300);
        assertEquals(View.GONE, activity.findViewById(R.id.recording_length).getVisibility());
        String video = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(new File(video).length() > 0);
    }

    /** A crash powers the 360 accessory down. */
    @Test
    public void crashPowersTheAccessoryDown() throws InterruptedException {
        SimulatedAccessory.attach();
        // The manifest's provider starts the Facebook SDK at app start on the phone.
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "com.brivodor.klik.FacebookInitProvider");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Phone.runUntil(SimulatedAccessory::isPowered);
        crash();
        assertFalse(SimulatedAccessory.isPowered());
    }

    /**
     * What the runtime does when the main thread dies of an exception; the app's handler passes
     * it on to the runtime's.
     */
    private void crash() {
        Thread main = Thread.currentThread();
        RuntimeException crash = new RuntimeException("crash");
        main.getUncaughtExceptionHandler().uncaughtException(main, crash);
        assertSame(crash, mHandedOn);
    }
}
