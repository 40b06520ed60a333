/*
 * Ties an external camera accessory to the app: a `SidecarController` carries text commands and
 * power requests, and a `NativeWebcam` with a `NekoFrameProcessor` supplies frames, recording,
 * streaming and capture. `start(Handler)` builds a heartbeat monitor and a thermal monitor on the
 * given worker handler, and `stop()` tears them down, so both calls bracket the manager's active
 * life. Attach, detach and thermal callbacks arrive on the worker thread and are reposted through
 * a main-looper `Handler` before listeners hear of them. Frame buffers and frame failures are
 * passed straight through on the processor's thread. Sidecar commands are sent only while
 * `isAttached()` reports the neko id, and most public methods synchronize on the manager so the
 * webcam and processor fields change under one lock.
 */
package com.brivodor.klik.neko;

import android.content.Context;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.neko.sidecar.SidecarController;
import com.brivodor.klik.thermal.ThermalMonitor;
import com.brivodor.klik.viewer360.NativeWebcam;
import com.brivodor.livestreaming.model.StreamConfiguration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mediates communication between an attached neko and its peripherals, such as the thermal
 * monitor, and dispatches attachment, thermal, size and frame events to listeners.
 */
public class NekoManager {
    private static final String TAG = "KLIK>NekoManager";
    // Dependencies
    private final Handler mForegroundHandler;
    // Callbacks
    private final CopyOnWriteArrayList<AttachmentListener> mAttachListeners;
    /**
     * Posted when the heartbeat reports attachment; it restarts the thermal monitor only while the
     * manager is started, then notifies attachment listeners.
     */
    private final Runnable mNekoAttachRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStarted) {
                startThermalMonitor();
            }

            dispatchOnAttach();
        }
    };
    /**
     * Posted on detachment: stops thermal polling, notifies listeners, then `setPower(false)`
     * disconnects the webcam, while the sidecar power call inside it is skipped unless the
     * accessory is still reported.
     */
    private final Runnable mNekoDetachRunnable = new Runnable() {
        @Override
        public void run() {
            stopThermalMonitor();

            dispatchOnDetach();
            setPower(false);
        }
    };
    private final CopyOnWriteArrayList<OnTemperatureExceededListener> mThermalListeners;
    private final CopyOnWriteArrayList<OnYUVBufferUpdatedListener> mYUVBufferListeners;
    private final CopyOnWriteArrayList<OnSizeChangedListener> mSizeChangeListeners;
    private final SidecarController mSidecarController;
    /**
     * Null whenever frames are not being requested; `startRequestingFrames` replaces it when it is
     * null or has stopped running.
     */
    private NekoFrameProcessor mRendererThread = null;

    /**
     * Created by `startRequestingFrames`; unsynchronized readers copy it to a local first so the
     * null check and the call use the same instance.
     */
    @Nullable
    private NativeWebcam mNativeWebcam = null;
    /**
     * These flags tell `onPause` whether recording or streaming must be stopped; they change only
     * when a webcam exists.
     */
    private AtomicBoolean mRecording = new AtomicBoolean(false);
    private AtomicBoolean mStreaming = new AtomicBoolean(false);
    @Nullable
    private NekoHeartbeatMonitor mHeartbeatMonitor;
    /**
     * Attach events go to the main thread, while a detach first stops frame requests on the worker
     * thread, holding the manager lock, before the main-thread detach work is queued.
     */
    private final NekoHeartbeatMonitor.OnNekoAttachStateListener mInternalDisconnectedListener
            = new NekoHeartbeatMonitor.OnNekoAttachStateListener() {
        @Override
        public void onNekoAttached(@NonNull NekoHeartbeatMonitor heartbeatMonitor) {
            mForegroundHandler.post(mNekoAttachRunnable);
        }

        @WorkerThread
        @Override
        public void onNekoDetached(@NonNull NekoHeartbeatMonitor heartbeatMonitor) {
            stopRequestingFrames();

            mForegroundHandler.post(mNekoDetachRunnable);
        }
    };
    @Nullable
    private ThermalMonitor mThermalMonitor;
    /**
     * Both thermal callbacks arrive on the monitor's worker thread and are re-posted, so thermal
     * listeners always run on the main thread.
     */
    private final ThermalMonitor.TemperatureExceededListener mInternalThermalListener
            = new ThermalMonitor.TemperatureExceededListener() {
        @Override
        public void onThermalAcceptable(@NonNull ThermalMonitor thermalMonitor) {
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnThermalAcceptable();
                }
            });
        }

        @WorkerThread
        @Override
        public void onThermalExceeded(@NonNull ThermalMonitor thermalMonitor) {
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnThermalExceeded();
                }
            });
        }
    };
    /**
     * Makes `start` and `stop` idempotent and lets the attach runnable skip restarting the thermal
     * monitor after `stop`.
     */
    private boolean mStarted = false;

    /**
     * Last bitrate sent while attached; `resetStreamConfig` sets it to 0.
     */
    private int mCurrentBitrate;
    private final NekoFrameProcessor.YUVBufferUpdateListener mInternalBufferListener
            = new NekoFrameProcessor.YUVBufferUpdateListener() {
        @Override
        public void onFrameProcessFailed() {
            Log.w(TAG, "Frame Timeout - Frame processing failed, restarting neko");
            boolean attached;
            // Locks the manager because `isAttached` and `stopRequestingFrames` are synchronized
            // there; listeners are notified after the lock is released so they never run holding
            // it.
            synchronized (NekoManager.this) {
                attached = isAttached();
                // Only the failed processor is stopped, not one that replaced it meanwhile.
                if (attached && mRendererThread != null && !mRendererThread.isRunning()) {
                    // Stopping and clearing the processor makes the next startRequestingFrames()
                    // build a fresh NativeWebcam and frame processor, because that method only
                    // restarts when this field is null or not running.
                    stopRequestingFrames();    //clear renderer thread instance to force restart
                }
            }
            // Frame failures while the neko is detached are only logged; listeners hear of them
            // only when attached.
            if (attached) {
                dispatchNekoFrameProcessFailed();
            }
        }

        @Override
        public void onYUVBuffersUpdated(@Nullable ByteBuffer yByteBuffer,
                                        @Nullable ByteBuffer uvByteBuffer) {
            // Buffers are forwarded unchanged on the processor's thread.
            dispatchYUVBuffersUpdated(yByteBuffer, uvByteBuffer);
        }
    };

    /**
     * @param sidecarController A SidecarController instance used to control the hardware
     *                          peripherals of the neko.
     */
    public NekoManager(@NonNull SidecarController sidecarController) {
        mSidecarController = sidecarController;
        mForegroundHandler = new Handler(Looper.getMainLooper());
        mAttachListeners = new CopyOnWriteArrayList<>();
        mThermalListeners = new CopyOnWriteArrayList<>();
        mYUVBufferListeners = new CopyOnWriteArrayList<>();
        mSizeChangeListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The field is cleared only when the camera reports itself connected; an unconnected instance
     * stays referenced until `startRequestingFrames` replaces it.
     */
    private void disconnectNativeWebcam() {
        if (mNativeWebcam != null && mNativeWebcam.isCameraConnected()) {
            Log.v(TAG, "Disconnecting previous NativeWebcam instance");
            mNativeWebcam.disconnect();
            mNativeWebcam = null;
        } else {
            Log.v(TAG, "No NativeWebcam instance to disconnect");
        }
    }

    @NonNull
    private String getCommand(@NonNull String cmdFormat, Object... cmdArgs) {
        // `Locale.US` keeps digits ASCII on any device locale; for example
        // `getCommand("video_bitrate %d", 4000000)` yields `"video_bitrate 4000000"`.
        return String.format(Locale.US, cmdFormat, cmdArgs);
    }

    private void dispatchNekoFrameProcessFailed() {
        // Holding the list's lock while iterating by index keeps `size()` and `get(i)` consistent
        // with the synchronized add and remove methods; a listener removed from another thread
        // waits until the dispatch ends.
        synchronized (mYUVBufferListeners) {
            for (int i = 0; i < mYUVBufferListeners.size(); i++) {
                mYUVBufferListeners.get(i).onFrameProcessFailed();
            }
        }
    }

    private void dispatchOnAttach() {
        synchronized (mAttachListeners) {
            for (int i = 0; i < mAttachListeners.size(); i++) {
                mAttachListeners.get(i).onAttached(this);
            }
        }
    }

    private void dispatchOnDetach() {
        synchronized (mAttachListeners) {
            for (int i = 0; i < mAttachListeners.size(); i++) {
                mAttachListeners.get(i).onDetached(this);
            }
        }
    }

    private void dispatchOnThermalAcceptable() {
        synchronized (mThermalListeners) {
            for (int i = 0; i < mThermalListeners.size(); i++) {
                mThermalListeners.get(i).onThermalAcceptable(this);
            }
        }
    }

    private void dispatchOnThermalExceeded() {
        synchronized (mThermalListeners) {
            for (int i = 0; i < mThermalListeners.size(); i++) {
                mThermalListeners.get(i).onThermalExceeded(this);
            }
        }
    }

    /**
     * Runs on whichever thread called `changeVideoSize`, after the webcam has applied the new
     * size.
     */
    private void dispatchSizeChanged(int width, int height) {
        synchronized (mSizeChangeListeners) {
            for (int i = 0; i < mSizeChangeListeners.size(); i++) {
                mSizeChangeListeners.get(i).onSizeChanged(width, height);
            }
        }
    }

    private void dispatchYUVBuffersUpdated(@Nullable ByteBuffer yByteBuffer,
                                           @Nullable ByteBuffer uvByteBuffer) {
        synchronized (mYUVBufferListeners) {
            for (int i = 0; i < mYUVBufferListeners.size(); i++) {
                mYUVBufferListeners.get(i).onYUVBuffersUpdated(yByteBuffer, uvByteBuffer);
            }
        }
    }

    /**
     * Clears the internal callbacks before the monitors are stopped, so no late heartbeat or
     * thermal event reaches this manager.
     */
    private void removeListeners() {
        if (mHeartbeatMonitor != null) {
            mHeartbeatMonitor.setOnNekoAttachStateListener(null);
        }

        if (mThermalMonitor != null) {
            mThermalMonitor.setTemperatureExceededListener(null);
        }
    }

    private void startThermalMonitor() {
        if (mThermalMonitor != null) {
            mThermalMonitor.start();
        }
    }

    private void stopMonitors() {
        // Drops attach or detach work already queued, so none of it runs after `stop`.
        mForegroundHandler.removeCallbacks(mNekoAttachRunnable);
        mForegroundHandler.removeCallbacks(mNekoDetachRunnable);

        if (mHeartbeatMonitor != null) {
            mHeartbeatMonitor.stopHeartbeat();
        }

        stopThermalMonitor();
    }

    private void stopThermalMonitor() {
        if (mThermalMonitor != null) {
            mThermalMonitor.stop();
        }
    }

    public void addAttachmentListener(@NonNull AttachmentListener attachmentListener) {
        synchronized (mAttachListeners) {
            mAttachListeners.add(attachmentListener);
        }
    }

    public void addOnSizeChangedListener(@NonNull OnSizeChangedListener sizeChangeListener) {
        synchronized (mSizeChangeListeners) {
            mSizeChangeListeners.add(sizeChangeListener);
        }
    }

    public void addThermalListener(@NonNull OnTemperatureExceededListener temperatureExceededListener) {
        synchronized (mThermalListeners) {
            mThermalListeners.add(temperatureExceededListener);
        }
    }

    public void addYUVBufferUpdatedListener(@NonNull OnYUVBufferUpdatedListener yuvBufferUpdatedListener) {
        synchronized (mYUVBufferListeners) {
            mYUVBufferListeners.add(yuvBufferUpdatedListener);
        }
    }

    /**
     * Does nothing without a webcam, so size listeners fire only when a webcam actually received
     * the new size.
     */
    public synchronized void changeVideoSize(int width, int height) {
        if (mNativeWebcam != null) {
            mNativeWebcam.changeVideoSize(width, height);

            dispatchSizeChanged(width, height);
        }
    }

    public int getBitrate() {
        return mCurrentBitrate;
    }

    /**
     * Without a webcam it falls back to a monotonic clock in microseconds; for example
     * 5,000,000,000 ns becomes 5,000,000.
     */
    public long getLocalTs() {
        NativeWebcam nativeWebcam = mNativeWebcam;
        if (nativeWebcam != null) {
            return nativeWebcam.getLocalTs();
        }
        return System.nanoTime() / 1000;
    }

    public boolean getMandatoryFlag() {
        // Sidecar reads are serialized on the controller object; `getUpdateFlag` below reads
        // without that lock.
        synchronized (mSidecarController) {
            return mSidecarController.getMandatoryFlag();
        }
    }

    public boolean getUpdateFlag() {
        return mSidecarController.getUpdateFlag();
    }

    /**
     * Needs at least 11 characters and returns the six at indices 5 to 10; a null or shorter
     * string gives an empty result.
     */
    public String getVersion() {
        synchronized (mSidecarController) {
            String sidecarVersion = mSidecarController.getVersion();
            if (sidecarVersion != null && sidecarVersion.length() >= 11) {
                sidecarVersion = sidecarVersion.substring(5, 11);
            } else {
                sidecarVersion = "";
            }
            return sidecarVersion;
        }
    }

    /**
     * Synchronized so that command methods checking attachment see it under the same lock.
     */
    public synchronized boolean isAttached() {
        // Accessory id reported by the sidecar when the external camera is attached.
        return mSidecarController.getCurrentAccessory() == NekoConstants.NEKO_ID;
    }

    public boolean isPaused() {
        NativeWebcam nativeWebcam = mNativeWebcam;
        return nativeWebcam != null ? nativeWebcam.isPaused() : false;
    }


    public synchronized boolean isThermalExceeded() {
        return mThermalMonitor != null ? mThermalMonitor.isThermalExceeded() : false;
    }

    /**
     * Stops whatever the flags report is active; each stop method also clears its flag.
     */
    public synchronized void onPause() {
        Log.i(TAG, "onPause");

        if (mRecording.get()) {
            stopRecording();
        }

        if (mStreaming.get()) {
            stopStreaming();
        }
    }

    public synchronized void pauseRecording() {
        if (mNativeWebcam != null) {
            mNativeWebcam.pauseRecording();
        }
    }

    /**
     * Each setter checks attachment again, so a detach mid-call just skips the remaining commands.
     */
    public synchronized void prepareStreamConfig(StreamConfiguration streamConfig) {
        if (isAttached()) {
            setAudioChannels(streamConfig.audioNumChannels);
            setBitrate(streamConfig.videoBitrate);
            setKeyFrameInterval(streamConfig.keyframeInterval);
        }
    }

    public synchronized void receiveSpsPps(boolean send) {
        if (isAttached()) {
            // Sends `"spspps start"` or `"spspps stop"`.
            mSidecarController.sendCmd(getCommand("spspps %s", send ? "start" : "stop"));
        }
    }

    public void removeAttachmentListener(@NonNull AttachmentListener attachmentListener) {
        synchronized (mAttachListeners) {
            mAttachListeners.remove(attachmentListener);
        }
    }

    public void removeOnSizeChangedListener(@NonNull OnSizeChangedListener sizeChangeListener) {
        synchronized (mSizeChangeListeners) {
            mSizeChangeListeners.remove(sizeChangeListener);
        }
    }

    public void removeThermalListener(@NonNull OnTemperatureExceededListener temperatureExceededListener) {
        synchronized (mThermalListeners) {
            mThermalListeners.remove(temperatureExceededListener);
        }
    }

    public void removeYUVBufferUpdatedListener(@NonNull OnYUVBufferUpdatedListener yuvBufferUpdatedListener) {
        synchronized (mYUVBufferListeners) {
            mYUVBufferListeners.remove(yuvBufferUpdatedListener);
        }
    }

    /**
     * Restores default audio and key-frame settings, sends bitrate 0 and records it, then applies
     * the given size if a webcam exists.
     */
    public synchronized void resetStreamConfig(int videoWidth, int videoHeight) {
        if (isAttached()) {
            setAudioChannels(NekoConstants.AUDIO_CHANNELS);
            setBitrate(0);
            setKeyFrameInterval(NekoConstants.DEFAULT_KEY_FRAME_INTERVAL);
            changeVideoSize(videoWidth, videoHeight);
        }
    }

    public synchronized void resumeRecording() {
        if (mNativeWebcam != null) {
            mNativeWebcam.resumeRecording();
        }
    }

    public synchronized void setAudioChannels(int numChannels) {
        if (isAttached()) {
            // Exactly two channels gives `"audio_mode stereo"`; any other count, such as 1 or 4,
            // gives `"audio_mode tetrasimp"`.
            mSidecarController.sendCmd(getCommand("audio_mode %s",
                    (numChannels == 2) ? "stereo" : "tetrasimp"));
        }
    }

    public void setAudioIndex(int index) {
        NativeWebcam nativeWebcam = mNativeWebcam;
        if (nativeWebcam != null) {
            nativeWebcam.setAudioIndex(index);
        }
    }

    /**
     * Outside attachment nothing is sent and `getBitrate` keeps returning the previous value.
     */
    public synchronized void setBitrate(int bitrate) {
        if (isAttached()) {
            mCurrentBitrate = bitrate;
            mSidecarController.sendCmd(getCommand("video_bitrate %d", bitrate));
        }
    }

    /**
     * Turns the fan on/off.
     */
    public synchronized void setFanEnabled(boolean enable) {
        if (isAttached()) {
            // Encodes the flag as 1 or 0, for example `"fan set fan_on 1"`.
            mSidecarController.sendCmd(getCommand("fan set fan_on %d", enable ? 1 : 0));
        }
    }

    public void setGlSurfaceMediaMuxer(MediaMuxer mediaMuxer) {
        NativeWebcam nativeWebcam = mNativeWebcam;
        if (nativeWebcam != null) {
            nativeWebcam.setGlSurfaceMediaMuxer(mediaMuxer);
        }
    }

    public synchronized void setKeyFrameInterval(int iFrameInterval) {
        if (isAttached()) {
            mSidecarController.sendCmd(getCommand("iframe_interval %d", iFrameInterval));
        }
    }

    /**
     * Sets the power-state of the peripheral.
     *
     * @param enable Enable or disable the power.
     */
    public synchronized void setPower(boolean enable) {
        // Powering off disconnects the webcam even when detached; the sidecar power request goes
        // out only while attached.
        if (!enable) {
            disconnectNativeWebcam();
        }

        if (isAttached()) {
            mSidecarController.setPower(enable);
        }
    }

    public synchronized void setRecordAction(boolean record) {
        if (isAttached()) {
            mSidecarController.sendCmd(getCommand("record %s", record ? "start" : "stop"));
        }
    }

    /**
     * Both monitors share the caller's worker handler; each gets its listener before it starts so
     * early events are not lost. Repeated calls do nothing until `stop`.
     */
    public synchronized void start(@NonNull Handler workerThreadHandler) {
        if (!mStarted) {
            mHeartbeatMonitor = new NekoHeartbeatMonitor(this, workerThreadHandler);
            mThermalMonitor = new ThermalMonitor(mSidecarController, workerThreadHandler);

            mHeartbeatMonitor.setOnNekoAttachStateListener(mInternalDisconnectedListener);
            mHeartbeatMonitor.startHeartbeat();

            mThermalMonitor.setTemperatureExceededListener(mInternalThermalListener);
            mThermalMonitor.start();

            mStarted = true;
        }
    }

    /**
     * Without a webcam nothing is recorded and the flag stays false; the flag is set before
     * `startRecord`.
     */
    public synchronized void startRecording(String path) throws IOException {
        if (mNativeWebcam != null) {
            mRecording.set(true);
            mNativeWebcam.startRecord(path);
        }
    }

    /**
     * Only one processor runs at a time: the old webcam is disconnected before a new one is built,
     * and the listener is set before `start()` so the first frames reach listeners.
     */
    public synchronized void startRequestingFrames(@NonNull Context context) {
        // Start neko frame retrieval.
        if (isAttached()) {
            if (mRendererThread == null || !mRendererThread.isRunning()) {
                disconnectNativeWebcam();

                mNativeWebcam = new NativeWebcam(context, this);
                mRendererThread = new NekoFrameProcessor(mNativeWebcam);
                mRendererThread.setYUVBufferUpdateListener(mInternalBufferListener);
                mRendererThread.start();
            }
        }
    }

    public synchronized void startStreaming(NativeWebcam.NekoDataCallback callback) {
        if (mNativeWebcam != null) {
            // The streaming flag is set only after `startStreaming` returns.
            mNativeWebcam.startStreaming(callback);
            mStreaming.set(true);
        }
    }

    /**
     * Frames stop first, then callbacks are detached and monitors stopped, then the webcam is
     * released; clearing the monitors and `mStarted` lets a later `start` build new ones.
     */
    public synchronized void stop() {
        if (mStarted) {
            stopRequestingFrames();

            removeListeners();
            stopMonitors();

            disconnectNativeWebcam();

            mHeartbeatMonitor = null;
            mThermalMonitor = null;

            mStarted = false;
        }
    }

    public synchronized void stopRecording() {
        if (mNativeWebcam != null) {
            mNativeWebcam.stopRecord();
            mRecording.set(false);
        }
    }

    public synchronized void stopRequestingFrames() {
        // Stop request for neko frame.
        if (mRendererThread != null) {
            // The listener is cleared before stopping, so the old processor cannot call back into
            // the manager once it has been discarded.
            mRendererThread.setYUVBufferUpdateListener(null);
            mRendererThread.stopProcessing();
            mRendererThread = null;
        }
    }


    public synchronized void stopStreaming() {
        if (mNativeWebcam != null) {
            mNativeWebcam.stopStreaming();
            mStreaming.set(false);
        }
    }

    /**
     * Sends the size through the sidecar, for example 1920 by 1080 becomes `"image 1920 1080 1"`;
     * the `Trace` section spans only the send.
     */
    public synchronized void takePicture(int width, int height) {
        if (isAttached()) {
            Log.i(TAG, "issue take picture command w/h " + width + "/" + height);
            Trace.beginSection("imageCmd");
            mSidecarController.sendCmd(getCommand("image %d %d 1", width, height));
            Trace.endSection();
        }
    }

    /**
     * Take a picture and receive the data through the given
     * {@link NativeWebcam.NekoCaptureCallback}.
     */
    public synchronized void takePicture(int width, int height, NativeWebcam.NekoCaptureCallback callback) {
        // This variant depends on an existing webcam rather than on attachment and returns data
        // through the callback.
        if (mNativeWebcam != null) {
            mNativeWebcam.takePicture(width, height, callback);
        }
    }

    /**
     * Listener to observe when NekoManager identifies an external camera has attached to or
     * detached from the device.
     */
    public interface AttachmentListener {
        /**
         * External camera has attached itself to the device.
         */
        @MainThread
        void onAttached(@NonNull NekoManager nekoManager);

        /**
         * External camera has detached from the device.
         */
        @MainThread
        void onDetached(@NonNull NekoManager nekoManager);
    }

    /**
     * Listener to observe when the video stream size for an attached camera applies a new size.
     */
    public interface OnSizeChangedListener {
        /**
         * @param width Width of the video.
         * @param height Height of the video.
         */
        @MainThread
        void onSizeChanged(int width, int height);
    }

    /**
     * Listeners hear `onThermalAcceptable` or `onThermalExceeded` on the main thread, through the
     * foreground handler.
     */
    public interface OnTemperatureExceededListener {
        @MainThread
        void onThermalAcceptable(@NonNull NekoManager nekoManager);

        @MainThread
        void onThermalExceeded(@NonNull NekoManager nekoManager);
    }

    /**
     * Listener to observe raw frames which arrive from an attached camera.
     */
    public interface OnYUVBufferUpdatedListener {
        /**
         * Frame processing failed while the neko is attached.
         */
        @WorkerThread
        void onFrameProcessFailed();

        /**
         * Arrival of a recent frame.
         *
         * @param yByteBuffer  Buffer containing data for the Y plane.
         * @param uvByteBuffer Buffer containing data for the UV plane.
         */
        @WorkerThread
        void onYUVBuffersUpdated(@Nullable ByteBuffer yByteBuffer,
                                 @Nullable ByteBuffer uvByteBuffer);
    }
}
