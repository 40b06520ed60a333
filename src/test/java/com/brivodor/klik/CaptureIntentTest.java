/*
 * Robolectric tests that start MainActivity with MediaStore capture intents and check what it
 * hands back to the caller. Each test builds the activity with the request, waits with Phone.run,
 * presses the shutter button and then waits again, either for a fixed span or until a condition
 * holds. The image tests share shoot, which runs that sequence and returns the activity's shadow
 * so its result code and intent can be read. mOutput holds a temp file made by a test, and
 * tearDown deletes it; setUp saves the default uncaught exception handler and tearDown restores
 * it.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.ui.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CaptureIntentTest {
    /**
     * Temp file that a test passes as EXTRA_OUTPUT; it stays null in the write-failure test, so
     * tearDown skips the delete there.
     */
    private File mOutput;
    private Thread.UncaughtExceptionHandler mHostHandler;

    @Before
    public void setUp() throws Exception {
        // The activity installs its own crash handlers as the default; tearDown puts the host's
        // back.
        mHostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Phone.useMakersBrandWithPermissions();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mHostHandler);
        if (mOutput != null) {
            mOutput.delete();
        }
    }

    /**
     * An image capture request returns the photo, written to the caller's EXTRA_OUTPUT, or
     * without one as a thumbnail bitmap in the "data" extra; nothing is added to the media store.
     */
    @Test
    public void imageCaptureReturnsThePhoto() throws Exception {
        mOutput = File.createTempFile("capture", ".jpg");
        // The first shot has an EXTRA_OUTPUT and the second has none, so together they cover both
        // ways a photo can be returned.
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mOutput));
        ShadowActivity activity = shoot(request);
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertTrue(isJpeg(mOutput));

        activity = shoot(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        Bitmap thumbnail = activity.getResultIntent().getParcelableExtra("data");
        assertTrue(thumbnail.getWidth() > 0);
        // After both shots the media scanner shadow has recorded no paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    /**
     * A photo that cannot be written to the caller's EXTRA_OUTPUT, or whose EXTRA_OUTPUT cannot
     * even be opened (no provider answers it), is not returned as taken.
     */
    @Test
    public void imageCaptureThatCannotBeWrittenIsNotReturned() throws Exception {
        // Any write to this URI's stream throws, so saving to it fails.
        Uri output = Uri.parse("content://test.capture/photo.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(output, new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        // Two targets: the URI whose stream fails on every write, and a URI for which no stream is
        // registered. Each one gets its own activity.
        for (Uri uri : new Uri[] {output, Uri.parse("content://test.missing/photo.jpg")}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(
                    MainActivity.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, uri)).setup();
            MainActivity main = controller.get();
            AtomicBoolean failed = new AtomicBoolean();
            // Only onImageSaveFailed matters here; it sets the flag that runUntil waits on.
            main.getImageSaveDispatcher().addImageSaveListener(new ImageSaver.Listener() {
                @Override
                public void onImageSaved(Uri uri) {
                }

                @Override
                public void onImageAddedToMediaStore(MediaItem mediaItem) {
                }

                @Override
                public void onThumbnailAvailable(Bitmap bitmap, long timestamp) {
                }

                @Override
                public void onImageSaveFailed() {
                    failed.set(true);
                }
            });
            Phone.run(1000);
            main.findViewById(R.id.shutter_button).performClick();
            // Waits until the failure has been reported and the capture count is back to zero, so
            // the save has fully finished before the assertions run.
            Phone.runUntil(() -> failed.get()
                    && CaptureStateManager.getInstance().getCaptureCount() == 0);
            // A failed save leaves the activity open instead of finishing it with a result.
            assertFalse(main.isFinishing());
            // The shutter's debounce (process-wide) ends before the next activity or test.
            Phone.run(DebouncingOnClickListener.DEFAULT_DEBOUNCE_DELAY_MS);
            // Tears the activity down before the next URI builds a fresh one.
            controller.pause().stop().destroy();
        }
    }

    /**
     * A video capture request opens video mode without the photo switch; the recording goes
     * to the caller's file, its URI is returned, and the screen may sleep again.
     */
    @Test
    public void videoCaptureRecordsToTheCallersUri() throws IOException {
        mOutput = File.createTempFile("capture", ".mp4");
        Uri uri = Uri.fromFile(mOutput);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri))
                .setup().get();
        Phone.run(1000);
        // In video capture mode the photo switch is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.switch_still).getVisibility());
        // The first press starts recording, and the second press, after the wait, stops it.
        main.findViewById(R.id.shutter_button).performClick();
        Phone.run(1000);
        main.findViewById(R.id.shutter_button).performClick();
        Phone.run(300);

        ShadowActivity activity = shadowOf(main);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals(uri, activity.getResultIntent().getData());
        // More than 1,000,000 bytes in the caller's file shows the recording was written there.
        assertTrue(mOutput.length() > 1_000_000);
        // The keep-screen-on bit has been cleared from the window flags after recording.
        assertEquals(0, main.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Launches for the request, presses the shutter and lets the capture finish. */
    private static ShadowActivity shoot(Intent request) throws InterruptedException {
        // setup drives the activity through create, start and resume, so its views exist before
        // the shutter is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        Phone.run(1000);
        main.findViewById(R.id.shutter_button).performClick();
        // Waits for the activity to finish, which is when its result has been set.
        Phone.runUntil(main::isFinishing);
        return shadowOf(main);
    }

    /**
     * Checks for the JPEG start-of-image marker, 0xFF then 0xD8. Because of the short-circuit, the
     * second byte is read only when the first matches, and an empty file gives -1 and so false.
     */
    private static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }
}
