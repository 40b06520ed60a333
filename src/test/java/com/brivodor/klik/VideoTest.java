package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final File CAMERA_DIR = new File("/mnt/sdcard/DCIM/Camera");

    private List<String> mBefore;

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        mBefore = Arrays.asList(CAMERA_DIR.list());
    }

    @After
    public void tearDown() {
        for (File file : newFiles("")) {
            file.delete();
        }
    }

    /**
     * In video mode the shutter starts a recording whose time (or size) is shown; while paused
     * nothing is recorded; the second tap stops it, and the video is saved and scanned.
     */
    @Test
    public void recordsPausesResumesAndSavesAVideo() {
        MainActivity activity = launchInVideoMode();
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(1500);

        TextView duration = activity.findViewById(R.id.recording_length);
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertEquals("0:01", duration.getText().toString());
        duration.performClick();
        assertTrue(duration.getText().toString().endsWith("MB"));
        File video = newFiles("VID_").get(0);
        assertTrue(video.getName().endsWith(".mp4"));

        activity.findViewById(R.id.record_button).performClick();
        long pausedSize = video.length();
        Phone.run(1000);
        assertEquals(pausedSize, video.length());
        activity.findViewById(R.id.record_button).performClick();
        Phone.run(500);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(500);

        assertTrue(video.length() > pausedSize);
        assertEquals(View.GONE, duration.getVisibility());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
    }

    /**
     * The resolution button cycles the resolutions the camera offers; the front camera
     * has only 1080p30, so it falls back to it. A recording that fills the free space stops and
     * is saved.
     */
    @Test
    public void resolutionCyclesAndFullStorageStopsTheRecording() {
        // 500 free blocks of 4 KiB: the recording may grow to 2,048,000 bytes.
        ShadowStatFs.registerStats(CAMERA_DIR.getParentFile().getParent(), 1000, 500, 500);
        MainActivity activity = launchInVideoMode();
        View resolution = activity.findViewById(R.id.slot4);
        resolution.performClick();
        Phone.run(300);
        assertEquals(VideoController.VIDEO_HD_60, resolutionSetting(activity));
        assertEquals(60, (int) activity.getCamera().getPreviewBuilder("0")
                .get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper());
        resolution.performClick();
        Phone.run(300);
        assertEquals(VideoController.VIDEO_4K, resolutionSetting(activity));

        activity.findViewById(R.id.slot6).performClick();
        Phone.run(1000);
        assertTrue(activity.getCamera().isFrontCamera());
        assertEquals(activity.getString(R.string.resolution_hd_content_description),
                resolution.getContentDescription());
        resolution.performClick();
        Phone.run(300);
        assertEquals(VideoController.VIDEO_HD, resolutionSetting(activity));

        activity.findViewById(R.id.slot6).performClick();
        Phone.run(1000);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(2000);
        assertEquals(activity.getString(R.string.max_record_size_reached),
                ShadowToast.getTextOfLatestToast());
        File video = newFiles("VID_").get(0);
        assertTrue(video.length() > 1_900_000 && video.length() <= 2_048_000);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.recording_length).getVisibility());
    }

    /**
     * Slow motion (here from its shortcut) records 720p at 120 fps through a constrained
     * high-speed session, four recorded frames per 30 fps frame time; its toggle switches between
     * that and 60 fps in a regular session. Mono video records from the mono camera.
     */
    @Test
    public void slowMotionAndMonoVideoRecord() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.brivodor.klik.ACTION_SLOWMO")).setup().get();
        Phone.run(1000);
        Camera camera = activity.getCamera();
        assertTrue(camera.isSlowmoMode());
        assertTrue(camera.isHighSpeedSession());
        View fps = activity.findViewById(R.id.toggle_slowmo_fps);
        assertEquals(View.VISIBLE, fps.getVisibility());
        fps.performClick();
        Phone.run(500);
        assertFalse(camera.isHighSpeedSession());
        assertEquals(60, (int) camera.getPreviewBuilder("0")
                .get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper());
        fps.performClick();
        Phone.run(500);
        assertTrue(camera.isHighSpeedSession());

        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(1200);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(300);
        assertEquals(View.VISIBLE, fps.getVisibility());
        // 720p at 12 Mbit/s played at 30 fps: 50,000 bytes a frame, 120 frames a second, played
        // four times as long as it was recorded.
        File slowmo = newFiles("VID_").get(0);
        assertTrue(slowmo.length() > 100 * 50_000);
        MediaMetadataRetriever played = new MediaMetadataRetriever();
        played.setDataSource(slowmo.getPath());
        assertTrue(Integer.parseInt(played.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION)) > 3 * 1000);
        // The next file name may repeat this one when both fall in the same second.
        slowmo.delete();

        pickMode(activity, R.string.camera_mode_mono);
        Phone.run(1000);
        assertEquals("2", camera.getMainCamId());
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(1000);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(300);
        File mono = newFiles("VID_").get(0);
        assertTrue(mono.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mono.getPath()));
        assertEquals(View.INVISIBLE, fps.getVisibility());
        pickMode(activity, R.string.camera_mode_slowmo);
        Phone.run(1000);
        assertEquals(View.VISIBLE, fps.getVisibility());
    }

    /** The snapshot button takes a photo while recording. */
    @Test
    public void snapshotWhileRecordingSavesAPhoto() throws InterruptedException {
        MainActivity activity = launchInVideoMode();
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(1000);
        activity.findViewById(R.id.snapshot_shutter).performClick();
        // The app's worker threads save and scan the photo in real time.
        PhotoTest.photos(1);
        List<File> photos = newFiles("IMG_");
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).length() > 0);
        activity.findViewById(R.id.shutter_button).performClick();
        Phone.run(300);
    }

    private static MainActivity launchInVideoMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Phone.run(1000);
        activity.findViewById(R.id.switch_video).performClick();
        Phone.run(1000);
        return activity;
    }

    private static int resolutionSetting(MainActivity activity) {
        return activity.getSettings().getInt(VideoController.SETTINGS_VIDEO_RESOLUTION, -1);
    }

    /** Taps the mode selector's label of the mode. */
    private static void pickMode(MainActivity activity, int label) {
        ViewGroup modes = activity.findViewById(R.id.mode_list);
        ArrayList<View> found = new ArrayList<>();
        modes.findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Files of this test in the camera folder whose name starts with the prefix. */
    private List<File> newFiles(String prefix) {
        List<File> files = new ArrayList<>();
        for (String name : CAMERA_DIR.list()) {
            if (name.startsWith(prefix) && !mBefore.contains(name)) {
                files.add(new File(CAMERA_DIR, name));
            }
        }
        return files;
    }
}
