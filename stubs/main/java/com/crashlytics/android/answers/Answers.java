// Stand-in for com.crashlytics.android.answers.Answers (com.crashlytics.sdk.android:answers
// 1.4.x), which was only published in the defunct Fabric repository. Nothing is uploaded: it
// keeps the events it is given and logs them.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Analytics kit: custom events are recorded in the order they are logged.
 */
public class Answers extends Kit {
    private static final String TAG = "Answers";

    private final List<CustomEvent> mEvents = new ArrayList<>();

    /**
     * Returns the Answers kit that {@link Fabric#with} started.
     *
     * @throws IllegalStateException if Fabric was never initialized
     */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    @Override
    public String getVersion() {
        return "1.4.3";
    }

    public void logCustom(CustomEvent event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
        Log.i(TAG, "Logged custom event: " + event);
    }
}
