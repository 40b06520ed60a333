package com.brivodor.klik;

import android.support.annotation.NonNull;

/**
 * Analytics events that carry the HDR mode.
 */
public class AnalyticsUtils {
    private static final String ATTRIBUTE_HDR_MODE = "hdr_mode";

    private AnalyticsUtils() {
    }

    /** Logged when a still capture sequence starts. */
    public static void logStillCaptureEvent(int hdrMode) {
        Analytics.log(new KlikEvent(KlikEvent.Tap.STILL_CAPTURED)
                .putCustomAttribute(ATTRIBUTE_HDR_MODE, getHdrModeName(hdrMode)));
    }

    /** Logged with the mode the HDR toggle switched to. */
    public static void logHdrToggleEvent(int hdrMode) {
        Analytics.log(new KlikEvent(KlikEvent.Tap.HDR_TOGGLED)
                .putCustomAttribute(ATTRIBUTE_HDR_MODE, getHdrModeName(hdrMode)));
    }

    @NonNull
    private static String getHdrModeName(int hdrMode) {
        switch (hdrMode) {
            case HdrProcessor.HDR_MODE_AUTO:
                return "auto";
            case HdrProcessor.HDR_MODE_OFF:
                return "off";
            case HdrProcessor.HDR_MODE_ON:
                return "on";
            default:
                return String.valueOf(hdrMode);
        }
    }
}
