// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (io.fabric.sdk.android:fabric 1.4.x),
// which was only published in the defunct Fabric repository.
package io.fabric.sdk.android;

/**
 * A component that {@link Fabric#with} starts, such as Crashlytics or Answers.
 */
public abstract class Kit {

    /** Maven-style identifier of the kit, e.g. "com.crashlytics.sdk.android:answers". */
    public abstract String getIdentifier();

    public abstract String getVersion();
}
