package com.brivodor.klik;

import android.support.annotation.NonNull;

import com.crashlytics.android.answers.Answers;

/**
 * Reports events to Answers, which {@link Fabrics#configure} starts.
 */
public class Analytics {
    private Analytics() {
    }

    /** Logs a tap that carries no attributes. */
    public static void logTap(@NonNull KlikEvent.Tap tap) {
        log(new KlikEvent(tap));
    }

    public static void log(@NonNull KlikEvent event) {
        Answers.getInstance().logCustom(event.getCustomEvent());
    }
}
