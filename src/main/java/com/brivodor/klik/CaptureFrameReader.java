/*
 * Pairs each camera capture request's TotalCaptureResult with the image carrying the same sensor
 * timestamp, and hands the pair as a CaptureFrame to a single frame listener. The camera callbacks
 * and onImageAvailable each fill in a FailsafeCaptureResult kept per request in insertion order,
 * and link it to a timestamp. checkAndDispatchFrame sends a frame once the image and the result
 * are each either present or marked lost. When a request has both, earlier pending requests of the
 * same kind (regular or reprocess) are marked lost and flushed. Camera callbacks are also
 * forwarded to an optional client CaptureCallback, and most methods lock on this instance.
 */
package com.brivodor.klik;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Surface;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches a {@link CaptureFrame} callback when a {@link SelfClosingImage} and {@link TotalCaptureResult} can be synchronized,
 * for any client-supplied requests passed to {@link #insertRequests(List)}.
 * <p>
 * Also dispatches asynchronous callbacks to a client-registered CaptureCallback set through {@link #setCaptureCallback(CameraCaptureSession.CaptureCallback)}
 * <p>
 * Only one {@link FrameListener} can be supplied, since it does not need any knowledge of the requests that it's
 * synchronizing image/result for. There is no requirement to have a {@link CaptureFrameReader#setFrameListener(FrameListener, Handler)}
 * if you only need the plain "CaptureCallback" functionality
 */
public class CaptureFrameReader extends CameraCaptureSession.CaptureCallback
        implements SelfClosingImageReader.ImageListener {

    private static final String TAG = "KLIK>" + CaptureFrameReader.class.getSimpleName();
    private static final boolean LOGGING = false;

    /**
     * Set by clear() and read by isClosed().
     */
    private final AtomicBoolean mIsClosed = new AtomicBoolean();
    private final SelfClosingImageReader mImageReader;

    private @Nullable CameraCaptureSession.CaptureCallback captureCallback;
    private @Nullable FrameListener mFrameListener;

    /**
     * Sensor timestamp to request record, filled by onCaptureStarted and onCaptureCompleted so
     * that onImageAvailable can find the request an arriving image belongs to.
     */
    private final
    LongSparseArray<FailsafeCaptureResult> frameTsToResult;
    /**
     * Pending regular requests in insertion order; markPrevRequestsLost treats entries ahead of a
     * completed request as older captures.
     */
    private final
    LinkedHashMap<CaptureRequest, FailsafeCaptureResult> normalRequestToResult;
    /**
     * Pending reprocess requests, kept apart so that a reprocess completion never marks regular
     * requests lost, or the reverse.
     */
    private final
    LinkedHashMap<CaptureRequest, FailsafeCaptureResult> reprocRequestToResult;

    /**
     * Images waiting for their request, keyed by timestamp; each was forked in onImageAvailable
     * and is released on dispatch or in clear().
     */
    private final
    LongSparseArray<SelfClosingImage> frameTsToImage;
    private static final String FORK_TAG_NEW_IMAGE = "CaptureFrameReader.onImageAvailable";

    public CaptureFrameReader(SelfClosingImageReader imageReader) {
        mImageReader = imageReader;
        frameTsToImage = new LongSparseArray<>();

        frameTsToResult = new LongSparseArray<>();
        normalRequestToResult = new LinkedHashMap<>();
        reprocRequestToResult = new LinkedHashMap<>();
    }

    public interface FrameListener {
        void onFrameAvailable(CaptureFrame frame);
    }

    /**
     * Per-request state: the result once known, the timestamp (0 until known), and flags that let
     * dispatch proceed without a half that will never arrive.
     */
    private static class FailsafeCaptureResult {
        @NonNull
        final CaptureRequest request;
        @Nullable
        TotalCaptureResult result;
        long frameTs;
        boolean isImageLost;
        boolean isResultLost;

        private FailsafeCaptureResult(@NonNull CaptureRequest request) {
            this.request = request;
        }
    }

    /**
     * Called again by each callback that adds a half, so whichever half arrives last triggers the
     * dispatch.
     */
    private void checkAndDispatchFrame(@NonNull FailsafeCaptureResult failsafeResult) {
        SelfClosingImage matchingImage = getMatchingImage(failsafeResult);

        if (matchingImage != null && failsafeResult.result != null) {
            // assume all earlier requests that we haven't dispatched yet to be lost
            markPrevRequestsLost(failsafeResult.request);
        }

        // Example: the result is present but the image has neither arrived nor been marked lost,
        // so nothing is sent; a later onImageAvailable or onCaptureBufferLost re-enters here and
        // completes it.
        if ((matchingImage != null || failsafeResult.isImageLost) &&
                (failsafeResult.result != null || failsafeResult.isResultLost)) {

            // Removed only after markPrevRequestsLost has run, because that method needs this
            // request still in the map as its stop point.
            getRequestToResultMap(failsafeResult.request.isReprocess()).remove(failsafeResult.request);
            dispatchFrameNotInRequestMap(failsafeResult);
        }
    }

    /**
     * The caller must already have taken the record out of its request map; the listener is called
     * synchronously while the lock is still held.
     */
    private void dispatchFrameNotInRequestMap(@NonNull FailsafeCaptureResult failsafeResult) {
        // as strange as it is for TotalCaptureResult to be null, we still send out a frame.
        // it still has useful information, even if it doesn't have an associated capture result
        @Nullable
        SelfClosingImage matchingImage = getMatchingImage(failsafeResult);

        long frameTs = failsafeResult.frameTs;
        // frameTs stays 0 when neither onCaptureStarted nor a SENSOR_TIMESTAMP ever arrived, so
        // nothing is keyed under it.
        if (frameTs > 0) {
            frameTsToImage.remove(frameTs);
            frameTsToResult.remove(frameTs);
        }

        CaptureFrame frame = new CaptureFrame(getCameraId(), failsafeResult.request,
                matchingImage, failsafeResult.result);

        if (mFrameListener != null) {
            mFrameListener.onFrameAvailable(frame);
        }

        // Releases the image under the same tag as the fork taken in onImageAvailable, after the
        // listener has returned.
        frame.releaseImage(FORK_TAG_NEW_IMAGE);
    }

    @Nullable
    private synchronized SelfClosingImage getMatchingImage(@NonNull FailsafeCaptureResult failsafeResult) {
        // Without a known timestamp no image can be matched, so the result is null.
        if (failsafeResult.frameTs > 0) {
            return frameTsToImage.get(failsafeResult.frameTs);
        }
        return null;
    }

    @NonNull
    private synchronized FailsafeCaptureResult getOrCreateFailsafeResult(CaptureRequest request) {
        // guard against the case where at the time of buffer lost / capture failure,
        // the new capture request has not yet been inserted
        insertRequest(request);
        return getRequestToResultMap(request.isReprocess()).get(request);
    }

    private LinkedHashMap<CaptureRequest, FailsafeCaptureResult> getRequestToResultMap(boolean reprocess) {
        return reprocess
                ? reprocRequestToResult
                : normalRequestToResult;
    }

    private synchronized void markPrevRequestsLost(CaptureRequest request) {
        LinkedHashMap<CaptureRequest, FailsafeCaptureResult> requestToResultMap = getRequestToResultMap(request.isReprocess());

        // Without this check the loop would never reach its break and would flush every pending
        // request.
        if (!requestToResultMap.containsKey(request)) {
            Log.w(TAG, "Input request to markPrevRequestsLost is not in request map");
            return;
        }

        // Example: A and B are pending, and B completes with its image while A has a result but no
        // image; A is marked image-lost and is dispatched with only its result.
        for (Iterator<Map.Entry<CaptureRequest, FailsafeCaptureResult>> iterator = requestToResultMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<CaptureRequest, FailsafeCaptureResult> entry = iterator.next();
            if (entry.getKey() == request) {
                // stop at the current request
                break;
            }

            // this request is before the passed in request AND
            // it hasn't been dispatched out
            FailsafeCaptureResult failsafeResult = entry.getValue();

            boolean dispatchFrame = false;
            if (!failsafeResult.isResultLost && failsafeResult.result == null) {
                Log.w(TAG, "Marking result lost on prior " + (request.isReprocess() ? "reprocess" : "regular") + " request on camera " + getCameraId());
                failsafeResult.isResultLost = true;
                dispatchFrame = true;
            }
            if (!failsafeResult.isImageLost && getMatchingImage(failsafeResult) == null) {
                Log.w(TAG, "Marking image lost on prior " + (request.isReprocess() ? "reprocess" : "regular") + " request on camera " + getCameraId());
                failsafeResult.isImageLost = true;
                dispatchFrame = true;
            }

            if (dispatchFrame) {
                // Removing through the iterator keeps the LinkedHashMap iteration valid; calling
                // map.remove here would throw ConcurrentModificationException.
                iterator.remove();
                dispatchFrameNotInRequestMap(failsafeResult);
            }
        }
    }

    /**
     * Pending requests are dropped without being dispatched; only the images held here are
     * released.
     */
    public synchronized void clear() {
        mIsClosed.set(true);

        for (int i = 0; i < frameTsToImage.size(); i++) {
            long key = frameTsToImage.keyAt(i);
            frameTsToImage.get(key).release(FORK_TAG_NEW_IMAGE);
        }
        frameTsToImage.clear();

        frameTsToResult.clear();
        normalRequestToResult.clear();
        reprocRequestToResult.clear();
    }

    public String getCameraId() {
        return mImageReader.getCameraId();
    }

    public int getHeight() {
        return mImageReader.getHeight();
    }

    public int getImageFormat() {
        return mImageReader.getImageFormat();
    }

    public SelfClosingImageReader getImageReader() {
        return mImageReader;
    }

    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    public int getWidth() {
        return mImageReader.getWidth();
    }

    public synchronized void insertRequest(CaptureRequest request) {
        // putIfAbsent keeps an existing record; the order of insertion here is what
        // markPrevRequestsLost takes as capture order.
        getRequestToResultMap(request.isReprocess()).putIfAbsent(request, new FailsafeCaptureResult(request));
    }

    public synchronized void insertRequests(List<CaptureRequest> requests) {
        for (CaptureRequest request : requests) {
            insertRequest(request);
        }
    }

    public boolean isClosed() {
        return mIsClosed.get();
    }

    @Override
    public synchronized void onCaptureBufferLost(@NonNull CameraCaptureSession session,
                                                 @NonNull CaptureRequest request,
                                                 @NonNull Surface target,
                                                 long frameNumber) {
        // Only losses on this reader's own surface affect pairing; losses on other surfaces are
        // just forwarded.
        boolean targetMatch = target.equals(mImageReader.getSurface());
        Log.w(TAG, "onCaptureBufferLost on camera " + session.getDevice().getId() +
                " frame " + frameNumber + ", reprocess: " + request.isReprocess() +
                ", surface match: " + targetMatch);

        if (targetMatch) {
            FailsafeCaptureResult failsafeResult = getOrCreateFailsafeResult(request);
            failsafeResult.isImageLost = true;
            checkAndDispatchFrame(failsafeResult);
        }

        if (captureCallback != null) {
            captureCallback.onCaptureBufferLost(session, request, target, frameNumber);
        }
    }

    @Override
    public synchronized void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull TotalCaptureResult result) {
        FailsafeCaptureResult failsafeResult = getOrCreateFailsafeResult(request);
        failsafeResult.result = result;

        // SENSOR_TIMESTAMP may be absent, and then frameTs keeps any value set by
        // onCaptureStarted.
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            failsafeResult.frameTs = timestamp;

            // Keeps a mapping already made for this timestamp by onCaptureStarted.
            if (frameTsToResult.get(timestamp) == null) {
                frameTsToResult.put(timestamp, failsafeResult);
            }
        }

        checkAndDispatchFrame(failsafeResult);

        if (captureCallback != null) {
            captureCallback.onCaptureCompleted(session, request, result);
        }
    }

    @Override
    public synchronized void onCaptureFailed(@NonNull CameraCaptureSession session,
                                             @NonNull CaptureRequest request,
                                             @NonNull CaptureFailure failure) {
        Log.w(TAG, "onCaptureFailed on camera " + session.getDevice().getId() +
                " for frame " + failure.getFrameNumber() + ", reprocess: " + request.isReprocess() +
                ", image captured: " + failure.wasImageCaptured());

        FailsafeCaptureResult failsafeResult = getOrCreateFailsafeResult(request);

        failsafeResult.isResultLost = true;
        // If the image was captured, the frame still waits for it (or sends now if it is already
        // held); otherwise both halves are lost and a frame with neither goes out at once.
        failsafeResult.isImageLost = !failure.wasImageCaptured();

        checkAndDispatchFrame(failsafeResult);

        if (captureCallback != null) {
            captureCallback.onCaptureFailed(session, request, failure);
        }
    }

    @Override
    public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {

        if (captureCallback != null) {
            captureCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }
    }

    @Override
    public synchronized void onCaptureStarted(@NonNull CameraCaptureSession session,
                                              @NonNull CaptureRequest request,
                                              long timestamp,
                                              long frameNumber) {
        FailsafeCaptureResult failsafeResult = getOrCreateFailsafeResult(request);
        failsafeResult.frameTs = timestamp;
        // Registers the timestamp before the image can arrive; no dispatch is attempted, because
        // nothing new can be complete yet.
        frameTsToResult.put(timestamp, failsafeResult);

        if (captureCallback != null) {
            captureCallback.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    }

    @Override
    public synchronized void onImageAvailable(SelfClosingImageReader reader) {
        SelfClosingImage img = reader.acquireNextImage();
        // acquireNextImage can return null, and then there is nothing to pair.
        if (img == null) {
            Log.w(TAG, "Tried to acquire next image from ImageReader but got null");
            return;
        }

        // This fork is balanced by the release in dispatchFrameNotInRequestMap or clear().
        img.fork(FORK_TAG_NEW_IMAGE);
        long timestamp = img.getTimestamp();

        frameTsToImage.put(timestamp, img);

        FailsafeCaptureResult result = frameTsToResult.get(timestamp);
        // With no record for this timestamp yet, the image waits in frameTsToImage until a
        // completion, failure or buffer loss for the request calls checkAndDispatchFrame.
        if (result != null) {
            checkAndDispatchFrame(result);
        }
    }

    /**
     * Register a client-supplied {@link CameraCaptureSession.CaptureCallback}. Note that this is different from capture callbacks
     * supplied directly to the capture session through methods like {@link CameraCaptureSession#capture(CaptureRequest, CameraCaptureSession.CaptureCallback, Handler)}.
     */
    public synchronized void setCaptureCallback(@Nullable CameraCaptureSession.CaptureCallback callback) {
        this.captureCallback = callback;
    }

    /**
     * Set the listener that receives synchronized frames; when it is non-null, this reader
     * starts listening for new images on the given handler.
     */
    public void setFrameListener(@Nullable FrameListener syntheticCallback, @Nullable Handler handler) {
        // Only the listener field is guarded; the image reader registration is done outside the
        // lock.
        synchronized (this) {
            mFrameListener = syntheticCallback;
        }
        // Passing null only clears the listener, and the image reader listener stays registered,
        // so frames are still paired and released but reach no one.
        if (syntheticCallback != null) {
            mImageReader.setListener(this, handler);
        }
    }

}
