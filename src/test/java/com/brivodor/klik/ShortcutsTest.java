/*
 * Checks that boot and package-replaced broadcasts publish the portrait, mono and selfie dynamic
 * shortcuts. It then checks that each of them, plus the static slow-motion shortcut, opens the
 * camera in its mode with the expected main camera id. published maps the ShortcutManager's
 * dynamic shortcuts by id. staticShortcut rebuilds the static shortcut's intent from
 * res/xml/shortcuts.xml. launch runs one intent through a full activity lifecycle and destroys the
 * activity before the next one starts.
 */
package com.brivodor.klik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    /**
     * The android namespace URI that getAttributeValue needs to read the action, targetPackage and
     * targetClass attributes.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Before
    public void setUp() throws Exception {
        Phone.useMakersBrandWithPermissions();
    }

    /** The published shortcuts' intents by id. */
    private static Map<String, Intent> published(ShortcutManager manager) {
        // Keyed by id, so a repeated id would keep only the last intent.
        Map<String, Intent> shortcuts = new HashMap<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            shortcuts.put(shortcut.getId(), shortcut.getIntent());
        }
        return shortcuts;
    }

    /** The intent of the static shortcut in res/xml/shortcuts.xml, as the launcher reads it. */
    private static Intent staticShortcut(Application app) throws Exception {
        XmlResourceParser parser = app.getResources().getXml(R.xml.shortcuts);
        // Stops at the first intent start tag. If the document ends without one, an AssertionError
        // is thrown.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && parser.getName().equals("intent")) {
                // Uses the XML's action and an explicit component, as the launcher would.
                return new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                        parser.getAttributeValue(ANDROID, "targetPackage"),
                        parser.getAttributeValue(ANDROID, "targetClass"));
            }
        }
        throw new AssertionError("no static shortcut");
    }

    /** Opens the intent as the launcher does, checks the camera once it runs, and closes it. */
    private static void launch(Intent intent, Consumer<Camera> check) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        Phone.run(500);
        check.accept(controller.get().getCamera());
        // The activity is paused, stopped and destroyed before returning, so successive launches
        // never overlap.
        controller.pause().stop().destroy();
    }

    /**
     * Boot and a package update publish the portrait, mono and selfie shortcuts; each of them,
     * and the static slow-motion shortcut, opens the camera in its mode.
     */
    @Test
    public void shortcutsArePublishedAndOpenTheirModes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers before the shortcuts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> ids = new HashSet<>(Arrays.asList("portrait", "mono", "selfie"));
        assertEquals(ids, published(manager).keySet());
        // With mono removed, the package-replaced broadcast must publish all three shortcuts
        // again.
        manager.removeDynamicShortcuts(Collections.singletonList("mono"));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Intent> shortcuts = published(manager);
        assertEquals(ids, shortcuts.keySet());

        launch(shortcuts.get("portrait"), camera -> {
            assertTrue(camera.isPortraitMode());
            // Portrait runs on camera "0", like the static slow-motion shortcut, while mono uses
            // "2" and selfie uses "1".
            assertEquals("0", camera.getMainCamId());
        });
        launch(shortcuts.get("mono"), camera -> assertEquals("2", camera.getMainCamId()));
        launch(shortcuts.get("selfie"), camera -> assertEquals("1", camera.getMainCamId()));
        launch(staticShortcut(app), camera -> {
            assertTrue(camera.isHighSpeedSession());
            assertEquals("0", camera.getMainCamId());
        });
    }
}
