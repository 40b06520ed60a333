// Small stand-in for the ExoPlayer 2.5 API (com.google.android.exoplayer2.audio.AudioAttributes),
// written for this app's callers only.
package com.google.android.exoplayer2.audio;

/**
 * Audio attributes of a player, holding the platform's content type, flags and usage values.
 */
public final class AudioAttributes {

    public final int contentType;
    public final int flags;
    public final int usage;

    private AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    /**
     * Builds {@link AudioAttributes}; values not set stay 0.
     */
    public static final class Builder {

        private int mContentType;
        private int mFlags;
        private int mUsage;

        public Builder setContentType(int contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setFlags(int flags) {
            mFlags = flags;
            return this;
        }

        public Builder setUsage(int usage) {
            mUsage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(mContentType, mFlags, mUsage);
        }
    }
}
