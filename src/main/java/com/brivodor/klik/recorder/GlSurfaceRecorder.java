package com.brivodor.klik.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.brivodor.klik.ImageSaver;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.neko.NekoManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A wrapper that creates and handles timer for muxer and encoder for GlSurfaceView to capture the Video with audio
 */
public class GlSurfaceRecorder {

    private static final String TAG = GlSurfaceRecorder.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * The {@link MediaFormat} for the audio.
     */
    private MediaFormat mAudioFormat;
    private NekoManager mNekoManager;

    /**
     * The filtered MediaExtractor.
     */
    private MediaExtractor mAudioExtractor = null;
    /**
     * Format of the existing audio track in the source media.
     */
    private MediaFormat mExistingAudioFormat;
    /**
     * Buffer for audio samples read from the extractor.
     */
    private ByteBuffer audioInputBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
    private int mFilterStart;
    private int mFrameCounter;
    /**
     * 0x40000 bytes is 256 KiB, and it must hold one extractor audio sample.
     */
    private static final int MAX_BUFFER_SIZE = 0x00040000;
    /**
     * 150 frames at 30 fps is about 5 s of audio per batch.
     */
    private static final int BATCH_AUDIO_FRAME_COUNT = 150; // batch write after every ~5s worth of video frames
    private MediaItem mOriginalMediaItem;
    private static final int VIDEO_WIDTH = 1312;
    private static final int VIDEO_HEIGHT = 2560;
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 1;          // 1 second between I-frames
    private static final int BIT_RATE = 15000000;            // 15Mbps

    /**
     * helper used for synchronising stopMuxer and drainEncoder methods
     */
    private final Object mGlSurfaceLockObject = new Object();

    private File mOutputFile;
    private long mTimeStarted;
    private final float[] mProjectionMatrix = new float[16];
    private InputSurface mInputSurface;
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    private AtomicBoolean mMuxerStarted = new AtomicBoolean(false); // Recording Screen On
    private MediaMuxer mMediaMuxer;
    private MediaFormat mVideoFormat;

    private Object mAudioLockObject = new Object();

    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * The only instance comes from getInstance().
     */
    private GlSurfaceRecorder() {

    }

    /**
     * a final field and inner class (also know as the initialization-on-demand
     * holder class) allows for lazy, one-time initialization. This is nice since
     * synchronizing getInstance() slows each call dramatically.
     * This is also instantiating the class when it is first loaded.  The class
     * is never loaded until the application starts first using it.
     */
    private static class GlSurfaceRecorderHolder {
        static final GlSurfaceRecorder INSTANCE = new GlSurfaceRecorder();
    }

    /**
     * Gets the shared {@link GlSurfaceRecorder} instance.
     * @return the {@link GlSurfaceRecorder} singleton.
     */
    public static GlSurfaceRecorder getInstance() {
        return GlSurfaceRecorderHolder.INSTANCE;
    }

    private MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    /**
     * Updates the transformations that will be applied to the video overlay.  This method
     * is effectively a setter that will update the projection matrix of the encoder.
     * @param matrix that will transform the video overlay.
     */
    public void setProjectionMatrix(float[] matrix) {
        // Only the first 16 entries are copied, so the array needs at least that many.
        System.arraycopy(matrix, 0, mProjectionMatrix, 0, mProjectionMatrix.length);
    }

    /**
     * Updates the viewport of the video overlay.
     * @param x left edge of the viewport
     * @param y bottom edge of the viewport
     * @param width of the viewport
     * @param height of the viewport
     */
    public void setViewport(int x, int y, int width, int height) {
        float ratio = (float) width / height;
        GLES20.glViewport(x, y, width, height);
        // This overwrites any matrix given to setProjectionMatrix. For example, a 1312x2560
        // viewport gives a ratio of about 0.51, with near 3 and far 7.
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
    }

    public void makeCurrent() {
        if (mInputSurface != null) {
            mInputSurface.makeCurrent();
        }
    }

    public void prepareEncoder(int sensorOrientation) {
        setupEncoder(sensorOrientation);
    }

