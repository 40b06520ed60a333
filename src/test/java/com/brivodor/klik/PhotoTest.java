package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.host.PhoneScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The photo jobs: normal, flash, HDR, ClearSight, portrait, burst, timer, selfie flash, mono. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    @After
    public void tearDown() {
        PhoneScene.reset();
        Phone.deleteScannedFiles();
    }

    /** Starts the app and runs it until the preview shows. */
    static MainActivity start(String action) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action))
                .setup().get();
        View preview = activity.findViewById(R.id.texture);
        Phone.runUntil(() -> preview.getAlpha() == 1f);
        Phone.run(300);
        return activity;
    }

    /**
     * The photos saved and scanned so far, oldest first (by their names), once there are at
     * least {@code count}.
     */
    static List<String> photos(int count) throws InterruptedException {
        // Encoding a 12 MP photo takes the worker threads a while of real time.
        for (int i = 0; i < 500 && ShadowMediaScannerConnection.getSavedPaths().size() < count;
                i++) {
            Phone.run(33);
            Thread.sleep(30);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().size() >= count);
        List<String> photos = new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths());
        Collections.sort(photos);
        return photos;
    }

    /** Clicks the shutter and returns the capture type the press chose. */
    static int shoot(MainActivity activity) {
        activity.findViewById(R.id.shutter_button).performClick();
        return activity.getCamera().getCaptureType();
    }

    private static int imageResource(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static void simulateLocation(MainActivity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    private static ExifInterface exif(String path) throws IOException {
        return new ExifInterface(path);
    }

    /** The shutter saves a JPEG with its orientation and location, shows and scans it. */
    @Test
    public void photoIsSavedWithExifThumbnailAndScan() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        simulateLocation(activity, 48.8584, 2.2945);
        ImageView thumbnail = activity.findViewById(R.id.toolbar_thumbnail);
        assertEquals(null, thumbnail.getDrawable());

        assertEquals(CaptureType.NORMAL, shoot(activity));
        String path = photos(1).get(0);

        assertTrue(path.matches("/mnt/sdcard/DCIM/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));
        ExifInterface exif = exif(path);
        // The rear sensor is mounted at 90 degrees to the upright phone.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(48.8584, latLong[0], 1e-3);
        assertEquals(2.2945, latLong[1], 1e-3);
        Phone.runUntil(() -> thumbnail.getDrawable() != null);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
    }

    /**
     * The flash button cycles auto, off, on; with flash on it fires. Without geotag
     * the photo has no location even when one is known.
     */
    @Test
    public void flashCyclesAndFiresAndGeotagOffDropsLocation() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        simulateLocation(activity, 48.8584, 2.2945);
        activity.getSettings().setBoolean(activity.getString(R.string.settings_key_geotag), false);
        View flash = activity.findViewById(R.id.slot2);
        assertEquals(R.drawable.ic_flash_auto, imageResource(flash));
        flash.performClick();
        assertEquals(1, activity.getSettings().getInt("FlashMode", -1));
        flash.performClick();
        assertEquals(3, activity.getSettings().getInt("FlashMode", -1));
        assertEquals(activity.getString(R.string.flash_on_content_description),
                flash.getContentDescription());

        assertEquals(CaptureType.FLASH, shoot(activity));
        ExifInterface exif = exif(photos(1).get(0));

        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_FLASH, 0) & 1);
        assertFalse(exif.getLatLong(new float[2]));
        flash.performClick();
        assertEquals(R.drawable.ic_flash_auto, imageResource(flash));
    }

    /** The HDR button cycles auto, off, on; HDR on merges a bracketed burst and saves it. */
    @Test
    public void hdrOnMergesTheBracketsIntoOnePhoto() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        View hdr = activity.findViewById(R.id.slot3);
        hdr.performClick();
        assertEquals(activity.getString(R.string.hdr_off_content_description),
                hdr.getContentDescription());
        hdr.performClick();
        assertEquals(activity.getString(R.string.hdr_on_content_description),
                hdr.getContentDescription());
        assertEquals(2, activity.getSettings().getInt("HdrMode", -1));

        assertEquals(CaptureType.HDR, shoot(activity));
        photos(1);

        Phone.run(500);
        List<String> photos = photos(1);
        assertEquals(1, photos.size());
        // The merge is encoded by the app from the YUV brackets, with the capture's EXIF.
        ExifInterface exif = exif(photos.get(0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(4000, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    }

    /** A backlit scene lights the HDR icon and the shot is HDR; HDR off ignores it. */
    @Test
    public void autoHdrFollowsTheBacklight() throws Exception {
        PhoneScene.setBacklit(true);
        MainActivity activity = start(Intent.ACTION_MAIN);
        View hdr = activity.findViewById(R.id.slot3);
        Phone.runUntil(() -> imageResource(hdr) == R.drawable.ic_hdr_auto_active);

        assertEquals(CaptureType.HDR, shoot(activity));
        photos(1);
        hdr.performClick();
        Phone.run(500);
        assertEquals(R.drawable.ic_hdr_off, imageResource(hdr));
        assertEquals(CaptureType.NORMAL, shoot(activity));
        photos(2);
    }

    /** HDR on wins over ClearSight in low light, with a one-time warning. */
    @Test
    public void hdrOnInLowLightWarnsAndStaysHdr() throws Exception {
        PhoneScene.setLight(1000);
        MainActivity activity = start(Intent.ACTION_MAIN);
        View hdr = activity.findViewById(R.id.slot3);
        hdr.performClick();
        hdr.performClick();
        TextView infoBar = activity.findViewById(R.id.camera_info_bar);
        Phone.runUntil(() -> infoBar.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.hdr_low_light_warning), infoBar.getText());

        assertEquals(CaptureType.HDR, shoot(activity));
        photos(1);
    }

    /**
     * In low light the rear shot pairs colour and mono frames and fuses them; darker still,
     * auto flash wins over ClearSight.
     */
    @Test
    public void lowLightFusesColourAndMonoAndDarknessFlashes() throws Exception {
        PhoneScene.setLight(1000);
        MainActivity activity = start(Intent.ACTION_MAIN);

        assertEquals(CaptureType.CLEARSIGHT, shoot(activity));
        String fused = photos(1).get(0);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif(fused).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The photo is the fused frame: the room's gradient, dark at the sensor's top.
        BufferedImage photo = ImageIO.read(new File(fused));
        assertTrue((photo.getRGB(0, 0) & 0xFF) < (photo.getRGB(0, photo.getHeight() - 1) & 0xFF));

        PhoneScene.setLight(2000);
        Phone.run(300);
        assertEquals(CaptureType.FLASH, shoot(activity));
        assertEquals(1, exif(photos(2).get(1)).getAttributeInt(ExifInterface.TAG_FLASH, 0) & 1);
    }

    /**
     * Portrait previews through the bokeh engine, the blur slider moves the blur level, and
     * the refocused shot is saved.
     */
    @Test
    public void portraitPreviewsBokehAndSavesTheRefocusedShot() throws Exception {
        MainActivity activity = start("com.brivodor.klik.ACTION_PORTRAIT");
        assertTrue(activity.getCamera().isPortraitMode());
        // Only the portrait processor draws the preview here.
        assertEquals(1f, activity.findViewById(R.id.texture).getAlpha(), 0f);
        View overlay = activity.findViewById(R.id.preview_overlay);
        drag(overlay, 240, 300, 40, 300);
        Phone.run(100);
        int lowBlur = blurLevel(activity);
        drag(overlay, 40, 300, 240, 300);
        Phone.run(100);
        assertTrue(blurLevel(activity) > lowBlur);

        // A long press takes one portrait shot: there is no burst in portrait mode.
        hold(activity.findViewById(R.id.shutter_button), 300);
        assertEquals(CaptureType.PORTRAIT, activity.getCamera().getCaptureType());
        String path = photos(1).get(0);
        assertFalse(path.contains("BURST"));
        assertEquals(4000, exif(path).getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        Phone.run(500);
        assertEquals(1, photos(1).size());
    }

    /** The blur level the live bokeh is set to (observed in the still controller). */
    private static int blurLevel(MainActivity activity) throws ReflectiveOperationException {
        Object controller = field(activity.getCamera(), "mController");
        Object processor = field(controller, "mPortraitPreviewProcessor");
        return (int) processor.getClass().getMethod("getBlurLevel").invoke(processor);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A one-finger drag in ten steps, 10 ms apart on the phone's clock. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
                    MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                toX, toY, 0));
    }

    /**
     * Holding the shutter takes a burst of _BURSTnn photos, scanned together at the end; a
     * quick release still gives the three-shot minimum.
     */
    @Test
    public void longPressTakesABurstScannedTogether() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        View shutter = activity.findViewById(R.id.shutter_button);
        hold(shutter, 200);
        photos(4);
        // A burst starts only once every capture under way is saved and the last one has ended.
        CaptureStateManager captures = CaptureStateManager.getInstance();
        Phone.runUntil(() -> captures.getCaptureCount() == 0
                && activity.getCamera().getCaptureType() == CaptureType.NORMAL);
        Phone.run(300);
        List<String> burst = photos(0);
        for (int i = 0; i < burst.size(); i++) {
            assertTrue(burst.get(i), burst.get(i).endsWith(String.format("_BURST%02d.jpg", i + 1)));
        }

        // A burst's photos are named by the second it starts on the wall clock, which the app
        // reads from the host here. On the phone, that clock has moved on with the phone's clock
        // (over a second since the first burst); here the second burst waits until it has, or it
        // would take the first burst's names.
        String first = new File(burst.get(0)).getName();
        Phone.runUntil(() -> !first.startsWith(
                ImageSaver.generateName(System.currentTimeMillis() / 1000)));
        hold(shutter, 0);
        Phone.run(300);
        assertEquals(burst.size() + 3, photos(burst.size() + 3).size());
    }

    /** Holds a finger on the view for the long-press timeout and then {@code millis} more. */
    private static void hold(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Phone.run(android.view.ViewConfiguration.getLongPressTimeout() + millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The timer button cycles off, 3 s, 10 s; a timed shot waits, a second press cancels. */
    @Test
    public void selfTimerCountsDownThenShootsAndCanBeCancelled() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        View timer = activity.findViewById(R.id.slot5);
        View toolbar = activity.findViewById(R.id.toolbar);
        View shutter = activity.findViewById(R.id.shutter_button);
        timer.performClick();
        timer.performClick();
        assertEquals(R.drawable.ic_timer_10, imageResource(timer));
        timer.performClick();
        assertEquals(R.drawable.ic_timer_off, imageResource(timer));
        timer.performClick();

        shutter.performClick();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        Phone.run(2500);
        // Half a second before the 3 s run out, the countdown is still on.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        photos(1);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        shutter.performClick();
        shutter.performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        Phone.run(11000);
        // The cancelled 10 s timer took nothing: no capture under way, no second photo.
        assertEquals(0, CaptureStateManager.getInstance().getCaptureCount());
        assertEquals(1, photos(1).size());
    }

    /** With flash on, the front camera lights the screen before it shoots. */
    @Test
    public void selfieFlashLightsTheScreenThenShoots() throws Exception {
        MainActivity activity = start("com.brivodor.klik.ACTION_SELFIE");
        assertEquals("1", activity.getCamera().getMainCamId());
        View flash = activity.findViewById(R.id.slot2);
        flash.performClick();
        flash.performClick();
        View screenFlash = activity.findViewById(R.id.selfie_flash);

        assertEquals(CaptureType.SELFIE_FLASH, shoot(activity));
        assertEquals(View.VISIBLE, screenFlash.getVisibility());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        String path = photos(1).get(0);

        // The front sensor is mounted at 270 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
                exif(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        Phone.runUntil(() -> screenFlash.getVisibility() != View.VISIBLE);
    }

    /** The mono mode shoots with the mono camera, which has no front counterpart. */
    @Test
    public void monoModeShootsWithTheMonoCamera() throws Exception {
        MainActivity activity = start("com.brivodor.klik.ACTION_MONO");
        assertEquals("2", activity.getCamera().getMainCamId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slot6).getVisibility());

        assertEquals(CaptureType.NORMAL, shoot(activity));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif(photos(1).get(0)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
