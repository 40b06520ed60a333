/*
 * Drives MainActivity under Robolectric through device-level input: accelerometer events sent
 * through the shadow SensorManager, a display rotation set on the shadow display, volume key
 * events dispatched to the activity, and a beam request made to the current UI mode. Each test
 * starts the app through start(), which builds the activity and lets a second of phone time pass
 * before any input. Files saved during a test are collected in mSaved, either by an image-save
 * listener or added by hand, and tearDown deletes them so later tests do not see them.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's rotation, its volume keys and NFC. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    /**
     * Uris of files the test saved, deleted in tearDown. A CopyOnWriteArrayList lets the save
     * listener add entries while the test reads sizes and iterates the list, with no
     * ConcurrentModificationException.
     */
    private final List<Uri> mSaved = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    @After
    public void tearDown() {
        // Each entry is a file Uri, so its path is the file to remove; a failed delete is ignored.
        for (Uri uri : mSaved) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * Builds the activity through its whole start-up and then runs the phone for 1000 ms, so the
     * camera is ready before the test sends input.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Phone.run(1000);
        return activity;
    }

    /** The angle a self-rotating icon draws itself at: the first matrix it adds to the canvas. */
    private static long drawnAngle(View icon) {
        // Filled from the first matrix concat receives; if the icon concats nothing it stays the
        // identity and the angle comes out as 0.
        Matrix drawn = new Matrix();
        icon.draw(new Canvas() {
            private boolean mTurned;

            @Override
            public void concat(Matrix matrix) {
                // Only the first matrix is kept, which is the icon's own rotation; later concats,
                // such as those made while drawing its contents, would overwrite it.
                if (!mTurned) {
                    mTurned = true;
                    drawn.set(matrix);
                }
            }
        });
        float[] values = new float[9];
        drawn.getValues(values);
        // For a rotation by angle a, MSCALE_X holds cos a and MSKEW_Y holds sin a, so atan2 gives
        // a back; a uniform scale multiplies both and leaves the angle unchanged. For 90 degrees,
        // sin is 1 and cos is 0, atan2(1, 0) is pi/2, and rounding gives 90.
        return Math.round(Math.toDegrees(
                Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])));
    }

    /** Turning the phone to landscape turns the camera's controls the other way; upright, back. */
    @Test
    public void turningThePhoneTurnsTheControls() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer with the shadow SensorManager before start lets the app's
        // listener find one and receive the events sent below.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = start();

        // Gravity of 9.8 along x alone is the phone lying on its side; the test expects display
        // rotation 270, with the zoom indicator and the slot icon turned 90 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0f, 0f}).build());
        Phone.run(500);
        assertEquals(270, activity.getRotation());
        assertEquals(90f, activity.findViewById(R.id.zoom_indicator).getRotation(), 0f);
        assertEquals(90, drawnAngle(activity.findViewById(R.id.slot1)));

        // Gravity along y alone is the phone held upright, after which both controls draw at 0
        // again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 9.8f, 0f}).build());
        Phone.run(500);
        assertEquals(0f, activity.findViewById(R.id.zoom_indicator).getRotation(), 0f);
        assertEquals(0, drawnAngle(activity.findViewById(R.id.slot1)));
    }

    /** A display rotation reaches the current mode: the camera roll rebuilds in landscape. */
    @Test
    public void displayRotationRebuildsTheCameraRoll() {
        MainActivity activity = start();
        // Opens the camera roll, whose strip is horizontal while the display is not rotated.
        activity.findViewById(R.id.toolbar_thumbnail).performClick();
        Phone.run(300);
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        assertEquals(LinearLayoutManager.HORIZONTAL,
                ((LinearLayoutManager) strip.getLayoutManager()).getOrientation());

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Phone.run(300);
        // Looked up again after the rotation because the roll is rebuilt, so the earlier reference
        // need not be the strip now on screen.
        strip = activity.findViewById(R.id.recyclerView);
        assertEquals(LinearLayoutManager.VERTICAL,
                ((LinearLayoutManager) strip.getLayoutManager()).getOrientation());
    }

    /** A volume key press takes a photo; a long press takes a burst until the key is let go. */
    @Test
    public void volumeKeysWorkTheShutter() throws Exception {
        MainActivity activity = start();
        // Records every saved image so tearDown can delete it and the test can count captures.
        activity.getImageSaveDispatcher().addImageSaveListener(new ImageSaver.Listener() {
            @Override
            public void onImageSaved(Uri uri) {
                mSaved.add(uri);
            }

            @Override
            public void onImageAddedToMediaStore(MediaItem mediaItem) {
            }

            @Override
            public void onThumbnailAvailable(Bitmap bitmap, long timestamp) {
            }

            @Override
            public void onImageSaveFailed() {
            }
        });
        CaptureStateManager captures = CaptureStateManager.getInstance();

        // A down and an up with no long-press flag is a short press, which takes one photo.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Waits for both the single saved file and no capture in progress, so the long press below
        // does not overlap the first photo.
        Phone.runUntil(() -> mSaved.size() == 1 && captures.getCaptureCount() == 0);
        assertTrue(new File(mSaved.get(0).getPath()).exists());

        long down = SystemClock.uptimeMillis();
        // A long press is the first down (repeat 0) followed, 500 ms later on the same down time,
        // by a repeated down carrying FLAG_LONG_PRESS, as the platform sends it.
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, 0));
        activity.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        Phone.run(300);
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        // The burst ends with the key: the capture under way is still saved, and none follows.
        Phone.runUntil(() -> captures.getCaptureCount() == 0 && mSaved.size() > 2);
        // After the burst the test waits for captures to settle, notes the count, runs 300 ms more
        // and checks the count is unchanged, so no capture started after the key went up.
        Phone.run(300);
        Phone.runUntil(() -> captures.getCaptureCount() == 0);
        int saved = mSaved.size();
        Phone.run(300);
        assertEquals(saved, mSaved.size());
        // Index 0 is the short-press photo, so only the entries after it must be burst files.
        for (Uri burst : mSaved.subList(1, saved)) {
            assertTrue(burst.getLastPathSegment().contains("_BURST"));
        }
    }

    /**
     * On a phone with NFC a beam from the camera roll sends its current item. Android Beam left
     * the platform with API 29 (setBeamPushUrisCallback keeps nothing there), so the beam asks the
     * roll's callback as the app's own callback does.
     */
    @Test
    public void nfcBeamSendsTheRollsCurrentItem() throws Exception {
        // Both the shadow adapter and the package manager must report NFC, so that
        // getDefaultAdapter returns an adapter for the activity.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        Phone.mediaStore();
        MainActivity activity = start();
        assertNotNull(NfcAdapter.getDefaultAdapter(activity));
        PhotoTest.shoot(activity);
        String photo = PhotoTest.photos(1).get(0);
        // Added to mSaved only so tearDown deletes the shot photo.
        mSaved.add(Uri.fromFile(new File(photo)));
        activity.findViewById(R.id.toolbar_thumbnail).performClick();
        MediaList roll = activity.getUi().getMediaProviderManager().getCameraRollProvider();
        // The roll shows its item once the item's edit button shows.
        Phone.runUntil(() -> roll.getCount() == 1 && activity.findViewById(R.id.buttonEdit)
                .getVisibility() == View.VISIBLE);

        // The current UI mode is the camera roll and acts as the beam callback; the event argument
        // is not needed, so null is passed.
        Uri[] beamed = ((NfcAdapter.CreateBeamUrisCallback) activity.getUi().getCurrentUiMode())
                .createBeamUris(null);
        MediaItem current = roll.get(roll.getCurrentPosition());
        assertEquals(photo, current.getFilePath());
        // The beam must hold exactly one Uri, the shareable Uri of the roll's current item, which
        // is the photo just taken.
        assertArrayEquals(new Uri[] {current.getShareableUri(activity)}, beamed);
    }
}
