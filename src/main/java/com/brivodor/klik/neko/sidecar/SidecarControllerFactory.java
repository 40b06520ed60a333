/*
 * Picks a SidecarController for the running platform: above Android 7.1 (N_MR1) it wraps the HIDL
 * ISidecar service, and otherwise it wraps the SidecarManager singleton. Any exception or missing
 * class while doing this is logged and answered with a StubController, so the caller always gets a
 * non-null controller.
 */
package com.brivodor.klik.neko.sidecar;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brivodor.score.lib.SidecarManager;

import vendor.essential.hardware.sidecar.V1_0.ISidecar;

public class SidecarControllerFactory {
    private static final String TAG = "SidecarFactory";

    @NonNull
    public static SidecarController obtainSidecarController() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                return new HidlSidecarController(ISidecar.getService());
            } else {
                return new DefaultSidecarController(SidecarManager.getInstance());
            }
        } catch (NoClassDefFoundError | Exception e) {
            Log.e(TAG, "Exception attempting to create SidecarController: " + e.toString());
            return new StubController();
        }

    }
}
