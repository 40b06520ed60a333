package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.ui.AutoRotateImageView;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.klik.viewer360.Base360View;
import com.brivodor.klik.viewer360.Media360Renderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private static final File FOLDER = new File(MediaProviderManager.CAMERA_DIR);

    private final List<File> mFiles = new ArrayList<>();
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        Phone.mediaStore();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        for (File file : mFiles) {
            file.delete();
        }
    }

    /** A 2:1 equirectangular JPEG in the camera folder. */
    private File photo360(String name) throws IOException {
        File file = new File(FOLDER, name);
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mFiles.add(file);
        return file;
    }

    /** A 3840x1920 video in the camera folder. */
    private File video360(String name, int durationMs) throws IOException {
        File file = CameraRollTest.clip(new File(FOLDER, name), 3840, 1920, durationMs);
        mFiles.add(file);
        return file;
    }

    /** The TP clip the viewer wrote to the camera folder since {@code before} was listed. */
    private File newClip(List<String> before) {
        File clip = null;
        for (String name : FOLDER.list()) {
            if (name.startsWith("VID_TP") && !before.contains(name)) {
                clip = new File(FOLDER, name);
                mFiles.add(clip);
            }
        }
        assertNotNull(clip);
        return clip;
    }

    /** Starts the camera, opens the roll from its thumbnail and taps the (only) item. */
    private static MainActivity openInViewer() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Phone.run(1000);
        ImageView thumbnail = activity.findViewById(R.id.toolbar_thumbnail);
        Phone.runUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
        thumbnail.performClick();
        Phone.runUntil(() -> CameraRollTest.roll(activity).getCount() == 1);
        ImagePager pager = activity.findViewById(R.id.imagePager);
        Phone.runUntil(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Phone.runUntil(() -> activity.getUi().getCurrentUiMode() instanceof View360UiMode);
        // Clicks are debounced for half a second.
        Phone.run(500);
        return activity;
    }

    /** A private field of the viewer or its renderer; observed only. */
    private static Object field(Class<?> type, Object owner, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Media360Renderer renderer(MainActivity activity)
            throws ReflectiveOperationException {
        return (Media360Renderer) field(View360UiMode.class,
                activity.getUi().getCurrentUiMode(), "mRenderer");
    }

    private static Base360View view360(View view) {
        if (view instanceof ViewGroup && !(view instanceof Base360View)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Base360View found = view360(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof Base360View ? (Base360View) view : null;
    }

    /**
     * A finger drag across the view, from (fromX, y) to (toX, y) in 100 ms, held still for a moment
     * before it lifts (so it does not fling).
     */
    private static void drag(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * A 2:1 photo of the roll opens in the 360 viewer, whose GL thread draws it; a drag turns
     * the view (the reset button follows the heading) and the tiny-planet button switches the
     * projection, showing the way back once the transition ends.
     */
    @Test
    public void photo360OpensInTheViewerAndTurns() throws Exception {
        CameraRollTest.scan(photo360("IMG_VIEW360.jpg"));
        MainActivity activity = openInViewer();
        Media360Renderer renderer = renderer(activity);
        Phone.runUntil(() -> renderer.getBitmap() != null);
        assertEquals(800, renderer.getBitmap().getWidth());
        Phone.run(100);
        assertEquals(true, field(Media360Renderer.class, renderer, "mHasPhoto"));

        View reset = activity.findViewById(R.id.reset_orientation_camera_roll);
        Base360View view = view360(activity.getWindow().getDecorView());
        drag(view, 100, 200, 200);
        assertEquals(Math.toDegrees(-0.1), reset.getRotation(), 0.5);

        ImageView planet = activity.findViewById(R.id.avd_tinyplanet_camera_roll);
        Object defaultIcon = planet.getDrawable();
        planet.performClick();
        assertFalse(planet.isClickable());
        Phone.animate(activity, 1200);
        assertNotEquals(defaultIcon, planet.getDrawable());
        assertTrue(planet.isClickable());
    }

    /**
     * A 2:1 video of the roll plays in the 360 viewer once the player is prepared and the
     * renderer has given it its surface (audio focus taken, screen kept on); at its end the
     * viewer goes back to the roll and lets the screen sleep.
     */
    @Test
    public void video360PlaysInTheViewerAndReturnsToTheRoll() throws Exception {
        CameraRollTest.scan(video360("VID_VIEW360.mp4", 2000));
        MainActivity activity = openInViewer();
        Phone.run(300);

        assertEquals(1, mPlayers.size());
        ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest());
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);

        Phone.run(2000);
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    /**
     * The screenshot button saves the next drawn frame as a portrait JPEG in the camera
     * folder, has it scanned and plays the capture animation over the viewer.
     */
    @Test
    public void screenshotSavesTheViewAsJpeg() throws Exception {
        CameraRollTest.scan(photo360("IMG_SHOT360.jpg"));
        MainActivity activity = openInViewer();
        List<String> before = Arrays.asList(FOLDER.list());

        // The capture animation adds a view over the viewer and removes it when done.
        ViewGroup container = (ViewGroup) view360(
                activity.getWindow().getDecorView()).getParent();
        List<View> added = new ArrayList<>();
        List<View> removed = new ArrayList<>();
        container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                removed.add(child);
            }
        });

        activity.findViewById(R.id.capture_screenshot_camera_roll).performClick();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Phone.runUntil(() -> !broadcasts.isEmpty());
        Phone.run(800);

        Intent scan = broadcasts.get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File shot = new File(scan.getData().getPath());
        mFiles.add(shot);
        assertEquals(FOLDER, shot.getParentFile());
        assertTrue(shot.getName().startsWith("IMG_TP") && !before.contains(shot.getName()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getPath(), bounds);
        assertEquals(1312, bounds.outWidth);
        assertEquals(2560, bounds.outHeight);
        assertEquals(1, added.size());
        assertTrue(added.get(0) instanceof AutoRotateImageView);
        assertEquals(added, removed);
    }

    /**
     * While a 360 video plays, the clip button records the view (the orientation locked,
     * the length shown) into a TP video, with the source's sound up to the stop; the second tap
     * stops it, has it scanned and releases the orientation.
     */
    @Test
    public void clipRecordsTheViewOfAVideo() throws Exception {
        File video = video360("VID_CLIP360.mp4", 10000);
        CameraRollTest.scan(video);
        MainActivity activity = openInViewer();
        List<String> before = Arrays.asList(FOLDER.list());
        View record = activity.findViewById(R.id.start_video_clip_camera_roll);
        TextView length = activity.findViewById(R.id.recording_length);

        record.performClick();
        // The recorder times the clip by the host's clock (System.nanoTime); the stop comes once
        // that clock shows a second.
        long started = System.nanoTime();
        Phone.run(1100);
        assertTrue(record.isSelected());
        assertEquals(View.VISIBLE, length.getVisibility());
        assertEquals("0:01", length.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        Phone.runUntil(() -> System.nanoTime() - started > 1_000_000_000L);
        long recordedUs = (System.nanoTime() - started) / 1000;
        record.performClick();
        File clip = newClip(before);
        // The frames drawn into the encoder's surface were muxed, beside the source's sound
        // track (its samples are copied every 150 frames and at the stop; they are 100 ms apart).
        MediaExtractor muxed = new MediaExtractor();
        muxed.setDataSource(clip.getPath());
        assertEquals(2, muxed.getTrackCount());
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC,
                muxed.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        assertTrue(muxed.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION)
                >= recordedUs - 100_000);
        assertTrue(muxed.getTrackFormat(1).getLong(MediaFormat.KEY_DURATION) > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
        Phone.run(500);
        assertFalse(record.isSelected());
        assertEquals(View.GONE, length.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /** A clip of a video without sound has the view's frames alone. */
    @Test
    public void clipOfASilentVideoHasNoSound() throws Exception {
        File video = CameraRollTest.clip(new File(FOLDER, "VID_SILENT360.mp4"), 3840, 1920, 5000,
                false);
        mFiles.add(video);
        CameraRollTest.scan(video);
        MainActivity activity = openInViewer();
        List<String> before = Arrays.asList(FOLDER.list());
        View record = activity.findViewById(R.id.start_video_clip_camera_roll);

        record.performClick();
        Phone.run(1100);
        assertTrue(record.isSelected());
        record.performClick();
        File clip = newClip(before);
        MediaExtractor muxed = new MediaExtractor();
        muxed.setDataSource(clip.getPath());
        assertEquals(1, muxed.getTrackCount());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC,
                muxed.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        // The button's debounce (process-wide) ends before the next test.
        Phone.run(DebouncingOnClickListener.DEFAULT_DEBOUNCE_DELAY_MS);
    }

    /**
     * The reset button: at a preset heading it turns the view half round at once; after a drag
     * it turns back to the start heading over half a second, holding the tiny-planet button
     * meanwhile.
     */
    @Test
    public void resetTurnsHalfRoundOrBackToTheStart() throws Exception {
        CameraRollTest.scan(photo360("IMG_RESET360.jpg"));
        MainActivity activity = openInViewer();
        View reset = activity.findViewById(R.id.reset_orientation_camera_roll);
        View planet = activity.findViewById(R.id.avd_tinyplanet_camera_roll);

        reset.performClick();
        assertEquals(180, reset.getRotation(), 0.01);
        Phone.run(500);
        drag(view360(activity.getWindow().getDecorView()), 100, 200, 200);
        assertEquals(Math.toDegrees(Math.PI - 0.1), reset.getRotation(), 0.5);

        reset.performClick();
        assertFalse(planet.isClickable());
        Phone.animate(activity, 600);
        assertEquals(0, reset.getRotation(), 0.5);
        assertTrue(planet.isClickable());
    }

    /**
     * The sound of a 360 video follows the view (turned right, the right channel is lowered);
     * losing the audio focus pauses the video and lets the screen sleep.
     */
    @Test
    public void videoSoundFollowsTheViewAndFocusLossPauses() throws Exception {
        CameraRollTest.scan(video360("VID_SOUND360.mp4", 5000));
        MainActivity activity = openInViewer();
        Phone.run(300);
        ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
        assertEquals(player.getLeftVolume(), player.getRightVolume(), 0);

        drag(view360(activity.getWindow().getDecorView()), 300, 0, 200);
        Phone.run(100);
        assertEquals(1, player.getLeftVolume(), 0);
        assertEquals(1 - 0.5 * Math.sin(0.3), player.getRightVolume(), 0.01);

        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Phone.run(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    /**
     * A video the phone cannot read shows the bad-media message instead of playing, a tap on the
     * view then changes nothing, and Back still returns to the roll.
     */
    @Test
    public void unreadableVideoShowsBadMedia() throws Exception {
        File video = video360("VID_BAD360.mp4", 2000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.getPath()),
                new IOException("not a video"));
        CameraRollTest.scan(video);
        MainActivity activity = openInViewer();
        Phone.run(300);

        assertEquals(activity.getString(R.string.bad_media), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
        Base360View view = view360(activity.getWindow().getDecorView());
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        Phone.run(400);
        activity.onBackPressed();
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
    }
}
