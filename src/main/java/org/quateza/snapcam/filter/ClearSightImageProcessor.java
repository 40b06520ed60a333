package org.quateza.snapcam.filter;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.CaptureFrame;
import com.brivodor.klik.CaptureFrameReader;
import com.brivodor.klik.CaptureRequestTag;
import com.brivodor.klik.ClearsightParams;
import com.brivodor.klik.FrameMatcher;
import com.brivodor.klik.ImageReaderRepository;
import com.brivodor.klik.ImageSaveDispatcher;
import com.brivodor.klik.ImageSaver;
import com.brivodor.klik.SavedFrame;
import com.brivodor.klik.SelfClosingImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClearSightImageProcessor {
    /******* Constants/Debug variables *******/

    // Frame pairs matching needed before moving to next step
    public static final int TARGET_NUM_FRAME_PAIRS = 3;
    // Number of frames to be received from cameras in capture burst
    public static final int NUM_BURST_FRAMES = 4;

    /**
     * With this compile-time false, every guarded log call is skipped.
     */
    private static final boolean LOGGING = false; // changes logcat / verbosity

    private static final String TAG = "KLIK>" + ClearSightImageProcessor.class.getSimpleName();
    private static ClearSightImageProcessor mInstance;
    private static final int MSG_START_CAPTURE = 0;

    /**
     * Codes only need to be distinct within one handler. MSG_START_CAPTURE is handled by all three
     * handlers, each with its own meaning.
     */
    private static final int
            MSG_END_CAPTURE = 6,
            MSG_NEW_CAPTURE_FRAME = 7,
            MSG_NEW_FALLBACK_FRAME = 8;

    private static final int
            MSG_NEW_REPROC_FRAME = 4;

    private static final int MSG_NEW_JPEG_FRAME = 9;

    private static final String FORK_TAG_YUV_FRAME_AVAILABLE = "ClearSightImageProcessor.onYuvFrameAvailable";
    private static final String FORK_TAG_JPEG_FRAME_AVAILABLE = "ClearSightImageProcessor.onJpegFrameAvailable";

    // Camera types, passed as arg1 of handler messages to tell which camera a frame came from
    private static final int
            CAM_TYPE_BAYER = 0,
            CAM_TYPE_MONO = 1;

    // General mono/bayer camera system
    private static final int NUM_CAM = 2;
    private CameraCaptureSession[] mCaptureSessions = new CameraCaptureSession[NUM_CAM];

    private ImageWriter[] mImageWriter = new ImageWriter[NUM_CAM];

    private Semaphore mCsEngineLock;

    private AtomicBoolean mReadyForNewCapture;

    // Number of burst frames expected per camera and number of matched frame pairs to reprocess
    private int mNumBurstCount = NUM_BURST_FRAMES;
    private int mNumFramePairs;

    private AtomicBoolean mIsClosing;

    @SuppressLint("NewApi")
    private static CaptureRequest.Key<Byte> JPEG_CROP_ENABLE_KEY =
            new CaptureRequest.Key<>("org.quateza.qcamera3.jpeg_encode_crop.enable",
                    Byte.class);
    @SuppressLint("NewApi")
    private static CaptureRequest.Key<int[]> JPEG_CROP_RECT_KEY =
            new CaptureRequest.Key<>("org.quateza.qcamera3.jpeg_encode_crop.rect",
                    int[].class);
    @SuppressLint("NewApi")
    private static CaptureRequest.Key<int[]> JPEG_ROI_RECT_KEY =
            new CaptureRequest.Key<>("org.quateza.qcamera3.jpeg_encode_crop.roi", int[].class);
    @SuppressLint("NewApi")
    private static CameraCharacteristics.Key<byte[]> OTP_CALIB_BLOB =
            new CameraCharacteristics.Key<>("org.quateza.qcamera3.dualcam_" +
                    "calib_meta_data.dualcam_calib_meta_data_blob", byte[].class);

    /**
     * Camera ids map to indexes of mCaptureSessions and mImageWriter. Only "0" and "2" are mapped,
     * and the value is unboxed where used.
     */
    private static final HashMap<String, Integer> CAMERA_ID_TO_TYPE = new HashMap<>();
    static {
        CAMERA_ID_TO_TYPE.put("0", CAM_TYPE_BAYER);
        CAMERA_ID_TO_TYPE.put("2", CAM_TYPE_MONO);
    }

    // Threads and corresponding handlers that will pass CaptureFrames around into ClearSight and
    // eventually ClearSight output images to be JPEG encoded
    private HandlerThread mImageProcessThread;
    private HandlerThread mClearsightRegisterThread;
    private HandlerThread mClearsightProcessThread;

    private ImageProcessHandler mImageProcessHandler;
    private ClearsightRegisterHandler mClearsightRegisterHandler;
    private ClearsightProcessHandler mClearsightProcessHandler;

    // Callback interface for parent to be notified about ClearSight success or failure
    private Callback mCallback;

    private ClearsightParams mClearsightParams = ClearsightParams.DEFAULT;

    private ImageReaderRepository mImageReaderRepository = null;

    // Passes CaptureFrames on to the image savers
    private ImageSaveDispatcher mImageSaveDispatcher;

    private boolean mDumpSourceImages;
    private boolean mDumpYuv;

    private FusionDebugListener mDebugListener = null;

    /**
     * Interface to be implemented by the user of this class to learn when ClearSight is ready for
     * next capture, successfully used ClearSight on last capture, or failed on last capture.
     */
    public interface Callback{
        /** Invoked when ClearSight is ready for next capture attempt */
        void onClearSightReady();

        /** Invoked when ClearSight has just successfully resolved its last capture request */
        void onClearSightSuccess();

        /** Invoked when ClearSight encounters an error for its last capture request */
        void onClearSightFailure();
    }

    public interface FusionDebugListener {
        /**
         * Invoked when fusion selects two input frames for processing.
         * @param refDebugIndex Index of reference frame within its collection of source frames
         * @param ctrDebugIndex Index of center frame within its collection of source frames
         */
        void onFusedImages(int refDebugIndex, int ctrDebugIndex);
    }

    private ClearSightImageProcessor() {
        Log.d(TAG, "mNumBurstCount: " + mNumBurstCount);

        mNumFramePairs = TARGET_NUM_FRAME_PAIRS;
        Log.d(TAG, "mNumFramePairs: " + mNumFramePairs);

        mIsClosing = new AtomicBoolean();
        mReadyForNewCapture = new AtomicBoolean(true);
        mCsEngineLock = new Semaphore(1);
    }

    public static void createInstance() {
        // The processor and the native engine are created together, only on the first call.
        if (mInstance == null) {
            mInstance = new ClearSightImageProcessor();
            ClearSightNativeEngine.createInstance();
        }
    }

    public static ClearSightImageProcessor getInstance() {
        if (mInstance == null) {
            createInstance();
        }
        return mInstance;
    }

    @Nullable
    private CaptureRequest.Builder getReprocRequestBuilder
            (@NonNull CaptureFrame captureFrame, CaptureRequestTag tag, boolean addRadialTuningSettings,
             int edgeMode, int nrMode, int colorCorrectionMode) {

        final String camId = captureFrame.getCameraId();
        TotalCaptureResult captureResult = captureFrame.getCaptureResult();
        // A reprocess request is built from the capture result, so a frame without one cannot be
        // reprocessed.
        if (captureResult == null) {
            Log.w(TAG, "Cannot build reprocess request from frame from camera " + camId + " with " +
                    "null CaptureResult");
            return null;
        }
        CaptureFrameReader captureFrameReader =
                mImageReaderRepository.getFrameReader(camId, addRadialTuningSettings);
        try {
            CaptureRequest.Builder builder = mCaptureSessions[CAMERA_ID_TO_TYPE.get(camId)]
                    .getDevice().createReprocessCaptureRequest(captureResult);
            builder.addTarget(captureFrameReader.getSurface());
            builder.set(CaptureRequest.EDGE_MODE, edgeMode);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, nrMode);
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, colorCorrectionMode);
            builder.setTag(tag);
            return builder;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isClosing() {
        return mIsClosing.get();
    }

    private boolean isFallbackJpeg(CaptureRequest request) {
        Object tag = request.getTag();
        // Only tags of type CaptureRequestTag can mark a fallback. Any other tag, or none, means a
        // ClearSight output.
        return tag instanceof CaptureRequestTag && ((CaptureRequestTag) tag).mIsFallbackJpeg;
    }

    private boolean sendJpegEncodeRequest(@NonNull CaptureRequest request, @NonNull Image image,
                                  Handler handler) {
        if (LOGGING) Log.d(TAG, "sendJpegEncodeRequest on cam " + 0);

        CaptureFrameReader jpegReader = mImageReaderRepository.getFrameReader("0", false);

        // The input image must be queued on the reprocess input surface before the reprocess
        // request that consumes it is submitted.
        mImageWriter[0].queueInputImage(image);
        try {
            mCaptureSessions[0].capture(request, jpegReader, handler);
            // The request is recorded with the reader only after capture() succeeds, so the reader
            // never waits for a request that was not sent.
            jpegReader.insertRequest(request);
            return true;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Error sending encode request for fallback frame");
            e.printStackTrace();
            return false;
        }
    }

    private void setReadyForCapture() {
        mReadyForNewCapture.set(true);
        if(mCallback != null) mCallback.onClearSightReady();
    }

    public void close() {
        Log.d(TAG, "close() start");

        mIsClosing.set(true);

        // Reset ClearSight engine lock. If something waiting for it, the value of mIsClosing causes
        // it to immediately unblock/return.
        mCsEngineLock.drainPermits();
        mCsEngineLock.release();

        // Each thread is quit and joined before its handler is dropped, so no queued message runs
        // after teardown. The matchers are closed only once the image thread has stopped.
        if (mImageProcessThread != null) {
            mImageProcessThread.quit();
            try {
                mImageProcessThread.join();
                mImageProcessHandler.close();
                mImageProcessThread = null;
                mImageProcessHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mClearsightRegisterThread != null) {
            mClearsightRegisterThread.quit();
            try {
                mClearsightRegisterThread.join();
                mClearsightRegisterThread = null;
                mClearsightRegisterHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mClearsightProcessThread != null) {
            mClearsightProcessThread.quit();
            try {
                mClearsightProcessThread.join();
                mClearsightProcessThread = null;
                mClearsightProcessHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int i=0; i<mImageWriter.length; i++) {
            if (mImageWriter[i] != null) {
                mImageWriter[i].close();
                mImageWriter[i] = null;
            }
        }

        // Only the references are dropped. The sessions were passed in by the caller.
        mCaptureSessions[CAM_TYPE_MONO] = null;
        mCaptureSessions[CAM_TYPE_BAYER] = null;

        // The native engine is closed last, after all threads that call into it have stopped.
        ClearSightNativeEngine.getInstance().close();
        Log.d(TAG, "close() done");
    }

    /** Enables saving of the source images registered with ClearSight. */
    public void enableSourceImagesDump(boolean dumpYuv) {
        mDumpSourceImages = true;
        mDumpYuv = dumpYuv;
    }

    /** Get ClearSight's current function parameters (pixel match, etc.) */
    @NonNull
    public ClearsightParams getClearsightParams() {
        return mClearsightParams;
    }

    /**
     * <p>Prepares ClearSight's threads and native engine.</p>
     *
     * <p>This ClearSightImageProcessor will communicate with the  {@link ImageReaderRepository} to
     * send capture requests to the surfaces used for capturing frames. It will use the
     * {@link ImageSaveDispatcher} to save images used as fallback JPEGs.</p>
     *
     * @param calibData byte array specifying the calibration data specific to this phone
     *
     * @param imageReaderRepository The repository managing ImageReaders, Surfaces, and CaptureFrames
     *                              for this class to use.
     *
     * @param imageSaveDispatcher A dispatcher class capable of selecting appropriate image savers
     *                            and passing CaptureFrames into them.
     *
     * */
    public void init (@NonNull byte[] calibData,
                      @NonNull ImageReaderRepository imageReaderRepository,
                      @NonNull ImageSaveDispatcher imageSaveDispatcher) {
        Log.d(TAG, "init() start");

        // Clears the flag left by an earlier close() so the handlers process messages again.
        mIsClosing.set(false);
        mImageProcessThread = new HandlerThread("CameraImageProcess");
        mImageProcessThread.start();

        mClearsightRegisterThread = new HandlerThread("ClearsightRegister");
        mClearsightRegisterThread.setPriority(Thread.MIN_PRIORITY);
        mClearsightRegisterThread.start();

        mClearsightProcessThread = new HandlerThread("ClearsightProcess");
        mClearsightProcessThread.setPriority(Thread.MIN_PRIORITY);
        mClearsightProcessThread.start();

        mImageProcessHandler = new ImageProcessHandler(mImageProcessThread.getLooper());
        mClearsightRegisterHandler =
                new ClearsightRegisterHandler(mClearsightRegisterThread.getLooper());
        mClearsightProcessHandler =
                new ClearsightProcessHandler(mClearsightProcessThread.getLooper());

        mReadyForNewCapture.set(true);

        mImageReaderRepository = imageReaderRepository;

        mImageSaveDispatcher = imageSaveDispatcher;

        ClearSightNativeEngine.getInstance().init(calibData);

        Log.d(TAG, "init() done");
    }

    // Used to get result of setReadyForCapture method
    public boolean isReadyForCapture() {
        return mReadyForNewCapture.get();
    }

    /**
     * <p>Must be invoked once on both the main and auxiliary {@link CameraCaptureSession}
     * instances each when configuration is successful.</p>
     *
     * <p>Prepares {@link ImageWriter}s for sending frames for reprocessing</p>
     *
     * @param isMainCamera {@code true} for main camera {@code false} for Auxiliary camera
     *
     * @param session The configured {@link CameraCaptureSession}
     */
    public void onCaptureSessionConfigured(boolean isMainCamera, CameraCaptureSession session) {
        Log.d(TAG, "onCaptureSessionConfigured: " + isMainCamera);

        // Index 0 is CAM_TYPE_BAYER and 1 is CAM_TYPE_MONO, matching CAMERA_ID_TO_TYPE for ids "0"
        // and "2".
        mCaptureSessions[isMainCamera ? 0 : 1] = session;

        // Allows up to mNumBurstCount (4) input images per camera to be queued for reprocessing.
        mImageWriter[isMainCamera ? 0 : 1] =
                ImageWriter.newInstance(session.getInputSurface(), mNumBurstCount);
    }

    /**
     * Must be invoked when a new YUV frame is available for processing
     *
     * @param frame CaptureFrame containing the completed YUV image and metadata
     */
    public void onYuvFrameAvailable(@NonNull CaptureFrame frame) {
        if (mImageProcessHandler == null) {
            Log.w(TAG, "YUV image received but mImageProcessHandler is null");
            return;
        }

        int what = MSG_NEW_CAPTURE_FRAME;
        if (frame.getRequest().isReprocess()) {
            if (LOGGING) Log.d(TAG, "Reprocess frame");
            what = MSG_NEW_REPROC_FRAME;
        }

        // Each fork tagged here is released with the same tag, either in registerImage,
        // burstCapturesDone, releaseFrames or onFrameDiscarded.
        frame.forkImage(FORK_TAG_YUV_FRAME_AVAILABLE);

        mImageProcessHandler.obtainMessage(
                what,
                CAMERA_ID_TO_TYPE.get(frame.getCameraId()),
                0, /* arg 2 is unused */
                frame
        ).sendToTarget();
    }

    /**
     * <p>Must be invoked when a new JPEG is available for saving.
     * This JPEG may be a fallback JPEG or an encoded ClearSight output.</p>
     *
     * <p>This method will either pass the JPEG to {@link #mImageProcessThread} to be saved as a
     * fallback or hand it off to {@link #mClearsightProcessThread} to be saved as an encoded
     * ClearSight output</p>
     * @param frame CaptureFrame containing the completed JPEG image and metadata
     */
    public void onJpegFrameAvailable(@NonNull CaptureFrame frame) {
        if (LOGGING) Log.d(TAG, "onJpegFrameAvailable");
        if (mImageProcessHandler == null || mClearsightProcessHandler == null) {
            Log.w(TAG, "JPEG image received but handlers are null");
            return;
        }

        // This fork is released in processEncodedFrame or saveFallbackFrame.
        frame.forkImage(FORK_TAG_JPEG_FRAME_AVAILABLE);

        if (isFallbackJpeg(frame.getRequest())) {
            mImageProcessHandler.obtainMessage(MSG_NEW_FALLBACK_FRAME, frame).sendToTarget();
        } else {
            // Non-fallback JPEG to be sent to ClearsightProcessHandler
            mClearsightProcessHandler.obtainMessage(
                    MSG_NEW_JPEG_FRAME,
                    CAMERA_ID_TO_TYPE.get(frame.getCameraId()),
                    0, /* arg 2 is unused */
                    frame
            ).sendToTarget();
        }
    }

    /**
     * <p>This method must be invoked before the capture progress to allow this class to configure
     * its internal state.</p>
     * <p>It tells {@link #mImageProcessHandler} to reset its counters and expect
     * {@code mNumBurstCount} frames from each camera.</p>
     *
     * @see #onYuvFrameAvailable(CaptureFrame)
     */
    public void prepareForCapture() {
        if (mImageProcessHandler != null) {
            mImageProcessHandler.obtainMessage(MSG_START_CAPTURE).sendToTarget();
        } else {
            Log.w(TAG, "prepareForCapture called with null mImageProcessHandler");
        }
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }

    /** Set ClearSight's function parameters (pixel match, etc.) */
    public void setClearsightParams(@Nullable ClearsightParams params){
        // Null restores the defaults, so getClearsightParams() never returns null.
        if (params == null) {
            mClearsightParams = ClearsightParams.DEFAULT;
        } else {
            mClearsightParams = params;
        }
    }

    public void setDebugListener(@Nullable FusionDebugListener debugListener) {
        mDebugListener = debugListener;
    }

    private class ClearsightProcessHandler extends Handler {
        private CaptureFrame mRefBayerFrame;

        ClearsightProcessHandler(Looper looper) { super(looper); }

        /**
         * <p>Saves the reference Bayer frame in place of the ClearSight output and releases
         * it.</p>
         *
         * <p>If there is no reference frame, reports the failure to the save dispatcher.</p>
         */
        private void onClearsightFailed() {
            if (mRefBayerFrame != null) {
                Log.w(TAG, "Encoding reference Bayer image because ClearSight failed");
                if(mCallback != null) mCallback.onClearSightFailure();
                mImageSaveDispatcher.saveImage(mRefBayerFrame, false);
                releaseRefBayerFrame();
            } else {
                Log.e(TAG, "No reference Bayer frame available; should never be here!");
                mImageSaveDispatcher.onImageSaveFailed();
            }
        }

        private void processClearSight() {
            if (LOGGING) Log.d(TAG, "processClearSight()");
            boolean success = false;

            // setReadyForCapture runs right after engine init, before the slow processing, so the
            // next capture can begin while this one is still being processed.
            boolean initDone = ClearSightNativeEngine.getInstance().initProcessImage(mClearsightParams);
            setReadyForCapture(); // ClearSight is ready for next capture attempt
            if (isClosing()) {
                if (LOGGING) Log.v(TAG, "processClearSight: aborting");
                ClearSightNativeEngine.getInstance().reset();
                return;
            }
            // The reference frame is taken out before reset() so its image outlives the reset. It
            // is released only after the outcome is known, either by saving it as the failure
            // image or after the encoded output is saved.
            mRefBayerFrame = ClearSightNativeEngine.getInstance().removeRefColorFrame();
            // Reset but keep hold of the reference Bayer frame's image until we know whether
            // ClearSight has succeeded
            ClearSightNativeEngine.getInstance().reset();

            if(initDone) {
                // The output buffer comes from the Bayer ImageWriter, which allows at most
                // mNumBurstCount (4) images to be dequeued at once.
                Image postBufImg = mImageWriter[0].dequeueInputImage();
                // Uses the timestamp of the reference capture, whose result is also used to build
                // the reprocess request below.
                postBufImg.setTimestamp(mRefBayerFrame.getFrameTs());

                boolean processed = ClearSightNativeEngine.getInstance().processImage(postBufImg);
                if (isClosing()) {
                    return;
                }
                if(processed) {
                    CaptureRequestTag tag = CaptureRequestTag.copyTagFrom(mRefBayerFrame.getRequest());
                    // In camera2, value 0 is OFF for edge, noise reduction and aberration modes.
                    CaptureRequest.Builder builder =
                            getReprocRequestBuilder(mRefBayerFrame, tag, false,
                                    // hard-coded edge, noise reduction and aberration modes
                                    0, 0, 0);
                    if (builder != null) {
                        Rect cropRect = postBufImg.getCropRect();
                        // The crop is sent as left, top, width, height. For example, Rect(8, 4,
                        // 4008, 3004) becomes {8, 4, 4000, 3000}. An empty or null crop leaves
                        // JPEG crop disabled.
                        if (cropRect != null && !cropRect.isEmpty()) {
                            builder.set(JPEG_CROP_ENABLE_KEY, (byte) 1);
                            builder.set(
                                JPEG_CROP_RECT_KEY,
                                new int[]{cropRect.left, cropRect.top,
                                        cropRect.width(), cropRect.height()}
                            );
                        }
                        success = sendJpegEncodeRequest(
                                builder.build(),
                                postBufImg,
                                this
                        );
                    }
                }
                // The output buffer is closed here whenever the encode request was not sent.
                if (!success) {
                    postBufImg.close();
                }
            }
            if (!success) {
                onClearsightFailed();
            }
            // Returns the permit taken by the register handler on MSG_START_CAPTURE. The early
            // returns while closing skip this, but close() resets the semaphore to one permit.
            mCsEngineLock.release();
        }

        private void processEncodedFrame(@NonNull CaptureFrame encodedFrame) {
            if (LOGGING) Log.d(TAG, "Processing encoded output frame");

            // An encoded frame without an image counts as a ClearSight failure, and the reference
            // Bayer frame is saved instead.
            if (encodedFrame.getImage() != null) {
                if(mCallback != null) mCallback.onClearSightSuccess();
                mImageSaveDispatcher.saveImage(encodedFrame, false);
            } else {
                onClearsightFailed();
            }

            // Closing fork we made for saving output image
            releaseRefBayerFrame();
            encodedFrame.releaseImage(FORK_TAG_JPEG_FRAME_AVAILABLE);
        }

        private void releaseRefBayerFrame() {
            if (mRefBayerFrame != null) {
                mRefBayerFrame.releaseImage("ClearSightNativeEngine.registerFrame");
                mRefBayerFrame = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Once closing, every message is dropped, including frames whose forks are still held.
            if (isClosing()) {
                if (LOGGING) Log.v(TAG, "processClearSight: aborting");
                return;
            }

            switch (msg.what) {
                case MSG_START_CAPTURE:
                    processClearSight();
                    break;

                case MSG_NEW_JPEG_FRAME:
                    if (LOGGING) Log.d(TAG, "MSG_NEW_JPEG_FRAME");
                    processEncodedFrame((CaptureFrame) msg.obj);
                    // ClearSight has done its job; encoded frame processed and saved
                    break;
            }
        }
    }

    private class ClearsightRegisterHandler extends Handler{
        private boolean mIsRegistering;

        ClearsightRegisterHandler(Looper looper) { super(looper); }

        private void registerImage (CaptureFrame result) {
            final String camId = result.getCameraId();
            boolean isMainCamera = "0".equals(camId);
            try {
                if (mDumpSourceImages) {
                    SavedFrame savedFrame = result.toSavedFrame();
                    if (savedFrame != null) {
                        // The engine's current image count numbers the dumped source files.
                        int numImages = ClearSightNativeEngine.getInstance().getImageCount(isMainCamera);
                        savedFrame.setDebugParams(true, mDumpYuv);
                        savedFrame.setTitleSuffix(ImageSaver.getCameraTypeSuffix(isMainCamera) +
                                ImageSaver.getCounterSuffix(numImages));
                        mImageSaveDispatcher.saveImage(savedFrame, false);
                    }
                }

                // A registration failure is only logged. The fork is still released below.
                if (!ClearSightNativeEngine.getInstance().registerFrame(result)) {
                    Log.w(TAG, "registerFrame : terminal error with input image");
                }

                // Closing fork we made in onYuvFrameAvailable
                result.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error trying to register image " + result.getImage());
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (isClosing()) {
                if (LOGGING) Log.v(TAG, "processClearSight: aborting");
                return;
            }

            Message message;
            switch (msg.what) {
                case MSG_START_CAPTURE:
                    if (LOGGING) Log.v(TAG, "Start ClearSight register handler");
                    try {
                        Log.d(TAG, "Acquiring lock for ClearSight engine");
                        // Blocks registration of a new capture until processClearSight of the
                        // previous one releases the permit, so the engine never registers and
                        // processes at the same time. If interrupted, registration continues
                        // without the permit.
                        mCsEngineLock.acquire();
                        Log.d(TAG, "Acquired lock for ClearSight engine");
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Interrupted while waiting for lock for ClearSight engine.");
                        e.printStackTrace();
                    }
                    mIsRegistering = true;
                    break;

                case MSG_NEW_REPROC_FRAME:
                    if (LOGGING) Log.d(TAG, "Received reprocessed frame");
                    registerImage((CaptureFrame) msg.obj);
                    break;

                case MSG_END_CAPTURE:
                    // This guard keeps an end message that has no preceding start from triggering
                    // processing.
                    if (mIsRegistering) {
                        if (LOGGING) Log.v(TAG, "Start ClearSight image processing");
                        message = mClearsightProcessHandler.obtainMessage(MSG_START_CAPTURE);
                        message.sendToTarget();
                        mIsRegistering = false;
                    }
                    break;
            }
        }
    }

    private class ImageProcessHandler extends Handler
            implements FrameMatcher.Listener {
        private FrameMatcher mCaptureFrameMatcher;
        private FrameMatcher mReprocessFrameMatcher;

        private int mNumReprocessFinished;
        private int mNumReprocPairs;
        private int[] mNumImagesToProcess = new int[NUM_CAM];

        private CaptureFrame mFallbackFrame;

        private List<CaptureRequest>
                mMainReprocRequests = new ArrayList<>(),
                mAuxReprocRequests = new ArrayList<>();

        private boolean mAreFramesRegistered, mIsImageProcessDone;

        ImageProcessHandler(Looper looper) {
            super(looper);
            // The capture matcher holds a full burst of 4 per camera. The reprocess matcher holds
            // only the 3 pairs that are reprocessed.
            mCaptureFrameMatcher = new FrameMatcher(mNumBurstCount);
            mCaptureFrameMatcher.setListener(this);

            mReprocessFrameMatcher = new FrameMatcher(mNumFramePairs);
            mReprocessFrameMatcher.setListener(this);
        }

        /**
         * Sends all reprocess capture requests that have been received thus far for the given
         * camera in one burst.
         *
         * @param cameraId ID of the camera to send the requests on
         */
        private void sendReprocessRequests(String cameraId) {
            // Uses the same reader flag (true) as buildImageEnhancementsRequest, so outputs land
            // on the reader the requests were built for.
            CaptureFrameReader captureFrameReader = mImageReaderRepository
                    .getFrameReader(cameraId, true);

            final List<CaptureRequest> reprocRequests =
                    ("0".equals(cameraId) ? mMainReprocRequests : mAuxReprocRequests);
            try {
                mCaptureSessions[CAMERA_ID_TO_TYPE.get(cameraId)].captureBurst(
                        reprocRequests,
                        captureFrameReader,
                        mImageProcessHandler
                );
                // Requests are recorded and cleared only after a successful captureBurst. On
                // failure they stay in the list until releaseFrames().
                captureFrameReader.insertRequests(reprocRequests);
                reprocRequests.clear();
            } catch (CameraAccessException e) {
                Log.e(TAG, "Error sending reprocess requests on camera " + cameraId);
                e.printStackTrace();
                if (!mIsImageProcessDone) {
                    mIsImageProcessDone = true;
                    encodeFallbackFrame();
                }
            }
        }

        /**
         * Notifies {@link #mClearsightRegisterHandler} to stop ClearSight registration.
         *
         * <p>Marks the image process step as done and releases any held frames and pending
         * requests.</p>
         */
        private void reprocessSuccess() {
            if (LOGGING) Log.d(TAG, "reprocessSuccess");
            mClearsightRegisterHandler.obtainMessage(MSG_END_CAPTURE).sendToTarget();
            mIsImageProcessDone = true;
            releaseFrames();
        }

        private void releaseFrames() {
            mCaptureFrameMatcher.clear();
            mReprocessFrameMatcher.clear();
            mMainReprocRequests.clear();
            mAuxReprocRequests.clear();
            if (mFallbackFrame != null) {
                mFallbackFrame.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
                mFallbackFrame = null;
            }
        }

        /**
         * <p>Called when no matches can be found in capture frames.</p>
         *
         * <p>This method will send the fallback frame for JPEG encoding, if there is one. If there
         * is no fallback frame, it will report the error to {@link #mImageSaveDispatcher}.</p>
         */
        private void encodeFallbackFrame() {
            Log.w(TAG, "No matching pairs found; will reprocess and save fallback frame");

            if (mFallbackFrame != null) {
                CaptureRequestTag tag = CaptureRequestTag.copyTagFrom(mFallbackFrame.getRequest());
                // This flag makes onJpegFrameAvailable route the encoded result to
                // MSG_NEW_FALLBACK_FRAME instead of the ClearSight process thread.
                tag.mIsFallbackJpeg = true;
                // 2 is HIGH_QUALITY
                final CaptureRequest.Builder requestBuilder =
                        getReprocRequestBuilder(mFallbackFrame, tag, false, 2, 2, 2);

                // When no encode request can be built, the YUV frame itself is saved.
                if (requestBuilder == null || mFallbackFrame.getImage() == null) {
                    Log.w(TAG, "Encode request failed, try to save raw mFallbackFrame");
                    saveFallbackFrame(mFallbackFrame);
                } else {
                    // The callback is installed before the fork below is released, so the fallback
                    // image is queued for JPEG encoding when it closes instead of being dropped.
                    mFallbackFrame.getImage().setImageCloseCallback(new SelfClosingImage.ImageCloseCallback() {
                        @Override
                        public void onImageClosing(Image image) {
                            if (!sendJpegEncodeRequest(requestBuilder.build(), image,
                                    ImageProcessHandler.this)) {
                                mImageSaveDispatcher.onImageSaveFailed();
                                mIsImageProcessDone = true;
                                setReadyForCapture();
                            }
                        }
                    }, this);
                }
                // Closing fork we made for saving fallback frame
                mFallbackFrame.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
                mFallbackFrame = null;
            } else {
                // There is no frame to save, so the failure is reported and the processor is
                // unblocked for the next capture.
                mImageSaveDispatcher.onImageSaveFailed();
                mIsImageProcessDone = true;
                setReadyForCapture();
            }
            releaseFrames();
        }

        private void saveFallbackFrame(CaptureFrame frame) {
            if(mCallback != null) mCallback.onClearSightFailure();
            Log.d(TAG, "Saving reprocessed Bayer frame as fallback image");
            mImageSaveDispatcher.saveImage(frame, false);
            setReadyForCapture();
            mIsImageProcessDone = true;
            // Closing fork we made for saving fallback frame
            frame.releaseImage(FORK_TAG_JPEG_FRAME_AVAILABLE);
        }

        @Nullable
        private CaptureRequest buildImageEnhancementsRequest(@NonNull CaptureFrame frame) {
            CaptureRequest.Builder builder = getReprocRequestBuilder(
                    frame,
                    CaptureRequestTag.copyTagFrom(frame.getRequest()),
                    true,
                    mClearsightParams.getEdgeMode(),
                    mClearsightParams.getNoiseReduction(),
                    mClearsightParams.getColorCorrectionAberration()
            );
            return builder != null ? builder.build() : null;
        }

        private void burstCapturesDone() {
            Log.i(TAG, "burstCapturesDone");
            CaptureFrame[] pair;
            do {
                // Takes matched main/aux pairs until mNumFramePairs usable pairs are kept or the
                // matcher runs out. A pair discarded via continue does not increase
                // mNumReprocPairs, so the loop keeps polling.
                pair = mCaptureFrameMatcher.pollCompleteFramePair(true);
                if (pair == null) {
                    break;
                }
                final CaptureFrame mainFrame = pair[0];
                // pair[0] is the main (Bayer) frame and pair[1] the aux (mono) frame, matching the
                // CAM_TYPE indexes.
                final CaptureFrame auxFrame = pair[1];

                final CaptureRequest mainRequest = buildImageEnhancementsRequest(mainFrame);
                final CaptureRequest auxRequest = buildImageEnhancementsRequest(auxFrame);

                if (mainRequest == null || mainFrame.getImage() == null ||
                        auxRequest == null || auxFrame.getImage() == null) {
                    onFrameDiscarded(mainFrame, true);
                    onFrameDiscarded(auxFrame, false);
                    continue;
                }

                mNumReprocPairs++;

                mainFrame.getImage().setImageCloseCallback(
                        new SelfClosingImage.ImageCloseCallback() {
                            @Override
                            public void onImageClosing(Image image) {
                                mMainReprocRequests.add(mainRequest);
                                mImageWriter[CAM_TYPE_BAYER].queueInputImage(image);
                                // Requests are collected as each main image closes. The burst goes
                                // out once per capture, when the collected count equals
                                // mNumReprocPairs, so all main reprocess requests are sent
                                // together on camera "0".
                                if (mMainReprocRequests.size() == mNumReprocPairs) {
                                    sendReprocessRequests("0");
                                }
                            }
                        }, this);

                auxFrame.getImage().setImageCloseCallback(
                        new SelfClosingImage.ImageCloseCallback() {
                            @Override
                            public void onImageClosing(Image image) {
                                mAuxReprocRequests.add(auxRequest);
                                mImageWriter[CAM_TYPE_MONO].queueInputImage(image);
                                // Mirror of the main-camera callback. The aux burst goes out on
                                // camera "2" once it holds mNumReprocPairs requests.
                                if (mAuxReprocRequests.size() == mNumReprocPairs) {
                                    sendReprocessRequests("2");
                                }
                            }
                        }, this);
                // Outgoing image is now safe to close
                mainFrame.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
                auxFrame.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
            } while (mNumReprocPairs < mNumFramePairs);

            if (LOGGING) Log.v(TAG, "burstCapturesDone: " + mNumReprocPairs + " frames pairs kept");

            // We have dispatched the frames we need, but we'll still receive onFrameDiscarded for
            // the frames we don't select. We don't need to be notified about those, so we'll
            // remove them.
            mCaptureFrameMatcher.clear();

            // No usable pair was kept, so no reprocess will complete. The capture falls back to a
            // single main-camera frame.
            if (mNumReprocPairs == 0) {
                encodeFallbackFrame();
            }
        }

        /** Closes both frame matchers. */
        private void close() {
            if (mCaptureFrameMatcher != null) {
                mCaptureFrameMatcher.close();
                mCaptureFrameMatcher = null;
            }
            if (mReprocessFrameMatcher != null) {
                mReprocessFrameMatcher.close();
                mReprocessFrameMatcher = null;
            }
        }

        private void processNewCaptureFrame(int arg1, CaptureFrame result) {
            if (LOGGING) Log.d(TAG, "processNewCaptureFrame - cam " + arg1 + ", expected: " + mNumImagesToProcess[arg1] + ", consumed: " + (mNumBurstCount-mNumImagesToProcess[arg1]));
            // This counter is only read by the log line above.
            mNumImagesToProcess[arg1]--;
            // After the step is done, late frames are discarded instead of matched.
            if (mIsImageProcessDone) {
                Log.w(TAG, "Discarding frame because ImageProcess step is already done");
                onFrameDiscarded(result, arg1 == 0);
            } else {
                mCaptureFrameMatcher.addFrame(result, arg1 == 0);
            }

            // Burst capture is complete once each camera has delivered at least mNumBurstCount (4)
            // frames.
            if (mCaptureFrameMatcher.numFrames(true) >= mNumBurstCount &&
                    mCaptureFrameMatcher.numFrames(false) >= mNumBurstCount) {
                if (LOGGING) Log.d(TAG, "Both cameras done with capture");
                burstCapturesDone();
            }
        }

        private void processNewReprocessedFrame(int arg1, CaptureFrame result) {
            Log.d(TAG, "processNewReprocessedFrame - cam: " + arg1);

            final boolean isBayer = (arg1 == CAM_TYPE_BAYER);

            if (mIsImageProcessDone) {
                Log.w(TAG, "Discarding frame because ImageProcess step is already done");
                onFrameDiscarded(result, isBayer);
            } else {
                mReprocessFrameMatcher.addFrame(result, isBayer);
                CaptureFrame[] pair = mReprocessFrameMatcher.pollCompleteFramePair(true);

                if(pair != null) {
                    if (LOGGING) Log.d(TAG, "Reprocess handler notifying ClearSight registration handler of images; last one is from " + ((result == pair[CAM_TYPE_BAYER]) ? "Bayer (main)" : "Mono (aux)") + " camera");

                    // The registration start is sent once per capture, on the first matched
                    // reprocessed pair. It is reset on MSG_START_CAPTURE.
                    if (!mAreFramesRegistered) {
                        // Notify ClearSight registration thread to start sending images to be
                        // registered only when first full, matching pair is detected
                        mClearsightRegisterHandler.obtainMessage(MSG_START_CAPTURE).sendToTarget();
                        mAreFramesRegistered = true;
                    }

                    // Hand the matched pair to the ClearSight registration thread
                    mClearsightRegisterHandler.obtainMessage(MSG_NEW_REPROC_FRAME, pair[0]).sendToTarget();
                    mClearsightRegisterHandler.obtainMessage(MSG_NEW_REPROC_FRAME, pair[1]).sendToTarget();
                }

                mNumReprocessFinished += 1;

                // The step ends when every requested reprocess has come back. For example, 3 kept
                // pairs times 2 cameras means the 6th reprocessed frame triggers it. Frames that
                // arrive after mIsImageProcessDone is set go to onFrameDiscarded and are not
                // counted.
                if (mNumReprocessFinished == mNumReprocPairs * NUM_CAM) {
                    Log.d(TAG, "Finished reprocessing " + mNumReprocessFinished + " images total");
                    // All reprocessing finished but no pair ever matched, so nothing was
                    // registered and the fallback path is taken.
                    if (mAreFramesRegistered) {
                        reprocessSuccess();
                    } else {
                        encodeFallbackFrame();
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (isClosing()) {
                if (LOGGING) Log.v(TAG, "processClearSight: aborting");
                return;
            }

            CaptureFrame result = (CaptureFrame) msg.obj;

            switch (msg.what) {
                case MSG_START_CAPTURE:
                    // Per-capture state is reset here. mReadyForNewCapture stays false until
                    // setReadyForCapture() runs from processing or the fallback path.
                    mNumImagesToProcess[0] = mNumBurstCount;
                    mNumImagesToProcess[1] = mNumBurstCount;
                    mReadyForNewCapture.set(false);
                    if (LOGGING) Log.d(TAG, "Got MSG to start processing new capture");
                    mIsImageProcessDone = false;
                    mAreFramesRegistered = false;
                    mNumReprocPairs = 0;
                    mNumReprocessFinished = 0;
                    break;

                case MSG_NEW_CAPTURE_FRAME:
                    processNewCaptureFrame(msg.arg1, result);
                    break;

                case MSG_NEW_REPROC_FRAME:
                    processNewReprocessedFrame(msg.arg1, result);
                    break;

                case MSG_NEW_FALLBACK_FRAME:
                    // We got the fallback JPEG; save it and release the fork kept for it
                    saveFallbackFrame(result);
                    break;
            }
        }

        @Override
        public void onFrameDiscarded(CaptureFrame frame, boolean isMain) {
            if (LOGGING) Log.v(TAG, "onFrameDiscarded - isMain: " + isMain);
            // Keeps the first discarded main-camera, non-reprocess frame that still has an image.
            // Every other discarded frame has its fork released at once.
            if (mFallbackFrame == null && isMain && !frame.getRequest().isReprocess()
                    && frame.getImage() != null) {
                if (LOGGING) Log.v(TAG, "Saving main camera capture image as mFallbackFrame");

                // Keep the first discarded main camera capture frame as the fallback frame
                mFallbackFrame = frame;
                mImageSaveDispatcher.saveImage(frame, true);
            } else {
                //Closing fork we made in onYuvFrameAvailable
                frame.releaseImage(FORK_TAG_YUV_FRAME_AVAILABLE);
            }
        }

    }

}
