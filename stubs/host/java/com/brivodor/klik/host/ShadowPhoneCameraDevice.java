// Stands in for the phone's camera hardware under Robolectric: an opened camera device, which
// fills request templates and configures plain, reprocessable and constrained high-speed
// capture sessions.
package com.brivodor.klik.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.InputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * A device has one session at a time: configuring a new one, or closing the device, closes the
 * previous one. Sessions report onConfigured on the given handler.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl mDevice;
    private CameraCaptureSessionImpl mSession;
    private int mNextSessionId;

    /** Fills the template's 3A defaults as the phone's HAL does. */
    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        int[] afModes = characteristics().get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Template numbers equal the capture intents they stand for.
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, afModes.length <= 1
                ? CaptureRequest.CONTROL_AF_MODE_OFF
                : templateType == CameraDevice.TEMPLATE_RECORD
                        ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                        : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        return builder;
    }

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        configure(null, outputs, callback, handler, false);
    }

    @Implementation
    protected void createReprocessableCaptureSession(InputConfiguration inputConfig,
            List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        configure(inputConfig, outputs, callback, handler, false);
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        configure(null, outputs, callback, handler, true);
    }

    @Override
    @Implementation
    protected void close() {
        closeSession();
        super.close();
    }

    private void configure(InputConfiguration input, List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler, boolean highSpeed) {
        checkIfCameraClosedOrInError();
        closeSession();
        Handler callbackHandler = handler != null ? handler : new Handler(Looper.myLooper());
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(session, "mStateCallback", callback);
        ReflectionHelpers.setField(session, "mDeviceImpl", mDevice);
        ReflectionHelpers.setField(session, "mId", mNextSessionId);
        ShadowPhoneCaptureSession shadow = Shadow.extract(session);
        shadow.setUp(mDevice.getId(), characteristics(), mNextSessionId++, outputs, input,
                callbackHandler);
        mSession = session;

        CameraCaptureSession configured = session;
        if (highSpeed) {
            configured = Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
            ReflectionHelpers.setField(configured, "mSessionImpl", session);
            ReflectionHelpers.setField(configured, "mCharacteristics", characteristics());
        }
        CameraCaptureSession result = configured;
        // This stub always reports onConfigured, whatever the outputs, and never calls
        // onConfigureFailed; the platform device reports onConfigureFailed when the camera cannot
        // configure the outputs it is given.
        callbackHandler.post(() -> callback.onConfigured(result));
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    private CameraCharacteristics characteristics() {
        return ReflectionHelpers.getField(mDevice, "mCharacteristics");
    }
}
