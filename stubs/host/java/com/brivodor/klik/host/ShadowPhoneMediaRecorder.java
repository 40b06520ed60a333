// Stands in for the phone's media recorder and video encoder under Robolectric: the frames the
// camera queues to the recorder's input surface are written to the output file.
package com.brivodor.klik.host;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Robolectric's recorder, whose states and settings it keeps, with encoders behind it. While
 * recording and not paused, each frame queued to the surface becomes one video sample of
 * bitrate / 8 / frame rate bytes (no picture content), stamped with the phone's clock less the
 * paused time (sped up by capture rate / frame rate in slow motion), and the audio track, when
 * one is set, gets its 1024-sample AAC frames up to that time. They go to an MP4 file
 * ({@link PhoneMp4}) at the output path or file descriptor, with the orientation hint and the
 * location. A sample that would pass the maximum file size ends the writing and reports
 * MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED. As on the phone, stop() fails when no frame was
 * recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {
    private static final int AAC_FRAME_SAMPLES = 1024;

    @RealObject private MediaRecorder mRecorder;
    private FileDescriptor mOutputFd;
    private FileChannel mOutput;
    private PhoneMp4.Writer mWriter;
    private int mVideoTrack;
    private int mAudioTrack;
    private int mFrames;
    private long mAudioFrames;
    private boolean mPaused;
    private boolean mLimitReached;
    private long mStartUs;
    private long mPausedAtUs;
    private long mPausedUs;
    private float mLatitude;
    private float mLongitude;
    private boolean mLocationSet;
    private int mOrientationHint;
    private double mCaptureRate;

    @Override
    @Implementation
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        mOutputFd = null;
    }

    @Override
    @Implementation
    protected void setOutputFile(FileDescriptor fd) {
        super.setOutputFile(fd);
        mOutputFd = fd;
    }

    @Implementation
    protected void setLocation(float latitude, float longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationSet = true;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        mOrientationHint = degrees;
    }

    @Implementation
    protected void setCaptureRate(double fps) {
        mCaptureRate = fps;
    }

    @Override
    @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        SurfaceTexture input = ReflectionHelpers.getField(this, "recordingSurfaceTexture");
        input.setOnFrameAvailableListener(texture -> encodeFrame());
        return surface;
    }

    @Override
    @Implementation
    protected void start() {
        checkState(STATE_PREPARED, "start");
        try {
            mOutput = mOutputFd != null ? new FileOutputStream(mOutputFd).getChannel()
                    : FileChannel.open(Paths.get(getOutputPath()), StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            mWriter = new PhoneMp4.Writer(mOutput);
        } catch (IOException e) {
            throw new IllegalStateException("start failed.", e);
        }
        mVideoTrack = mWriter.addTrack(MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, getVideoWidth(), getVideoHeight()));
        mAudioTrack = getAudioSamplingRate() > 0 ? mWriter.addTrack(MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, getAudioSamplingRate(), getAudioChannels())) : -1;
        mWriter.setOrientationHint(mOrientationHint);
        if (mLocationSet) {
            mWriter.setLocation(mLatitude, mLongitude);
        }
        mFrames = 0;
        mAudioFrames = 0;
        mStartUs = now();
        mPausedUs = 0;
        mPaused = false;
        mLimitReached = false;
        super.start();
    }

    @Implementation
    protected void pause() {
        checkState(STATE_RECORDING, "pause");
        mPaused = true;
        mPausedAtUs = now();
    }

    @Implementation
    protected void resume() {
        checkState(STATE_RECORDING, "resume");
        mPaused = false;
        mPausedUs += now() - mPausedAtUs;
    }

    @Override
    @Implementation
    protected void stop() {
        checkState(STATE_RECORDING, "stop");
        closeOutput();
        super.stop();
        if (mFrames == 0) {
            throw new RuntimeException("stop failed.");
        }
    }

    @Override
    @Implementation
    protected void reset() {
        closeOutput();
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        closeOutput();
        super.release();
    }

    private void encodeFrame() {
        if (mOutput == null || mPaused || mLimitReached) {
            return;
        }
        int sampleSize = getVideoEncodingBitRate() / 8 / getVideoFrameRate();
        try {
            if (getMaxFileSize() > 0 && mWriter.size() + sampleSize > getMaxFileSize()) {
                mLimitReached = true;
                MediaRecorder.OnInfoListener listener = getInfoListener();
                if (listener != null) {
                    listener.onInfo(mRecorder,
                            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
                }
                return;
            }
            long timeUs = now() - mStartUs - mPausedUs;
            if (mCaptureRate > 0) {
                timeUs = (long) (timeUs * mCaptureRate / getVideoFrameRate());
            }
            mWriter.writeSample(mVideoTrack, ByteBuffer.allocate(sampleSize), timeUs);
            while (mAudioTrack >= 0 && mAudioFrames * AAC_FRAME_SAMPLES * 1_000_000L
                    / getAudioSamplingRate() <= timeUs) {
                mWriter.writeSample(mAudioTrack, ByteBuffer.allocate(getAudioEncodingBitRate() / 8
                        * AAC_FRAME_SAMPLES / getAudioSamplingRate()),
                        mAudioFrames++ * AAC_FRAME_SAMPLES * 1_000_000L / getAudioSamplingRate());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mFrames++;
    }

    private static long now() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    /** Writes the file's index and closes a file the recorder opened itself. */
    private void closeOutput() {
        if (mOutput == null) {
            return;
        }
        try {
            mWriter.finish();
            // A caller's file descriptor stays open; its owner closes it.
            if (mOutputFd == null) {
                mOutput.close();
            } else {
                mOutput.force(false);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mOutput = null;
    }

    private void checkState(int state, String call) {
        if (getState() != state) {
            throw new IllegalStateException(call + " called in an invalid state: " + getState());
        }
    }
}
