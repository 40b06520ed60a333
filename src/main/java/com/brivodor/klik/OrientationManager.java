/*
 * Turns continuous device orientation readings in degrees into one of four ScreenOrientation
 * values plus a rotation of 0, 90, 180 or 270. The listener is notified only when that value
 * changes. mRotation is written and read through synchronized methods. mScreenOrientation, and so
 * getScreenOrientation, stays null until the first reading that is not ORIENTATION_UNKNOWN.
 */
package com.brivodor.klik;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT;
    }

    /**
     * Labels listed in the same order as the ScreenOrientation constants, so a constant's
     * ordinal() indexes its name here.
     */
    public static final String[] ROTATION_NAMES = {
            "Reversed Landscape",
            "Landscape",
            "Portrait",
            "Reversed Portrait"
    };

    private static final String TAG = "KLIK";

    /**
     * Rotation in degrees:
     * 0 : portrait
     * 90 : reversed landscape
     * 180 : reversed portrait
     * 270 : landscape
     */
    private int mRotation;

    /**
     * The orientation of the user being used to translate from the discrete hardware measurement
     */
    private ScreenOrientation mScreenOrientation;

    private OrientationListener mListener;

    public OrientationManager(Context context) {
        super(context);
    }

    public OrientationManager(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // User has put the device FLAT, so ignore and keep last useful orientation
        if (orientation == ORIENTATION_UNKNOWN) return;

        ScreenOrientation currentScreenOrientation;
        int rotation;
        // The ranges share their boundaries and the first matching branch wins: 140 maps to
        // REVERSED_LANDSCAPE, 220 to REVERSED_PORTRAIT and 300 to LANDSCAPE. Readings below 60 or
        // above 300, such as 330, map to PORTRAIT.
        if (orientation >= 60 && orientation <= 140) {
            currentScreenOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
            rotation = 90;
        } else if (orientation >= 140 && orientation <= 220) {
            currentScreenOrientation = ScreenOrientation.REVERSED_PORTRAIT;
            rotation = 180;
        } else if (orientation >= 220 && orientation <= 300) {
            currentScreenOrientation = ScreenOrientation.LANDSCAPE;
            rotation = 270;
        } else {
            currentScreenOrientation = ScreenOrientation.PORTRAIT;
            rotation = 0;
        }

        // Because mScreenOrientation starts as null, the first valid reading always gets past this
        // check and notifies the listener.
        if (currentScreenOrientation == mScreenOrientation) return; // no change

        setRotation(rotation);
        mScreenOrientation = currentScreenOrientation;

        // The listener receives the new value and its rotation; for example, a reading of 100
        // gives REVERSED_LANDSCAPE and 90.
        if (mListener != null) mListener.onOrientationChange(mScreenOrientation, mRotation);
    }

    public void setListener(OrientationListener listener) {
        mListener = listener;
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation orientation, int rotation);
    }

    private synchronized void setRotation(int rotation) {
        mRotation = rotation;
    }

    public synchronized int getRotation() {
        return mRotation;
    }

    public ScreenOrientation getScreenOrientation() {
        return mScreenOrientation;
    }
}
