package com.brivodor.klik.viewer360.decoder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.RenderersFactory;

/**
 * Steers the 360 audio with the viewing direction. The player's output is stereo, so the steering
 * is a pan: sound recorded straight ahead moves towards the ear it is on for the current view.
 */
public class AmbisonicAudioProcessor {

    /**
     * How much the far channel is attenuated when the front of the recording is fully to one side.
     */
    private static final float PAN_DEPTH = 0.5f;

    private float mAzimuth;
    private float mElevation;
    @Nullable private RenderersFactory.AudioOutput mOutput;

    /**
     * @param output the output to pan; the current angles are applied at once
     */
    synchronized void setOutput(@NonNull RenderersFactory.AudioOutput output) {
        mOutput = output;
        applyPan();
    }

    /**
     * @param azimuth viewing direction in radians, growing when turning right
     * @param elevation viewing direction in radians, growing when looking up
     */
    public synchronized void setAngles(float azimuth, float elevation) {
        mAzimuth = azimuth;
        mElevation = elevation;
        applyPan();
    }

    private void applyPan() {
        if (mOutput == null) {
            return;
        }
        // Looking right puts the recording's front on the left: pan < 0 is left, > 0 is right.
        // Looking up or down moves the front out of the horizontal plane and narrows the pan.
        float pan = (float) (-Math.sin(mAzimuth) * Math.cos(mElevation));
        float left = 1f - PAN_DEPTH * Math.max(0f, pan);
        float right = 1f - PAN_DEPTH * Math.max(0f, -pan);
        mOutput.setStereoVolume(left, right);
    }
}
