/*
 * Wraps one Answers CustomEvent created from a Tap. Both putCustomAttribute overloads write into
 * it and return this, so attributes chain before getCustomEvent hands it to Analytics.log.
 */
package com.brivodor.klik;

import android.support.annotation.NonNull;

import com.crashlytics.android.answers.CustomEvent;

/**
 * An analytics event named after a {@link Tap}, with optional attributes. Log it with
 * {@link Analytics#log(KlikEvent)}.
 */
public class KlikEvent {
    /**
     * The user actions that are reported.
     */
    public enum Tap {
        CAMERA_SWITCHED,
        EDIT_CLICKED,
        GOOGLE_PHOTOS_CLICKED,
        HDR_TOGGLED,
        LOCATION_SETTING_CHANGED,
        MODE_CHANGED,
        NEKO_LIVE_STREAM_STOPPED,
        NEKO_STILL_CAPTURED,
        NEKO_VIDEO_CAPTURED,
        RES_CHANGED,
        SHARE_CLICKED,
        STILL_CAPTURED,
        THUMBNAIL_CLICKED,
        VIDEO_CAPTURED
    }

    private final CustomEvent mEvent;

    public KlikEvent(@NonNull Tap tap) {
        // The event name is the constant's enum name, so renaming a constant changes the name that
        // is reported.
        mEvent = new CustomEvent(tap.name());
    }

    public KlikEvent putCustomAttribute(String key, String value) {
        mEvent.putCustomAttribute(key, value);
        return this;
    }

    public KlikEvent putCustomAttribute(String key, Number value) {
        mEvent.putCustomAttribute(key, value);
        return this;
    }

    @NonNull
    CustomEvent getCustomEvent() {
        return mEvent;
    }
}
