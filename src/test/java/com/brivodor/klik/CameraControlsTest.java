/*
 * Drives the camera screen under Robolectric: each test starts the activity through
 * PhotoTest.start, sends synthetic touches or clicks, advances the simulated phone with Phone.run
 * or Phone.runUntil, and then checks views, camera state, saved settings or what a drawable
 * paints. Drawables are checked by drawing them into an off-screen canvas and reading the shadow
 * canvas's paint history. setUp and tearDown wrap every test, so a face placed in the scene or a
 * file scanned by one test does not reach the next. Private helpers build one- and two-finger
 * gestures, wait for a camera switch to settle and find a view by its text.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.host.PhoneScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.function.BooleanSupplier;

/** The camera controls: focus and faces, zoom, exposure, grid, camera and mode switching. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    @After
    public void tearDown() {
        // Clears the scene, such as a face set by a test, before the next test builds its own.
        PhoneScene.reset();
        Phone.deleteScannedFiles();
    }

    /** Draws the drawable as the screen would and returns what was drawn. */
    private static ShadowLegacyCanvas draw(Drawable drawable) {
        // A fresh canvas per call means the paint history counts only this one draw, never an
        // earlier one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 427, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * DOWN and UP must share downTime to form one gesture; the event time is the current uptime.
     */
    private static void touch(View view, int action, long downTime, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                x, y, 0));
    }

    /**
     * A face in view is boxed a tap focuses there, shown as a circle that turns
     * to the locked colour; the lock is let go after its timeout and the face box returns.
     */
    @Test
    public void facesAreBoxedAndATapLocksFocusUntilTheTimeout() throws Exception {
        // The face is placed before the activity starts, so the first preview already has it and
        // its box is the one rounded rectangle drawn.
        PhoneScene.setFace(new Rect(1500, 1000, 2500, 2000));
        MainActivity activity = PhotoTest.start(Intent.ACTION_MAIN);
        View overlay = activity.findViewById(R.id.preview_overlay);
        Drawable focus = ((ImageView) activity.findViewById(R.id.focus_indicator)).getDrawable();
        assertEquals(1, draw(focus).getRoundRectPaintHistoryCount());

        long down = SystemClock.uptimeMillis();
        // A tap near the overlay's middle; Phone.run(200) lets the focus request take effect
        // before the indicator is drawn again.
        touch(overlay, MotionEvent.ACTION_DOWN, down, 160, 200);
        touch(overlay, MotionEvent.ACTION_UP, down, 160, 200);
        Phone.run(200);

        ShadowLegacyCanvas drawn = draw(focus);
        assertEquals(0, drawn.getRoundRectPaintHistoryCount());
        assertEquals(1, drawn.getCirclePaintHistoryCount());
        assertEquals(activity.getColor(R.color.focus_rect_locked_stroke),
                drawn.getDrawnCircle(0).paint.getColor());
        // Advancing by exactly the lock timeout from resources is enough to release the lock and
        // bring the face box back.
        Phone.run(activity.getResources().getInteger(R.integer.tap_focus_lock_ms));
        drawn = draw(focus);
        assertEquals(0, drawn.getCirclePaintHistoryCount());
        assertEquals(1, drawn.getRoundRectPaintHistoryCount());
    }

    /** Pinching out zooms in and shows the zoom; tapping the zoom level resets it. */
    @Test
    public void pinchZoomsAndTheIndicatorResetsIt() throws Exception {
        MainActivity activity = PhotoTest.start(Intent.ACTION_MAIN);
        View overlay = activity.findViewById(R.id.preview_overlay);
        TextView zoom = activity.findViewById(R.id.zoom_indicator);
        assertEquals(View.INVISIBLE, zoom.getVisibility());

        // The fingers' span grows from 180 to 300 px; the shown text must format the very level
        // the camera reports.
        pinch(overlay, 180, 300);
        float level = activity.getCamera().getZoomLevel();
        assertTrue(level > 1.5f);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(activity.getString(R.string.preview_zoom_level, level), zoom.getText());

        zoom.performClick();
        // The second gives the reset time to apply and the indicator time to hide.
        Phone.run(1000);
        assertEquals(1f, activity.getCamera().getZoomLevel(), 0f);
        assertEquals(View.INVISIBLE, zoom.getVisibility());
    }

    /** Two fingers moving apart, from {@code fromSpan} to {@code toSpan} pixels. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // Both fingers sit on the view's horizontal centre line, symmetric about its centre, with
        // pointer ids 0 and 1.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = cy;
        }
        // Eleven steps, 20 ms apart, spread the span linearly: from 180 to 300, step 5 gives 240,
        // so the fingers are at cx - 120 and cx + 120.
        for (int step = 0; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            coords[0].x = cx - span / 2;
            coords[1].x = cx + span / 2;
            // The ternary binds looser than |, so step 0 yields POINTER_DOWN with pointer index 1
            // in the shifted bits, which marks the second finger as the one going down.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // Step 0 first sends ACTION_DOWN with a pointer count of 1, so only the first
                // finger lands before the second joins.
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                        1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts at +220 ms and the first at +240 ms, ending the gesture in the
        // order it began.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, 1,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Swiping up on the preview raises the exposure, which the next photo shows. */
    @Test
    public void swipingUpRaisesTheExposure() throws Exception {
        MainActivity activity = PhotoTest.start(Intent.ACTION_MAIN);
        View overlay = activity.findViewById(R.id.preview_overlay);

        // An upward drag along x = 160, from y 300 to y 100.
        PhotoTest.drag(overlay, 160, 300, 160, 100);
        Phone.run(200);
        PhotoTest.shoot(activity);

        ExifInterface exif = new ExifInterface(PhotoTest.photos(1).get(0));
        // The dim room needs ISO 400 at 0 EV.
        assertTrue(exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0) > 400);
    }

    /** The grid chosen in the settings panel is drawn over the preview, and can be hidden. */
    @Test
    public void gridChosenInSettingsIsDrawnOverThePreview() throws Exception {
        MainActivity activity = PhotoTest.start(Intent.ACTION_MAIN);
        Drawable grid = ((ImageView) activity.findViewById(R.id.preview_grid_lines)).getDrawable();
        assertEquals(0, draw(grid).getLinePaintHistoryCount());

        // The grid options are found by a tag equal to their label, anywhere in the window.
        activity.findViewById(R.id.slot1).performClick();
        View root = activity.getWindow().getDecorView();
        root.findViewWithTag(activity.getString(R.string.grid_option_3x3)).performClick();
        Phone.run(1000);
        assertEquals(1, activity.getSettings().getInt("grid_options", -1));
        // A 3x3 grid is four lines, two each way, and is saved as option 1.
        assertEquals(4, draw(grid).getLinePaintHistoryCount());

        root.findViewWithTag(activity.getString(R.string.grid_option_off)).performClick();
        Phone.run(1000);
        assertEquals(0, draw(grid).getLinePaintHistoryCount());
    }

    /**
     * Waits until the given mode holds and the capture session has started, with 200 ms before and
     * after, so the next click meets a settled camera.
     */
    private static void settle(MainActivity activity, BooleanSupplier mode)
            throws InterruptedException {
        Phone.run(200);
        Phone.runUntil(() -> mode.getAsBoolean() && activity.getCamera().isCaptureSessionStarted());
        Phone.run(200);
    }

    /** Taps the label of a mode in the mode selector. */
    private static void pickMode(MainActivity activity, int label) {
        ViewGroup modes = activity.findViewById(R.id.mode_list);
        // assertNotNull fails here with a clear cause if the label is not in the list.
        View item = findText(modes, activity.getString(label));
        assertNotNull(item);
        item.performClick();
    }

    /**
     * Depth-first in child order; returns the first TextView whose text equals the given string,
     * or null. contentEquals compares the characters, so styled text matches too.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The camera button flips between rear and front; the mode selector picks portrait
     * and mono; the video switch goes to mono video and back to mono photo.
     */
    @Test
    public void switchesAndTheModeSelectorChangeTheCamera() throws Exception {
        MainActivity activity = PhotoTest.start(Intent.ACTION_MAIN);
        Camera camera = activity.getCamera();
        View flip = activity.findViewById(R.id.slot6);

        // Flipping gives main camera "1" with no dual setup; flipping back gives "0" with
        // ClearSight set up.
        flip.performClick();
        settle(activity, () -> "1".equals(camera.getMainCamId()));
        assertFalse(camera.isDualCameraSetup());
        flip.performClick();
        settle(activity, () -> "0".equals(camera.getMainCamId()));
        assertTrue(camera.isClearSightSetup());

        pickMode(activity, R.string.camera_mode_portrait);
        settle(activity, camera::isPortraitMode);
        pickMode(activity, R.string.camera_mode_mono);
        settle(activity, () -> "2".equals(camera.getMainCamId()));
        // Mono mode uses camera "2" and hides the flip button.
        assertEquals(View.INVISIBLE, flip.getVisibility());

        View timer = activity.findViewById(R.id.slot5);
        // Video mode hides the timer in slot5 and shows slot4; the main camera stays "2", so mono
        // is kept into video and back to photo.
        activity.findViewById(R.id.switch_video).performClick();
        settle(activity, () -> timer.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slot4).getVisibility());
        assertEquals("2", camera.getMainCamId());
        activity.findViewById(R.id.switch_still).performClick();
        settle(activity, () -> timer.getVisibility() == View.VISIBLE);
        assertEquals("2", camera.getMainCamId());
    }
}
