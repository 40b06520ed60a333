/*
 * Exercises the settings panel that the toolbar's slot1 button opens. Rows are found by their
 * label text and tapped, and the results are read from the camera mode, the stored settings, the
 * shadowed dialog and permission records. The debug file in external storage adds debug switches
 * and ClearSight tuning. The ClearSight processor comes from getInstance and outlives each test,
 * so tearDown deletes the file and restores the default parameters after every test.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quateza.snapcam.filter.ClearSightImageProcessor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/** The settings panel over the camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Only the file's presence matters; tearDown removes it so other tests see the normal panel.
     */
    private final File mDebugFile =
            new File(Environment.getExternalStorageDirectory(), "enable_clearsight_debugging");

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    @After
    public void tearDown() {
        mDebugFile.delete();
        // Without this, brightness or noise values set by one test's sliders would carry into the
        // next through the shared processor.
        ClearSightImageProcessor.getInstance().setClearsightParams(ClearsightParams.DEFAULT);
    }

    /**
     * Builds the activity through its full lifecycle with an intent of the given action, then runs
     * the phone for 1000 ms before returning it.
     */
    private static MainActivity start(String action) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action))
                .setup().get();
        Phone.run(1000);
        return activity;
    }

    /** The settings row with the given label, or null. */
    private static View row(MainActivity activity, int label) {
        // Only the container's direct children are searched, and the first whose label equals the
        // resolved string wins. A null result lets callers assert that a row is absent.
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView text = container.getChildAt(i).findViewById(R.id.label);
            if (text != null && text.getText().toString().equals(activity.getString(label))) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The toolbar's settings button opens the panel; its shutter sound and geotag choices
     * reach the camera (its grid choice: CameraControlsTest), the version line opens the release
     * notes, and a tap outside or Back closes it.
     */
    @Test
    public void settingsPanelChangesTheCamera() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        CameraUiMode camera = (CameraUiMode) activity.getUi().getCurrentUiMode();
        String geotag = activity.getString(R.string.settings_key_geotag);
        activity.findViewById(R.id.slot1).performClick();
        // Without the debug file the exposure compensation row is not in the panel.
        assertNull(row(activity, R.string.settings_label_exposure_compensation));

        // The shutter sound starts off, and one tap on its row turns it on in the camera mode
        // itself.
        assertFalse(camera.isSoundEnabled());
        row(activity, R.string.settings_label_shutter_sound).performClick();
        assertTrue(camera.isSoundEnabled());
        row(activity, R.string.settings_label_geotag).performClick();
        // Reading with a default of true makes the check pass only if the tap stored false
        // explicitly.
        assertFalse(activity.getSettings().getBoolean(geotag, true));

        ViewGroup container = activity.findViewById(R.id.container);
        // Formatting with an empty argument gives the version line's fixed prefix, so startsWith
        // matches whatever version number follows it.
        String version = activity.getString(R.string.version_number, "");
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView
                    && ((TextView) child).getText().toString().startsWith(version)) {
                child.performClick();
            }
        }
        Dialog notes = ShadowDialog.getLatestDialog();
        // The release-notes dialog holds its WebView as the first child of its content view, and
        // the shadow records the URL it last loaded.
        WebView web = (WebView) ((ViewGroup) notes.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_res/raw/release_notes.html",
                shadowOf(web).getLastLoadedUrl());
        notes.dismiss();

        ((View) container.getParent().getParent()).performClick();
        // A tap on the view two levels above the container closes the panel, so the container id
        // no longer resolves.
        assertNull(activity.findViewById(R.id.container));
        activity.findViewById(R.id.slot1).performClick();
        assertNotNull(activity.findViewById(R.id.container));
        // Back is sent as a full down and up pair. It closes the reopened panel but must not
        // finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(activity.findViewById(R.id.container));
        assertFalse(activity.isFinishing());
    }

    /** Without location permission the geotag row only asks for it and stays off. */
    @Test
    public void geotagWithoutPermissionOnlyAsksForIt() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        // The permission is withdrawn only after the start, so the launch runs with the
        // permissions setUp grants, and only the geotag tap meets the denial.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.slot1).performClick();

        View geotag = row(activity, R.string.settings_label_geotag);
        geotag.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request is made with code 2, and the fine location permission comes first in it.
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // While the request is pending, both the switch and the stored value stay off.
        assertFalse(((Switch) geotag.findViewById(R.id.value)).isChecked());
        assertFalse(activity.getSettings().getBoolean(
                activity.getString(R.string.settings_key_geotag), true));
    }

    /**
     * With the debug file the panel adds the exposure, ZSL and Bayer portrait switches (the last
     * reopens portrait) and the ClearSight tuning, whose Reset restores the defaults.
     */
    @Test
    public void debugFileAddsDebugSwitchesAndClearSightTuning() throws Exception {
        // createNewFile returns false if the file already exists, so a file left behind fails
        // here.
        assertTrue(mDebugFile.createNewFile());
        // Starts in portrait through its custom action, so the Bayer portrait switch has a
        // portrait session to reopen.
        MainActivity activity = start("com.brivodor.klik.ACTION_PORTRAIT");
        activity.findViewById(R.id.slot1).performClick();

        View slider = activity.findViewById(R.id.pro_control_slider);
        long now = SystemClock.uptimeMillis();
        // One down event at (10, 10) is reused: the slider takes it before the exposure row is
        // tapped and refuses it afterwards.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(slider.dispatchTouchEvent(touch));
        row(activity, R.string.settings_label_exposure_compensation).performClick();
        assertFalse(slider.dispatchTouchEvent(touch));

        row(activity, R.string.settings_label_zsl_hal).performClick();
        // ZSL in HAL is read through reflection from the camera's private field; the value is only
        // observed.
        Field zsl = Camera.class.getDeclaredField("mZslInHal");
        zsl.setAccessible(true);
        assertTrue((Boolean) zsl.get(activity.getCamera()));

        row(activity, R.string.settings_label_bayer_portrait).performClick();
        // Tapping Bayer portrait turns it off and stops the capture session at once. After 1000 ms
        // portrait runs again in a new session.
        assertFalse(activity.getSettings().isBayerPortrait());
        assertFalse(activity.getCamera().isCaptureSessionStarted());
        Phone.run(1000);
        assertTrue(activity.getCamera().isPortraitMode());
        assertTrue(activity.getCamera().isCaptureSessionStarted());

        ViewGroup container = activity.findViewById(R.id.container);
        // The tuning widgets are found by view tag. Progress 80 gives an intensity of 0.8, as
        // asserted below.
        SeekBar brightness = container.findViewWithTag("Brightness").findViewById(R.id.param_setting);
        brightness.setProgress(80);
        View noiseZsl = container.findViewWithTag("ZSL");
        noiseZsl.performClick();
        // A tap on the ZSL button sets noise reduction to 4. Its radio group is kept so the
        // selection can be checked after Reset.
        RadioGroup noise = (RadioGroup) noiseZsl.getParent();
        ClearSightImageProcessor processor = ClearSightImageProcessor.getInstance();
        assertEquals(0.8f, processor.getClearsightParams().getBrIntensity(), 0f);
        assertEquals(4, processor.getClearsightParams().getNoiseReduction());

        // Reset is the container's last child.
        View reset = container.getChildAt(container.getChildCount() - 1);
        reset.performClick();
        ClearsightParams params = processor.getClearsightParams();
        // Reset puts the slider back at 35 and the parameters at their defaults. The group's
        // checked id equals the default noise reduction, so the radio ids match those values.
        assertEquals(35, brightness.getProgress());
        assertEquals(ClearsightParams.DEFAULT_BR_INTENSITY, params.getBrIntensity(), 0f);
        assertEquals(ClearsightParams.DEFAULT_NOISE_REDUCTION, params.getNoiseReduction());
        assertEquals(ClearsightParams.DEFAULT_NOISE_REDUCTION, noise.getCheckedRadioButtonId());
    }
}
