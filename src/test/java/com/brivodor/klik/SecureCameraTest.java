/*
 * Drives the secure still-image camera intent on a simulated phone and media store. It checks that
 * a photo saved before the session stays out of the camera roll, and that the roll's viewer hides
 * its edit, share and grid buttons. It also checks that a pause ends the activity only while the
 * window has the focus. Every file the test writes or produces goes into a list that tearDown
 * deletes, so the test and tearDown share that list.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaList;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureCameraTest {
    /**
     * Both the photo written before the session and the one the shutter saves are checked against
     * this folder.
     */
    private static final File FOLDER = new File(MediaProviderManager.CAMERA_DIR);
    /**
     * Filled while the test runs and emptied from disk in tearDown, which JUnit runs even after a
     * failed assertion.
     */
    private final List<File> mFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
        Phone.mediaStore();
    }

    @After
    public void tearDown() {
        for (File file : mFiles) {
            file.delete();
        }
    }

    /**
     * The secure camera shows over the lock screen; its roll holds only the photo taken in
     * this session, without edit, share or the gallery grid; a pause while it has the focus ends
     * it.
     */
    @Test
    public void secureCameraShowsOnlyThisSessionsPhotos() throws Exception {
        // A real 64x48 JPEG is written and scanned so the media store holds a camera photo from
        // before the secure session, which the roll must still leave out.
        File earlier = new File(FOLDER, "IMG_SECURE_EARLIER.jpg");
        try (FileOutputStream out = new FileOutputStream(earlier)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mFiles.add(earlier);
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(),
                new String[] {earlier.getPath()}, null, null);

        // The explicit class targets SecureActivity, and the controller's activity is read as
        // MainActivity below, so SecureActivity is a MainActivity subclass.
        Intent secure = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                .setClass(RuntimeEnvironment.getApplication(), SecureActivity.class);
        ActivityController<SecureActivity> controller =
                Robolectric.buildActivity(SecureActivity.class, secure).setup();
        MainActivity activity = controller.get();
        Phone.run(1000);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        MediaList roll = activity.getUi().getMediaProviderManager().getCameraRollProvider();
        // Zero despite the scanned earlier photo: the secure roll starts empty.
        assertEquals(0, roll.getCount());
        activity.findViewById(R.id.shutter_button).performClick();
        // The photo is saved asynchronously, so the test waits on the roll's count rather than a
        // fixed delay.
        Phone.runUntil(() -> roll.getCount() == 1);
        MediaItem taken = roll.get(0);
        mFiles.add(new File(taken.getFilePath()));
        // The one item in the roll must be the new photo, not the earlier one.
        assertNotEquals(earlier.getPath(), taken.getFilePath());
        View thumbnail = activity.findViewById(R.id.toolbar_thumbnail);
        Phone.runUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
        thumbnail.performClick();
        Phone.run(300);
        assertTrue(activity.getUi().getCurrentUiMode() instanceof CameraRollUiMode);
        assertEquals(1, roll.getCount());
        assertTrue(taken.getFilePath().startsWith(FOLDER.getPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonEdit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonShare).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLaunchGrid).getVisibility());

        // This pause comes after the focus is lost, so the activity must survive it.
        controller.windowFocusChanged(false).pause();
        assertFalse(activity.isFinishing());
        controller.resume().windowFocusChanged(true);
        Phone.run(33);
        // With the focus back, the same pause now finishes the activity.
        controller.pause();
        assertTrue(activity.isFinishing());
    }
}
