package com.brivodor.klik.viewer360.decoder;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.exoplayer2.RenderersFactory;

/**
 * {@link RenderersFactory} for 360 video: the player's audio is steered by an
 * {@link AmbisonicAudioProcessor} following the viewing direction.
 */
public class NekoRenderersFactory implements RenderersFactory {

    private final AmbisonicAudioProcessor mAmbisonicAudioProcessor;

    /**
     * @param context not needed: MediaPlayer, behind the ExoPlayer stand-in, builds its own decoders
     */
    public NekoRenderersFactory(@NonNull Context context) {
        mAmbisonicAudioProcessor = new AmbisonicAudioProcessor();
    }

    @NonNull
    public AmbisonicAudioProcessor getAmbisonicAudioProcessor() {
        return mAmbisonicAudioProcessor;
    }

    @Override
    public void attachAudioOutput(@NonNull AudioOutput audioOutput) {
        mAmbisonicAudioProcessor.setOutput(audioOutput);
    }
}
