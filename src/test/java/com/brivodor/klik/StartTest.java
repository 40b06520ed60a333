/*
 * Launches MainActivity without the brand setup the other tests apply. It checks that the app only
 * starts a view intent for the shop's host, requests no permission and builds no shutter button.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** On a phone of another brand the app sends the user to the shop and builds no UI. */
    @Test
    public void anotherBrandOpensTheShopAndBuildsNoUi() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();

        // The first intent the activity started must be the one to the shop.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("shop.phonemaker.example", shop.getData().getHost());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(activity.findViewById(R.id.shutter_button));
    }
}
