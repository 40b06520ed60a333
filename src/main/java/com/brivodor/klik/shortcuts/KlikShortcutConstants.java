/*
 * Shared string ids and intent actions for the camera-mode shortcuts, paired by mode; an id names
 * a shortcut and its action is what that shortcut's intent carries.
 */
package com.brivodor.klik.shortcuts;

/**
 * Constants related to the application's static and dynamic shortcuts.
 */
public class KlikShortcutConstants {

    public static final String SLOWMO_ID = "slowmo";
    public static final String PORTRAIT_ID = "portrait";
    public static final String MONO_ID = "mono";
    public static final String SELFIE_ID = "selfie";

    public static final String ACTION_SLOWMO = "com.brivodor.klik.ACTION_SLOWMO";
    public static final String ACTION_PORTRAIT = "com.brivodor.klik.ACTION_PORTRAIT";
    public static final String ACTION_MONO = "com.brivodor.klik.ACTION_MONO";
    public static final String ACTION_SELFIE = "com.brivodor.klik.ACTION_SELFIE";


    /**
     * Private so the holder is never instantiated.
     */
    private KlikShortcutConstants() {
    }
}
