// Stands in for the phone's camera hardware under Robolectric: the sensor, 3A and ISP behind a
// capture session. Each request gives a capture result and a plain frame to every target.
package com.brivodor.klik.host;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a session's requests: single captures and bursts one frame duration later (the sensor's
 * and ISP's latency), a repeating request or burst once per frame duration of the looper clock,
 * until stopped. Every request gets, on the given handler, onCaptureStarted, a frame queued to
 * each target surface and onCaptureCompleted; each sequence ends with onCaptureSequenceCompleted
 * (or Aborted). A reprocess request takes the next image queued to the session's input surface.
 * <p>
 * The scene is a {@link PhoneScene}, by default a dim room: at 0 EV the auto exposure settles at
 * ISO 400 and 1/30 s, and exposure compensation moves the ISO (up to 3200) or, below ISO 100,
 * the exposure time. AF locks one frame after a trigger; AE converges one frame after a
 * precapture trigger, and asks for the flash from ISO 1600 in an auto-flash mode. Face
 * detection, when asked for, reports the scene's face.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCaptureSession {
    /** Exposure time (ns) at which the scene needs its ISO at 0 EV. */
    private static final double SCENE_EXPOSURE_TIME = 33_333_333.0;
    private static final int MIN_ISO = 100;
    private static final int MAX_ISO = 3200;
    private static final int AUTO_FLASH_ISO = 1600;
    /** How sure the face detection is of a face in the scene, out of 100. */
    private static final int FACE_SCORE = 90;

    @RealObject private CameraCaptureSessionImpl mSession;
    private CameraCharacteristics mCharacteristics;
    private String mCameraId;
    private int mSessionId;
    private List<Surface> mOutputs;
    private final ArrayDeque<PhoneFrame> mInputFrames = new ArrayDeque<>();
    private final List<Sequence> mPending = new ArrayList<>();
    private Sequence mRepeating;
    private boolean mClosed;
    private int mNextSequenceId;
    private long mFrameNumber;
    private long mLastTimestamp;
    private boolean mAfLocked;
    private boolean mAfScanned;
    private Handler mStateHandler;

    /** Called by the device stand-in right after it made the session. */
    void setUp(String cameraId, CameraCharacteristics characteristics, int sessionId,
            List<Surface> outputs, InputConfiguration input, Handler stateHandler) {
        mCameraId = cameraId;
        mOutputs = new ArrayList<>(outputs);
        mStateHandler = stateHandler;
        mCharacteristics = characteristics;
        mSessionId = sessionId;
        if (input != null) {
            ReflectionHelpers.setField(mSession, "mInput", new PhoneFrame.SinkSurface(
                    input.getWidth(), input.getHeight(), input.getFormat(), frame -> {
                        synchronized (this) {
                            mInputFrames.add(frame);
                        }
                        return true;
                    }));
        }
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return submit(Collections.singletonList(request), callback, handler, false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler, false);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler, true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler, true);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        checkNotClosed();
        if (mRepeating != null) {
            mRepeating.end(false);
            mRepeating = null;
        }
    }

    /** Drops the repeating request and every sequence not yet run. */
    @Implementation
    protected synchronized void abortCaptures() {
        checkNotClosed();
        stopRepeating();
        for (Sequence sequence : new ArrayList<>(mPending)) {
            sequence.end(true);
        }
    }

    @Implementation
    protected void close() {
        CameraCaptureSession.StateCallback callback;
        synchronized (this) {
            if (mClosed) {
                return;
            }
            stopRepeating();
            mClosed = true;
            callback = ReflectionHelpers.getField(mSession, "mStateCallback");
        }
        mStateHandler.post(() -> callback.onClosed(mSession));
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException(
                    "Session has been closed; further changes are illegal.");
        }
    }

    private synchronized int submit(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler, boolean repeating) {
        checkNotClosed();
        if (requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        // The checks the camera service makes before it takes requests.
        for (CaptureRequest request : requests) {
            if (request.isReprocess() && (repeating || !mSession.isReprocessable()
                    || request.getReprocessableSessionId() != mSessionId)) {
                throw new IllegalArgumentException("Reprocess request does not fit this session");
            }
            if (request.getTargets().isEmpty() || !mOutputs.containsAll(request.getTargets())) {
                throw new IllegalArgumentException(
                        "Request targets a surface that is not an output of this session");
            }
        }
        Sequence sequence = new Sequence(new ArrayList<>(requests), callback,
                handler != null ? handler : new Handler(Looper.myLooper()), mNextSequenceId++,
                repeating);
        if (repeating) {
            if (mRepeating != null) {
                mRepeating.end(false);
            }
            mRepeating = sequence;
            sequence.handler.post(sequence);
        } else {
            mPending.add(sequence);
            sequence.handler.postDelayed(sequence, frameDuration(requests.get(0)) / 1_000_000L);
        }
        return sequence.id;
    }

    /** Takes one frame for the request and reports it; called on the sequence's handler. */
    private long shoot(CaptureRequest request, Sequence sequence) {
        long timestamp;
        long frameNumber;
        PhoneFrame input = null;
        CameraMetadataNative metadata;
        synchronized (this) {
            if (request.isReprocess()) {
                input = mInputFrames.poll();
            }
            timestamp = input != null ? input.timestamp : nextTimestamp();
            frameNumber = ++mFrameNumber;
            metadata = request.getNativeCopy();
            if (request.isReprocess()) {
                // The request carries the input's result; the timestamp stays the input's.
                metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            } else {
                expose(request, metadata, timestamp);
            }
        }
        CameraCaptureSession.CaptureCallback callback = sequence.callback;
        if (request.isReprocess() && input == null) {
            // No image was queued to the input surface for this reprocess request.
            if (callback != null) {
                callback.onCaptureFailed(mSession, request, new CaptureFailure(request,
                        CaptureFailure.REASON_ERROR, false, sequence.id, frameNumber, null));
            }
            return frameNumber;
        }
        if (callback != null) {
            callback.onCaptureStarted(mSession, request, timestamp, frameNumber);
        }
        for (Surface target : request.getTargets()) {
            if (!PhoneFrame.deliver(target, timestamp, input, metadata) && callback != null) {
                callback.onCaptureBufferLost(mSession, request, target, frameNumber);
            }
        }
        if (callback != null) {
            TotalCaptureResult result = new TotalCaptureResult(mCameraId, metadata, request,
                    sequence.id, frameNumber, null, mSessionId, new PhysicalCaptureResultInfo[0]);
            callback.onCaptureCompleted(mSession, request, result);
        }
        return frameNumber;
    }

    /** Sensor timestamps follow the clock, and stay unique while the looper clock stands still. */
    private long nextTimestamp() {
        mLastTimestamp = Math.max(SystemClock.elapsedRealtimeNanos(), mLastTimestamp + 1000);
        return mLastTimestamp;
    }

    /** Runs 3A for the request and writes the result's dynamic values over the echoed controls. */
    private void expose(CaptureRequest request, CameraMetadataNative result, long timestamp) {
        int[] afModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        boolean hasAf = afModes != null && afModes.length > 1;
        int afMode = valueOf(request.get(CaptureRequest.CONTROL_AF_MODE), 0);
        int afTrigger = valueOf(request.get(CaptureRequest.CONTROL_AF_TRIGGER), 0);
        int afState;
        if (afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            mAfLocked = false;
        } else if (afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START && hasAf) {
            mAfLocked = true;
            mAfScanned = false;
        }
        if (!hasAf || afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (mAfLocked) {
            afState = mAfScanned ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    : CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            mAfScanned = true;
        } else if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
            afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        } else {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }

        long frameDuration = frameDuration(request);
        Rational step = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        int compensation = valueOf(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0);
        double exposure = PhoneScene.iso() * SCENE_EXPOSURE_TIME
                * Math.pow(2, compensation * step.doubleValue());
        int iso = (int) Math.max(MIN_ISO, Math.min(MAX_ISO,
                Math.ceil(exposure / frameDuration)));
        long exposureTime = Math.min(frameDuration, Math.round(exposure / iso));

        int aeMode = valueOf(request.get(CaptureRequest.CONTROL_AE_MODE),
                CaptureRequest.CONTROL_AE_MODE_ON);
        int aeState;
        if (valueOf(request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER), 0)
                == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
        } else if (aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
        } else if (Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))) {
            aeState = CaptureResult.CONTROL_AE_STATE_LOCKED;
        } else if (iso >= AUTO_FLASH_ISO
                && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                || aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)) {
            aeState = CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        } else {
            aeState = mFrameNumber > 1 ? CaptureResult.CONTROL_AE_STATE_CONVERGED
                    : CaptureResult.CONTROL_AE_STATE_SEARCHING;
        }

        // The flash fires as a torch, or for a still capture that AE lights with it.
        int flashState;
        Boolean hasFlash = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        boolean torch = valueOf(request.get(CaptureRequest.FLASH_MODE), 0)
                == CaptureRequest.FLASH_MODE_TORCH;
        boolean still = valueOf(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT), 0)
                == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
        if (!Boolean.TRUE.equals(hasFlash)) {
            flashState = CaptureResult.FLASH_STATE_UNAVAILABLE;
        } else if (torch || (still && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED))) {
            flashState = CaptureResult.FLASH_STATE_FIRED;
        } else {
            flashState = CaptureResult.FLASH_STATE_READY;
        }

        result.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        result.set(CaptureResult.SENSOR_SENSITIVITY, iso);
        result.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureTime);
        result.set(CaptureResult.SENSOR_FRAME_DURATION, frameDuration);
        result.set(CaptureResult.CONTROL_AE_MODE, aeMode);
        result.set(CaptureResult.CONTROL_AE_STATE, aeState);
        result.set(CaptureResult.CONTROL_AF_STATE, afState);
        result.set(CaptureResult.FLASH_STATE, flashState);
        result.set(CaptureResult.LENS_FOCUS_DISTANCE, hasAf ? 0.5f : 0f);
        result.set(CaptureResult.LENS_APERTURE,
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0]);
        result.set(CaptureResult.LENS_FOCAL_LENGTH,
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
        Rect face = PhoneScene.face();
        boolean detectFaces = valueOf(request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE), 0)
                != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        result.set(CaptureResult.STATISTICS_FACES, face != null && detectFaces
                ? new Face[] {new Face.Builder().setBounds(face).setScore(FACE_SCORE).build()}
                : new Face[0]);
    }

    /** The frame duration the request's AE target frame rate asks for (30 fps without one). */
    private static long frameDuration(CaptureRequest request) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        return 1_000_000_000L / (fps != null ? fps.getUpper() : 30);
    }

    private static int valueOf(Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    /** One capture, burst, repeating request or repeating burst. */
    private final class Sequence implements Runnable {
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        final int id;
        final boolean repeating;
        private boolean mEnded;
        private volatile long mLastFrameNumber = -1;

        Sequence(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                Handler handler, int id, boolean repeating) {
            this.requests = requests;
            this.callback = callback;
            this.handler = handler;
            this.id = id;
            this.repeating = repeating;
        }

        @Override
        public void run() {
            for (CaptureRequest request : requests) {
                synchronized (ShadowPhoneCaptureSession.this) {
                    if (mEnded) {
                        return;
                    }
                }
                mLastFrameNumber = shoot(request, this);
            }
            if (repeating) {
                handler.postDelayed(this, requests.size() * frameDuration(requests.get(0))
                        / 1_000_000L);
            } else {
                synchronized (ShadowPhoneCaptureSession.this) {
                    mPending.remove(this);
                    mEnded = true;
                }
                if (callback != null) {
                    callback.onCaptureSequenceCompleted(mSession, id, mLastFrameNumber);
                }
            }
        }

        /** Stops the sequence; its callback hears of it on its handler. */
        void end(boolean aborted) {
            mEnded = true;
            mPending.remove(this);
            handler.removeCallbacks(this);
            if (callback != null) {
                long lastFrameNumber = mLastFrameNumber;
                handler.post(() -> {
                    if (lastFrameNumber < 0 || aborted) {
                        callback.onCaptureSequenceAborted(mSession, id);
                    } else {
                        callback.onCaptureSequenceCompleted(mSession, id, lastFrameNumber);
                    }
                });
            }
        }
    }
}
