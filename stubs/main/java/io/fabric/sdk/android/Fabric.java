// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (io.fabric.sdk.android:fabric
// 1.4.x), which was only published in the defunct Fabric repository. No report leaves the device:
// it keeps the kits it is given and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the kits once per process; later calls to {@link #with} keep the first set, as Fabric
 * does.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    private static volatile Fabric sSingleton;

    private final Map<Class<? extends Kit>, Kit> mKits = new LinkedHashMap<>();

    private Fabric(Kit[] kits) {
        for (Kit kit : kits) {
            mKits.put(kit.getClass(), kit);
        }
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (sSingleton == null) {
                sSingleton = new Fabric(kits);
                for (Kit kit : kits) {
                    Log.i(TAG, "Initializing " + kit.getIdentifier() + " [Version: "
                            + kit.getVersion() + "]");
                }
            } else {
                Log.d(TAG, "Fabric already initialized, ignoring " + kits.length + " kits");
            }
            return sSingleton;
        }
    }

    public static boolean isInitialized() {
        return sSingleton != null;
    }

    /**
     * Returns the started kit of the given class, or null if it was not handed to {@link #with}.
     *
     * @throws IllegalStateException if {@link #with} was never called
     */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        Fabric fabric = sSingleton;
        if (fabric == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return kitClass.cast(fabric.mKits.get(kitClass));
    }
}
