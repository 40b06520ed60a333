// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.RenderersFactory).
// The stand-in player hands decoding and rendering to android.media.MediaPlayer, so the factory
// builds no renderers; it only gets the player's audio output to steer.
package com.google.android.exoplayer2;

/**
 * Supplies the audio processing of a player built by {@link ExoPlayerFactory}.
 */
public interface RenderersFactory {

    /**
     * The audio output of the stand-in player: MediaPlayer exposes one gain per stereo channel.
     */
    interface AudioOutput {
        /**
         * @param left gain of the left channel, 0 to 1
         * @param right gain of the right channel, 0 to 1
         */
        void setStereoVolume(float left, float right);
    }

    /**
     * Called once by the player built from this factory, with that player's audio output.
     */
    void attachAudioOutput(AudioOutput audioOutput);
}
