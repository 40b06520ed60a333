// Small stand-in for the ExoPlayer 2.5 API
// (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory), written for this app's
// callers only.
package com.google.android.exoplayer2.extractor;

/**
 * The default choice of extractors: every container the player can read, which for the stand-in
 * means every container MediaPlayer can read.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
