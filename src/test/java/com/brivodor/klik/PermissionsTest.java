/*
 * Robolectric tests of how MainActivity asks for permissions at launch and reacts to the answers.
 * Each test starts the activity, reads the request it made from the shadow, and feeds results back
 * through onRequestPermissionsResult, with Phone.answers building the grant array. The outcome is
 * judged by whether the shutter button exists, by the settings dialog, by the geotag setting or by
 * the camera id. Where an answer says yes, Phone.grant records the permissions in the simulated
 * app before the callback, so the app's state agrees with the reported answer.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Before
    public void setUp() throws Exception {
        // Only the brand check, the paused display and the camera folder are set up here; no
        // permission is granted, so every launch below issues a request.
        Phone.useMakersBrand();
    }

    private static MainActivity start() {
        // setup() drives the activity through create, start and resume, so the permission request
        // is already made when it returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
    }

    /** The missing permissions are asked for, and granting them builds the camera UI. */
    @Test
    public void grantedPermissionsBuildTheCameraUi() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Phone.CAMERA_PERMISSIONS)));
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The camera UI is not built until the answer arrives.
        assertNull(activity.findViewById(R.id.shutter_button));

        Phone.grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                Phone.answers(request.requestedPermissions, true, true));

        assertNotNull(activity.findViewById(R.id.shutter_button));
    }

    /** A refused camera permission shows the dialog that leads to the app's settings. */
    @Test
    public void refusedCameraPermissionOffersSettingsThenQuits() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Camera-side permissions are denied and location is granted, so only the camera refusal
        // can explain the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                Phone.answers(request.requestedPermissions, false, true));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.findViewById(R.id.shutter_button));
        // Clearing the queue makes the next started activity the one the dialog's button launches.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One 33 ms step lets work posted by the click run on the main looper.
        Phone.run(33);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** A refused location permission alone is not critical, and it is asked for only once. */
    @Test
    public void locationIsAskedOnceAndItsRefusalIsNotCritical() {
        MainActivity first = start();
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // Both the camera and location answers are refused.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                Phone.answers(request.requestedPermissions, false, false));

        // A second launch in the same app shows that the earlier location refusal is remembered.
        MainActivity second = start();
        List<String> asked = Arrays.asList(
                shadowOf(second).getLastRequestedPermission().requestedPermissions);
        assertFalse(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));

        Phone.grant(Phone.CAMERA_PERMISSIONS);
        // This reply uses request code 1 directly, unlike code 2 for the location-only request
        // below.
        second.onRequestPermissionsResult(1, Phone.CAMERA_PERMISSIONS,
                Phone.answers(Phone.CAMERA_PERMISSIONS, true, false));
        assertNotNull(second.findViewById(R.id.shutter_button));
    }

    /** The geotag setting follows the answer to the location-only request. */
    @Test
    public void geotagSettingFollowsTheLocationAnswer() {
        // Granting the camera permissions before launch leaves only location missing.
        Phone.grant(Phone.CAMERA_PERMISSIONS);
        MainActivity activity = start();
        String geotag = activity.getString(R.string.settings_key_geotag);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        activity.requestLocationPermission();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, location, Phone.answers(location, true, false));
        // The default passed is true, so reading false proves the refusal wrote the setting.
        assertFalse(activity.getSettings().getBoolean(geotag, true));

        activity.onRequestPermissionsResult(2, location, Phone.answers(location, true, true));
        // Here the default is false, so reading true proves the grant overwrote it.
        assertTrue(activity.getSettings().getBoolean(geotag, false));
    }

    /** A shortcut launch that first asks for permissions still opens the shortcut's camera. */
    @Test
    public void shortcutModeSurvivesThePermissionRequest() {
        // The shortcut's action is aimed explicitly at MainActivity.
        Intent mono = new Intent("com.brivodor.klik.ACTION_MONO")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, mono).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Phone.grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                Phone.answers(request.requestedPermissions, true, true));
        // Ten 33 ms steps let the camera open after the grant.
        Phone.run(300);

        // The camera the shortcut chose must still be in use once the permission flow is over.
        assertEquals("2", activity.getCamera().getMainCamId());
    }
}
