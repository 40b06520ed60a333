// Stands in for the phone's camera hardware under Robolectric: the camera service lists the
// phone's three cameras (see PhoneCameras) from the first look-up of each run.
package com.brivodor.klik.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/** Robolectric's camera manager, given the phone's cameras while it has none. */
@Implements(CameraManager.class)
public class ShadowPhoneCameraManager extends ShadowCameraManager {

    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        addPhoneCameras();
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        addPhoneCameras();
        return super.getCameraCharacteristics(cameraId);
    }

    private void addPhoneCameras() {
        synchronized (ShadowPhoneCameraManager.class) {
            try {
                if (super.getCameraIdList().length > 0) {
                    return;
                }
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
            for (String id : PhoneCameras.IDS) {
                addCamera(id, PhoneCameras.characteristics(id));
            }
        }
    }
}
