// Stands in for the phone's camera hardware under Robolectric: camera metadata (requests,
// results, characteristics) keeps its entries when moved, so requests built from a template or
// from a capture result (reprocessing, high-speed batches) carry their settings.
package com.brivodor.klik.host;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadataNative;

/** Robolectric's metadata, whose native swap is missing, so a move copies the entries. */
@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class ShadowPhoneCameraMetadata extends ShadowCameraMetadataNative {

    @Implementation
    protected static CameraMetadataNative move(CameraMetadataNative other) {
        return new CameraMetadataNative(other);
    }
}