    /**
     * Configures the encoder for video and audio capture
     */
    public void setupEncoder(int sensorOrientation) {
        mBufferInfo = new MediaCodec.BufferInfo();
        // Every recording of a session reuses its encoders; the last session's go here.
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mVideoCodec != null) {
            mVideoCodec.release();
            mVideoCodec = null;
        }
        if (mAudioCodec != null) {
            mAudioCodec.release();
            mAudioCodec = null;
        }

        // Checks for the sensor orientation and handle it accordingly
        if (sensorOrientation == Surface.ROTATION_90 || sensorOrientation == Surface.ROTATION_270) {
            // For 90 and 270 the dimensions are swapped, giving 2560x1312.
            mVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_HEIGHT, VIDEO_WIDTH);
        } else {
            mVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_WIDTH, VIDEO_HEIGHT);
        }
        mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // AAC at 48 kHz with 4 channels.
        mAudioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 4);
        mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mAudioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 512000);
        mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 7680);

        try {
            mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mVideoCodec.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mAudioCodec.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException ex) {
            Log.e(TAG, "Failed during recorder init: " + ex);
            // If creation failed, mVideoCodec can be null, and the exception that follows is
            // caught below.
            stopMuxer();
        }

        try {
            InputSurface inputSurface = new InputSurface(mVideoCodec.createInputSurface());
            mVideoCodec.start();
            mAudioCodec.start();
            // The field is set only after both codecs start, so makeCurrent and swapBuffers do
            // nothing after a failed start.
            mInputSurface = inputSurface;
        } catch (Exception ex) {
            Log.e(TAG, "Failed during recorder init: " + ex);
            stopMuxer();
        }
    }

    public boolean isPrepared() {
        return mVideoCodec != null;
    }

    public boolean isRecording() {
        return mMediaMuxer != null && mVideoCodec != null;
    }

    private void drainEncoder(boolean endOfStream) {
        // Output is pulled until none is ready (timeout 0), the stream ends, or the codec or muxer
        // goes away.
        while (true) {
            if (mVideoCodec == null || mMediaMuxer == null) {
                break;
            }

            synchronized (mGlSurfaceLockObject) {
                if (mVideoCodec != null && mMediaMuxer != null) {
                    // 0 means return immediately if no data is immediately available
                    int outputBufferId = mVideoCodec.dequeueOutputBuffer(mBufferInfo, 0);
                    if (outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Add the tracks and start the muxer once the encoder output format is known.
                            try {
                                // The muxer needs every track added before start(). For a media
                                // source, the audio track was already added in startRecording.
                                mVideoTrackIndex = mMediaMuxer.addTrack(mVideoCodec.getOutputFormat());
                                if (!isMediaSource()) {
                                    mAudioTrackIndex = mMediaMuxer.addTrack(mAudioCodec.getOutputFormat());
                                    if (mNekoManager != null) {
                                        mNekoManager.setAudioIndex(mAudioTrackIndex);
                                    }
                                }
                                mMediaMuxer.start();
                                mMuxerStarted.set(true);

                                if (fileRecordedListener != null) {
                                    fileRecordedListener.recordingStarted(mOutputFile);
                                }
                            } catch (IllegalStateException | IllegalArgumentException e) {
                                // do nothing
                            }
                        } else {
                            // This covers output arriving before any format-change event: tracks
                            // are added from the current format.
                            if (mVideoTrackIndex == -1) {
                                try {
                                    mVideoTrackIndex = mMediaMuxer.addTrack(mVideoCodec.getOutputFormat());
                                    if (!isMediaSource()) {
                                        mAudioTrackIndex = mMediaMuxer.addTrack(mAudioCodec.getOutputFormat());
                                        if (mNekoManager != null) {
                                            mNekoManager.setAudioIndex(mAudioTrackIndex);
                                        }
                                    }
                                    mMediaMuxer.start();
                                    mMuxerStarted.set(true);

                                    if (fileRecordedListener != null) {
                                        fileRecordedListener.recordingStarted(mOutputFile);
                                    }
                                } catch (IllegalStateException | IllegalArgumentException e) {
                                    // do nothing
                                }
                            }
                            ByteBuffer outputBuffer = mVideoCodec.getOutputBuffer(outputBufferId);
                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // Codec-config buffers carry setup data that the muxer already has
                                // from the track format, so they are not written as a sample.
                                mBufferInfo.size = 0;
                            }

                            if (outputBuffer != null && mBufferInfo.size != 0) {
                                // With a NekoManager its timestamp is used; otherwise the time is
                                // elapsed microseconds since startRecording.
                                mBufferInfo.presentationTimeUs = mNekoManager != null ? mNekoManager.getLocalTs() : (getCurrentTimeUs() - mTimeStarted);
                                if (mMediaMuxer != null) {
                                    try {
                                        // Camera recordings write video only when a NekoManager is
                                        // present and not paused.
                                        if (isMediaSource() || (mNekoManager != null && !mNekoManager.isPaused())) {
                                            mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, mBufferInfo);
                                        }
                                        if (isMediaSource()) {
                                            mFrameCounter++;
                                            // After every BATCH_AUDIO_FRAME_COUNT written video
                                            // frames, source audio is copied up to the current
                                            // point.
                                            if (mFrameCounter >= BATCH_AUDIO_FRAME_COUNT) {
                                                mFrameCounter = 0;
                                                // The end time is elapsed time plus the item's
                                                // mStartedRecordingTs, in source microseconds. An
                                                // int holds at most 2,147,483,647 µs, about 35.8
                                                // minutes.
                                                writeAudioSampleData(mAudioExtractor, mMediaMuxer, mFilterStart, (int) (getCurrentTimeUs() - mTimeStarted + mOriginalMediaItem.mStartedRecordingTs));
                                            }
                                        }
                                    } catch (IllegalStateException | IllegalArgumentException e) {
                                        // do nothing
                                    }
                                }
                            }

                            // Every dequeued buffer goes back to the codec, whether written or
                            // skipped.
                            mVideoCodec.releaseOutputBuffer(outputBufferId, false);
                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                break; // out of while
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        synchronized (mGlSurfaceLockObject) {

            if (endOfStream) {
                // The source audio since the last batch is copied before the muxer is stopped,
                // under the lock so a concurrent swapBuffers cannot drain into it.
                if (isMediaSource() && mMediaMuxer != null) {
                    writeAudioSampleData(mAudioExtractor, mMediaMuxer, mFilterStart, (int) (getCurrentTimeUs() - mTimeStarted + mOriginalMediaItem.mStartedRecordingTs));
                }
                stopMuxer();
            }

        }
    }

    /**
     * This returns the first track whose MIME starts with the prefix, and selects it. If none
     * matches, -1 is returned and nothing is selected.
     */
    private int getAndSelectTrackIndex(MediaExtractor extractor, String mime) {
        int trackIndex = -1;
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            MediaFormat format = extractor.getTrackFormat(index);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(mime)) {
                trackIndex = index;
                break;
            }
        }
        if (trackIndex != -1) {
            extractor.selectTrack(trackIndex);
        }
        return trackIndex;
    }

    private long getCurrentTimeUs() {
        // nanoTime is monotonic; dividing by 1000 gives microseconds.
        return System.nanoTime() / 1000L;
    }

    /**
     * Queries if the source is a media file, as no source provided will indicate that
     * it is recording from the camera pipeline.
     * @return true if the {@link #startRecording} was configured with an
     * input {@link MediaItem}.
     */
    private boolean isMediaSource() {
        return mOriginalMediaItem != null;
    }

    public void startRecording(@Nullable NekoManager neko, @Nullable MediaItem originalMediaItem) {
        mNekoManager = neko;
        mOriginalMediaItem = originalMediaItem;
        mTimeStarted = getCurrentTimeUs();

        mOutputFile = new File("/mnt/sdcard/DCIM/Camera", ImageSaver.generateVideoFilename("TP", ""));

        synchronized (mGlSurfaceLockObject) {
            try {
                mMediaMuxer = new MediaMuxer(mOutputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // if neko has started mediaMuxer, update the new mediaMuxer created in screen recorder
                if (mNekoManager != null) {
                    mNekoManager.setGlSurfaceMediaMuxer(mMediaMuxer);
                }
            } catch (IOException ioe) {
                Log.e(TAG, "startRecording error" + ioe.toString());
                return;
            }
        }

        synchronized (mGlSurfaceLockObject) {
            // Priming the counter to the batch size makes the first encoded frame trigger an audio
            // write.
            mFrameCounter = BATCH_AUDIO_FRAME_COUNT;
            if (isMediaSource()) {
                mFilterStart = originalMediaItem.mStartedRecordingTs;
                mAudioExtractor = createExtractor(originalMediaItem.getFilePath());
                int trackIndex = getAndSelectTrackIndex(mAudioExtractor, "audio/");
                // The source audio track, if it has one, is added here. The muxer starts only once
                // drainEncoder adds the video track.
                if (trackIndex != -1) {
                    mExistingAudioFormat = mAudioExtractor.getTrackFormat(trackIndex);
                    mAudioTrackIndex = mMediaMuxer.addTrack(mExistingAudioFormat);
                }
            }

        }
    }

    private void stopMuxer() {
        if (mMediaMuxer != null) {
            // Clearing the item makes isMediaSource() false, and the -1 indices make the next
            // recording add its tracks again.
            mOriginalMediaItem = null;
            mVideoTrackIndex = -1;
            mAudioTrackIndex = -1;
            if (mNekoManager != null) {
                mNekoManager.setAudioIndex(-1);
            }

            try {
                mMediaMuxer.stop();
                mMediaMuxer.release();
                mMediaMuxer = null;
            } catch (IllegalStateException ex) {
                // The field is nulled on both paths so a later call does not stop the same muxer
                // twice.
                mMediaMuxer = null;
                Log.e(TAG, "stopMuxer -- " + ex.toString());
            }

            // The listener is told even when stop() threw.
            if (fileRecordedListener != null) {
                fileRecordedListener.recordingFinished(mOutputFile);
            }
        }
    }

    /**
     * Writes the {@link MediaExtractor}'s audio data to the physical file from a
     * start time to an end time
     *
     * @param startTime Start of the range, in microseconds.
     * @param endTime End of the range, in microseconds.
     */
    private void writeAudioSampleData(final MediaExtractor extractor,
                                      MediaMuxer muxer,
                                      int startTime,
                                      int endTime) {

        if (!isMediaSource()) {
            return;
        }
        // The next batch begins where this one ends.
        mFilterStart = endTime; // set new filter time
        boolean isFinished = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // A sync seek can land before startTime; those samples are skipped by the range check
        // below.
        extractor.seekTo(startTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        synchronized (mAudioLockObject) {
            while (!isFinished) {
                try {
                    bufferInfo.size = extractor.readSampleData(audioInputBuffer, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A negative size means the extractor has no more samples.
                if (bufferInfo.size < 0) {
                    isFinished = true;
                    bufferInfo.size = 0;
                    continue;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    if (bufferInfo.presentationTimeUs > endTime) {
                        break;
                    }
                    if (bufferInfo.presentationTimeUs >= startTime && bufferInfo.presentationTimeUs <= endTime) {
                        // This rebases times to the recording start. A sample at 2,500,000 µs with
                        // a start of 2,000,000 µs becomes 500,000 µs.
                        bufferInfo.presentationTimeUs -= mOriginalMediaItem.mStartedRecordingTs;
                        bufferInfo.flags = extractor.getSampleFlags();

                        try {
                            muxer.writeSampleData(mAudioTrackIndex, audioInputBuffer, bufferInfo);
                        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
                            // do nothing
                        }
                    }
                }
                extractor.advance();
            }
        }
    }

    public void swapBuffers() {
        synchronized (mGlSurfaceLockObject) {
            if (mInputSurface != null) {
                // Pending output is drained before the next frame is submitted, so the encoder's
                // output does not back up.
                drainEncoder(false);
                // The surface takes nanoseconds, unlike the microsecond muxer timestamps.
                mInputSurface.setPresentationTime(System.nanoTime());
                mInputSurface.swapBuffers();
            }
        }
    }

    public void stopRecording() {
        // This is cleared before the final drain, which stops the muxer.
        mMuxerStarted.set(false);
        drainEncoder(true);
    }

    private OnFileRecordingListener fileRecordedListener;

    public void setOnFileRecordedListener(OnFileRecordingListener listener) {
        this.fileRecordedListener = listener;
    }

    /**
     * Interface that will notify the implementer that the recorder is recording or
     * has stopped.
     */
    public interface OnFileRecordingListener {

        void recordingStarted(File file);

        void recordingFinished(File file);

    }
}
