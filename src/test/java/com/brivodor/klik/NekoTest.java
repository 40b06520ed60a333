package com.brivodor.klik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.recorder.GlSurfaceRecorder;
import com.brivodor.klik.viewer360.Base360View;
import com.brivodor.score.lib.SimulatedAccessory;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/** The 360 camera accessory: preview, controls, photo, video, thermal, update, power. */
@RunWith(RobolectricTestRunner.class)
public class NekoTest {

    private static final String LAST_SAVED_VIDEO =
            "com.brivodor.klik.NekoVideoSaverlast_saved_360_video";
    private static final String OTA = "essential.intent.action.";

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private final List<String> mFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        // The manifest's provider starts the Facebook SDK at app start on the phone.
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "com.brivodor.klik.FacebookInitProvider");
        // 2 GiB free: recordings are not stopped for lack of space.
        ShadowStatFs.registerStats("/mnt/sdcard", 1 << 20, 1 << 19, 1 << 19);
        SimulatedAccessory.attach();
    }

    @After
    public void tearDown() throws InterruptedException {
        // A click blocks every debounced control for 500 ms, until the main looper re-enables it.
        pass(600);
        if (mController != null) {
            mController.pause().stop().destroy();
            // The app's worker threads finish what the test set off (a scanned video's media list
            // update and thumbnail) before the next test, where the phone's media store is gone.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) mActivity.getExecutor();
            ExecutorService loader =
                    ReflectionHelpers.getField(mActivity.getUi().getBitmapManager(), "mLoader");
            Phone.runUntil(() -> executor.getActiveCount() == 0 && loader.isTerminated());
        }
        SimulatedAccessory.detach();
        SimulatedAccessory.setAllTemperatures(SimulatedAccessory.DEFAULT_TEMPERATURE);
        SimulatedAccessory.setUpdateFlags(false, false);
        Phone.deleteScannedFiles();
        for (String path : mFiles) {
            new File(path).delete();
        }
    }

    private void launch(String action) {
        mController = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup();
        mActivity = mController.get();
    }

    /** Starts the app with the accessory attached and waits for the first rendered frame. */
    private void launchNeko() throws InterruptedException {
        launch(Intent.ACTION_MAIN);
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof Neko360UiMode);
        Phone.runUntil(this::previewShown);
    }

    private boolean previewShown() {
        return mActivity.findViewById(R.id.neko_loading).getVisibility() == View.GONE
                && mActivity.findViewById(R.id.shutter_button).isEnabled();
    }

    /**
     * Moves the clock on by the given time at once; the app's worker threads catch up, then the
     * main thread. (Phone.run steps a frame at a time.)
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Phone.run(33);
    }

    /** Clicks a debounced control, then lets its debounce time pass. */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        pass(600);
    }

    /** Starts recording a 360 video and returns its path. */
    private String record() {
        click(R.id.switch_video);
        click(R.id.shutter_button);
        String video = ReflectionHelpers.getField(mActivity.getUi().getCurrentUiMode(),
                "mLastFile");
        mFiles.add(video);
        return video;
    }

    private boolean scanned(String path) {
        return ShadowMediaScannerConnection.getSavedPaths().contains(path);
    }

    /** The 360 mode's renderer, observed. */
    private Object renderer() {
        return ReflectionHelpers.getField(mActivity.getUi().getCurrentUiMode(), "mRenderer");
    }

    private int[] rendererSize() {
        return new int[]{ReflectionHelpers.getField(renderer(), "mWidth"),
                ReflectionHelpers.getField(renderer(), "mHeight")};
    }

    /** The renderer's current perspective {zoom, lat, lon}, observed. */
    private float[] perspective() {
        Object p = ReflectionHelpers.getField(renderer(), "mCurrentPerspective");
        return new float[]{ReflectionHelpers.getField(p, "zoom"),
                ReflectionHelpers.getField(p, "lat"), ReflectionHelpers.getField(p, "lon")};
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A touch event with one pointer per x, y pair. */
    private static void touch(View view, int action, float... xy) {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        SystemClock.sleep(20);
    }

    /** The title of the dialog on screen, or null. */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString() : null;
    }

    private static void clickDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Phone.run(100);
    }

    private static void otaStatus(String key, Object value) {
        Intent status = new Intent(OTA + "UPDATE_STATUS_NEKO");
        if (value instanceof Integer) {
            status.putExtra(key, (int) value);
        } else {
            status.putExtra(key, (boolean) value);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(status);
        Phone.run(33);
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * With the accessory clipped on, the app opens the 360 mode, powers the camera, configures
     * its stream, renders its frames at the streamed size, then enables the controls and adds the
     * live mode.
     */
    @Test
    public void attachedAccessoryShowsTheLivePreview() throws Exception {
        launchNeko();
        Phone.runUntil(() -> rendererSize()[0] == 3840);
        assertTrue(SimulatedAccessory.isPowered());
        assertEquals("tetrasimp", SimulatedAccessory.getAudioMode());
        assertArrayEquals(new int[]{3840, 1920}, rendererSize());
        assertTrue(((Neko360UiMode) mActivity.getUi().getCurrentUiMode()).mModeAdapter
                .hasLiveMode());
    }

    /**
     * Dragging turns the view and the reset icon with it, pinching zooms, reset turns the
     * view back, and the tiny-planet button animates to the planet and swaps its icon.
     */
    @Test
    public void touchAndButtonsSteerTheView() throws Exception {
        launchNeko();
        View view = find(mActivity.getWindow().getDecorView(), Base360View.class);
        View reset = mActivity.findViewById(R.id.slot6);
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, MotionEvent.ACTION_MOVE, 150, 300);
        touch(view, MotionEvent.ACTION_MOVE, 300, 320);
        touch(view, MotionEvent.ACTION_UP, 300, 320);
        float lon = perspective()[2];
        assertTrue(lon < 0);
        assertEquals(180 * lon / Math.PI, reset.getRotation(), 0.01);

        float zoom = perspective()[0];
        // Pinching out: the detector starts past its minimum span, then each step zooms in.
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(view, MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
        touch(view, MotionEvent.ACTION_MOVE, 20, 300, 280, 300);
        assertTrue(perspective()[0] > zoom);

        View tinyPlanet = mActivity.findViewById(R.id.slot1);
        reset.performClick();
        assertFalse(tinyPlanet.isClickable());
        Phone.animate(mActivity, 600);
        assertArrayEquals(new float[]{0.8f, (float) Math.PI, 0f}, perspective(), 0.001f);
        assertEquals(0f, reset.getRotation(), 0.01f);
        assertTrue(tinyPlanet.isClickable());

        tinyPlanet.performClick();
        Phone.animate(mActivity, 1100);
        assertFalse(((Neko360UiMode) mActivity.getUi().getCurrentUiMode()).isDefaultMode());
        assertEquals(0.08f, perspective()[0], 0.001f);
        assertTrue(tinyPlanet.isClickable());
    }

    /** The shutter takes a still from the camera and saves it as a tagged panorama. */
    @Test
    public void shutterSavesA360Photo() throws Exception {
        launchNeko();
        mActivity.findViewById(R.id.shutter_button).performClick();
        Phone.runUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        String jpeg = new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(jpeg.contains("GPano:ProjectionType=\"equirectangular\""));
        assertTrue(jpeg.contains("GPano:FullPanoWidthPixels=\"6080\""));
    }

    /**
     * In video mode the shutter records the camera's stream to a VID_ file; pausing stops
     * the file growing and runs the fan, resuming continues; stopping saves the file with its
     * 360 metadata and has it scanned.
     */
    @Test
    public void shutterRecordsA360VideoWithPauseAndResume() throws Exception {
        Phone.mediaStore();
        launchNeko();
        File video = new File(record());
        assertFalse(SimulatedAccessory.isFanOn());
        Phone.runUntil(() -> video.length() > 0);

        AtomicInteger frames = new AtomicInteger();
        mActivity.getNekoManager().addYUVBufferUpdatedListener(
                new NekoManager.OnYUVBufferUpdatedListener() {
                    @Override
                    public void onFrameProcessFailed() {
                    }

                    @Override
                    public void onYUVBuffersUpdated(ByteBuffer y, ByteBuffer uv) {
                        frames.incrementAndGet();
                    }
                });
        click(R.id.record_button);
        assertTrue(SimulatedAccessory.isFanOn());
        // A frame being written when pausing is finished once the camera has sent two more.
        int atPause = frames.get();
        Phone.runUntil(() -> frames.get() >= atPause + 2);
        long paused = video.length();
        Phone.runUntil(() -> frames.get() >= atPause + 12);
        assertEquals(paused, video.length());
        click(R.id.record_button);
        assertFalse(SimulatedAccessory.isFanOn());
        Phone.runUntil(() -> video.length() > paused);

        click(R.id.shutter_button);
        Phone.runUntil(() -> scanned(video.getPath()));
        assertTrue(SimulatedAccessory.isFanOn());
        Phone.runUntil(() -> mActivity.getSettings().getString(LAST_SAVED_VIDEO, null) == null);
    }

    /** A recording that fills 90 % of the free space stops, is saved, and says why. */
    @Test
    public void fullStorageStopsTheRecordingWithANotice() throws Exception {
        // 256 free blocks of 4 KiB: the recording may grow to 943,718 bytes.
        ShadowStatFs.registerStats("/mnt/sdcard", 1000, 256, 256);
        launchNeko();
        String video = record();
        Phone.runUntil(() -> new File(video).length() >= 943718);
        pass(5000); // the size is checked every 5 s
        Phone.runUntil(() -> scanned(video));
        assertEquals(mActivity.getString(R.string.neko_storage_full_title), dialogTitle());
    }

    /**
     * A video whose scan never reported back (its path still in the settings) is saved again
     * when the app resumes.
     */
    @Test
    public void resumeSavesAnIncompleteVideo() throws Exception {
        File video = new File("/mnt/sdcard/DCIM/Camera/VID_20200101_000000.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        mFiles.add(video.getPath());
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).create().start();
        mActivity = mController.get();
        mActivity.getSettings().setString(LAST_SAVED_VIDEO, video.getPath());
        mController.resume();
        Phone.runUntil(() -> scanned(video.getPath()));
    }

    /**
     * The size button switches the camera to 2K: the stream restarts at 1920x960, the
     * controls wait for its first rendered frame, and the renderer takes the new size.
     */
    @Test
    public void sizeButtonSwitchesTo2K() throws Exception {
        launchNeko();
        click(R.id.switch_video);
        View size = mActivity.findViewById(R.id.slot2);
        size.performClick();
        assertFalse(mActivity.findViewById(R.id.shutter_button).isEnabled());
        assertEquals(mActivity.getString(R.string.resolution_hd_content_description),
                size.getContentDescription());
        Phone.runUntil(this::previewShown);
        assertArrayEquals(new int[]{1920, 960}, rendererSize());
    }

    /**
     * While recording, the GL record button records what the 360 view draws to a TP_ clip,
     * with the camera's audio; stopping it saves and scans the clip.
     */
    @Test
    public void glRecordButtonRecordsTheViewDuringARecording() throws Exception {
        launchNeko();
        record();
        View glRecord = mActivity.findViewById(R.id.gl_video_record);
        assertEquals(View.VISIBLE, glRecord.getVisibility());
        click(R.id.gl_video_record);
        assertTrue(glRecord.isSelected());
        File clip = ReflectionHelpers.getField(GlSurfaceRecorder.getInstance(), "mOutputFile");
        mFiles.add(clip.getPath());
        Phone.runUntil(() -> clip.length() > 0);
        // The clip is stamped from the recording's start on the phone's clock.
        assertTrue(mActivity.getNekoManager().getLocalTs() >= 0);

        click(R.id.gl_video_record);
        assertFalse(glRecord.isSelected());
        assertTrue(scanned(clip.getPath()));
        click(R.id.shutter_button);
    }

    /**
     * The accessory overheating during a recording starts a 30 s countdown on the shutter;
     * at its end the recording is saved and the cooldown screen runs the fan for five minutes,
     * then relaunches the 360 camera.
     */
    @Test
    public void overheatingEndsTheRecordingCoolsDownAndRelaunches() throws Exception {
        launchNeko();
        String video = record();
        SimulatedAccessory.setTemperatures(35, 35, 61);
        pass(2100);
        // The countdown is on: the recording goes on until it runs out, 30 s later. It shows 29
        // from its second display frame on, once its start time is fixed; only then may the
        // clock move on at once (a display frame comes when the clock has moved on).
        Phone.runUntil(() -> "29".equals(((TextView) mActivity.findViewById(R.id.countdown)
                .findViewById(R.id.countdown_time)).getText().toString()));
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof Neko360UiMode);
        pass(31000);
        Phone.runUntil(() -> mActivity.getUi().getCurrentUiMode() instanceof NekoCooldownUiMode);
        assertTrue(((TextView) mActivity.findViewById(R.id.cooldown_time_remaining)).getText()
                .toString().matches("05:00|04:5\\d"));
        assertTrue(SimulatedAccessory.isFanOn());
        Phone.runUntil(() -> scanned(video));

        SimulatedAccessory.setAllTemperatures(40);
        pass(5 * 60 * 1000);
        Intent relaunch = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.NEKO_INTENT, relaunch.getAction());
        mController.newIntent(relaunch);
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof Neko360UiMode);
        Phone.runUntil(this::previewShown);
    }

    /**
     * Overheating while idle opens the cooldown at once; unclipping there falls back to
     * the regular camera. A launch opens the 360 camera only once the accessory has cooled below
     * the lower limit (between the limits it still counts as too hot).
     */
    @Test
    public void overheatingWhileIdleCoolsDownAtOnceAndLaunchesFollowTheTemperature()
            throws Exception {
        launchNeko();
        SimulatedAccessory.setTemperatures(35, 61);
        pass(2100);
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof NekoCooldownUiMode);
        assertTrue(SimulatedAccessory.isFanOn());
        SimulatedAccessory.detach();
        Phone.run(600);
        assertEquals("com.brivodor.klik.ACTION_REGULAR_CAMERA",
                shadowOf(mActivity).getNextStartedActivity().getAction());

        SimulatedAccessory.attach();
        SimulatedAccessory.setTemperatures(35, 57);
        pass(2100);
        mController.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof CameraUiMode);
        SimulatedAccessory.setTemperatures(35, 55);
        pass(2100);
        mController.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof Neko360UiMode);
    }

    /**
     * A mandatory accessory update offered at launch is accepted: the updater is asked for
     * it, and its status broadcasts move the dialogs from download progress through installing
     * to done.
     */
    @Test
    public void mandatoryUpdateIsDownloadedAndInstalled() {
        SimulatedAccessory.setUpdateFlags(true, false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch(OTA + "MANDATORY_INTENT_NEKO");
        Phone.run(100);
        assertEquals(mActivity.getString(R.string.neko_update_available_title), dialogTitle());

        clickDialogButton();
        assertEquals(OTA + "UPDATE_NEKO", broadcasts().get(broadcasts().size() - 1).getAction());
        assertEquals(mActivity.getString(R.string.neko_update_downloading_title), dialogTitle());
        otaStatus("progress", 40);
        ProgressBar progress = (ProgressBar) find(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), ProgressBar.class);
        assertEquals(40, progress.getProgress());
        otaStatus("progress", 100);
        assertEquals(mActivity.getString(R.string.neko_update_in_progress_title), dialogTitle());
        otaStatus("success", true);
        assertEquals(mActivity.getString(R.string.neko_update_complete_title), dialogTitle());
    }

    /**
     * Error paths: with a mandatory update pending the app opens the regular camera; accepting
     * without Wi-Fi asks for it; a failed status shows the failure; a recovery request offers a
     * retry that asks the updater again.
     */
    @Test
    public void updateWithoutWifiFailureAndRecoveryShowTheirDialogs() {
        SimulatedAccessory.setUpdateFlags(true, false);
        launch(OTA + "MANDATORY_INTENT_NEKO");
        Phone.run(100);
        assertTrue(mActivity.getUi().getCurrentUiMode() instanceof CameraUiMode);
        clickDialogButton();
        assertEquals(mActivity.getString(R.string.neko_update_no_wifi_title), dialogTitle());

        otaStatus("success", false);
        assertEquals(mActivity.getString(R.string.neko_update_failed_title), dialogTitle());

        mController.newIntent(new Intent(OTA + "RECOVERY_NEKO"));
        Phone.run(100);
        assertEquals(mActivity.getString(R.string.neko_update_recovery_title), dialogTitle());
        int requests = broadcasts().size();
        clickDialogButton();
        assertEquals(requests + 1, broadcasts().size());
        assertEquals(OTA + "UPDATE_NEKO", broadcasts().get(requests).getAction());
    }

    /** Unclipping the accessory during a recording saves the recording and closes the app. */
    @Test
    public void detachSavesTheRecordingAndFinishes() throws Exception {
        launchNeko();
        String video = record();
        SimulatedAccessory.detach();
        Phone.run(600);
        assertTrue(mActivity.isFinishing());
        Phone.runUntil(() -> scanned(video));
    }

    /**
     * Leaving the app powers the accessory down 10 s later unless the app comes back first;
     * stopping it powers the accessory down at once.
     */
    @Test
    public void pausePowersDownLaterAndStopAtOnce() throws Exception {
        launchNeko();
        mController.pause();
        pass(5000);
        assertTrue(SimulatedAccessory.isPowered());
        mController.resume();
        pass(6000);
        assertTrue(SimulatedAccessory.isPowered());
        Phone.runUntil(this::previewShown);

        mController.pause();
        pass(10100);
        assertFalse(SimulatedAccessory.isPowered());
        mController.resume();
        Phone.runUntil(this::previewShown);
        assertTrue(SimulatedAccessory.isPowered());
        mController.pause().stop();
        assertFalse(SimulatedAccessory.isPowered());
        mController.destroy();
        mController = null;
    }

    /**
     * When the camera stops sending frames, the recording is saved with a notice, and the
     * app power-cycles the camera and waits for its frames again, back at the default 4K.
     */
    @Test
    public void frameFailureSavesTheRecordingAndRestartsTheCamera() throws Exception {
        launchNeko();
        click(R.id.switch_video);
        click(R.id.slot2);
        Phone.runUntil(this::previewShown);
        String video = record();
        SimulatedAccessory.setPower(false);
        Phone.runUntil(() -> scanned(video));
        assertEquals(mActivity.getString(R.string.neko_video_stopped_title), dialogTitle());
        assertTrue(SimulatedAccessory.isPowered());
        Phone.runUntil(this::previewShown);
        assertEquals(mActivity.getString(R.string.resolution_4k_content_description),
                mActivity.findViewById(R.id.slot2).getContentDescription());
        assertArrayEquals(new int[]{3840, 1920}, rendererSize());
    }
}
