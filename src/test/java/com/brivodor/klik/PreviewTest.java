package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    /**
     * The rear setup (colour "0" with mono "2") opens, both sessions are configured, preview
     * frames reach the screen and the camera UI unlocks.
     */
    @Test
    public void rearCameraPreviewRunsAndUnlocksTheUi() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Phone.run(1000);

        Camera camera = activity.getCamera();
        assertTrue(camera.isDualCameraSetup());
        assertTrue(camera.isCaptureSessionStarted());
        View texture = activity.findViewById(R.id.texture);
        View other = activity.findViewById(R.id.texture2);
        View preview = texture.getAlpha() == 1f ? texture : other;
        assertEquals(1f, preview.getAlpha(), 0f);
        assertEquals(View.GONE, (preview == texture ? other : texture).getVisibility());
        // Clicks are ignored while the UI is locked; unlocked, the flash button cycles the mode.
        int flash = activity.getSettings().getInt("FlashMode", 2);
        activity.findViewById(R.id.slot2).performClick();
        assertNotEquals(flash, activity.getSettings().getInt("FlashMode", 2));
    }
}
