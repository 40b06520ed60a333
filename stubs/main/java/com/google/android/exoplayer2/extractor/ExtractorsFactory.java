// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.extractor.ExtractorsFactory): only the type, as a parameter of
// ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

/**
 * Chooses the container extractors of a media source. In the stand-in, MediaPlayer reads the
 * container itself.
 */
public interface ExtractorsFactory {
}
