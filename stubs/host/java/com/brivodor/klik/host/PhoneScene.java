// Stands in for what the phone's cameras look at under Robolectric: how much light the scene has,
// whether a bright window is behind the subject, and where a face is. Tests may change it and
// reset it after.
package com.brivodor.klik.host;

import android.graphics.Rect;

/**
 * A dim room by default: auto exposure needs ISO 400 at 1/30 s, nothing is backlit and there is
 * no face.
 */
public final class PhoneScene {
    private static final int DEFAULT_ISO = 400;

    private static volatile int sIso = DEFAULT_ISO;
    private static volatile boolean sBacklit;
    private static volatile Rect sFace;

    private PhoneScene() {
    }

    /** @param iso the sensitivity the scene needs at 1/30 s and 0 EV; higher is darker */
    public static void setLight(int iso) {
        sIso = iso;
    }

    /** @param backlit whether a bright window fills the upper half of the view */
    public static void setBacklit(boolean backlit) {
        sBacklit = backlit;
    }

    /** @param face where a face is, in sensor coordinates (of the 4000 x 3000 array), or null */
    public static void setFace(Rect face) {
        sFace = face;
    }

    public static void reset() {
        sIso = DEFAULT_ISO;
        sBacklit = false;
        sFace = null;
    }

    static int iso() {
        return sIso;
    }

    static boolean isBacklit() {
        return sBacklit;
    }

    static Rect face() {
        return sFace;
    }
}
