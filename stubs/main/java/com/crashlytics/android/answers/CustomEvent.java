// Stand-in for com.crashlytics.android.answers.CustomEvent (com.crashlytics.sdk.android:answers
// 1.4.x), which was only published in the defunct Fabric repository.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with String or Number attributes, logged through {@link Answers#logCustom}.
 */
public class CustomEvent {
    private final String mName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        mName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "{eventName:\"" + mName + "\", customAttributes:" + mAttributes + "}";
    }
}
