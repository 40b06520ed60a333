// Stands in for the phone's camera hardware under Robolectric: the request batching of a
// constrained high-speed (slow-motion) capture session.
package com.brivodor.klik.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expands a request into one batch of the high-speed stream: fps / 30 requests, so the batch
 * repeats at 30 Hz, each marked as part of a high-speed list.
 */
@Implements(value = CameraConstrainedHighSpeedCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneHighSpeedSession {

    @Implementation
    protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        CaptureRequest.Builder builder = new CaptureRequest.Builder(request.getNativeCopy(),
                false, CameraCaptureSession.SESSION_ID_NONE, request.getLogicalCameraId(), null);
        builder.setTag(request.getTag());
        for (Surface target : request.getTargets()) {
            builder.addTarget(target);
        }
        builder.setPartOfCHSRequestList(true);
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < fps.getUpper() / 30; i++) {
            requests.add(builder.build());
        }
        return Collections.unmodifiableList(requests);
    }
}
