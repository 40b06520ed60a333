// Stands in for the phone's media recorder and video encoder under Robolectric: the frames the
// camera queues to the recorder's input surface are written to the output file.
package com.brivodor.klik.host;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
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
 * Robolectric's recorder, whose states and settings it keeps, with an encoder behind its surface.
 * While recording and not paused, each frame queued to the surface becomes one sample of
 * bitrate / 8 / frame rate bytes (no picture content) in the MP4 file's media data, written to
 * the output path or file descriptor. A sample that would pass the maximum file size ends the
 * writing and reports MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED. As on the phone, stop() fails
 * when no frame was recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] FILE_TYPE = {0, 0, 0, 16, 'f', 't', 'y', 'p',
            'i', 's', 'o', 'm', 0, 0, 2, 0};
    private static final int MEDIA_DATA_HEADER = 8;

    @RealObject private MediaRecorder mRecorder;
    private FileDescriptor mOutputFd;
    private FileChannel mOutput;
    private long mMediaDataStart;
    private long mSize;
    private int mFrames;
    private boolean mPaused;
    private boolean mLimitReached;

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
            mOutput.write(ByteBuffer.wrap(FILE_TYPE));
            mMediaDataStart = mOutput.position();
            mOutput.write(ByteBuffer.allocate(MEDIA_DATA_HEADER));
            mSize = mOutput.position();
        } catch (IOException e) {
            throw new IllegalStateException("start failed.", e);
        }
        mFrames = 0;
        mPaused = false;
        mLimitReached = false;
        super.start();
    }

    @Implementation
    protected void pause() {
        checkState(STATE_RECORDING, "pause");
        mPaused = true;
    }

    @Implementation
    protected void resume() {
        checkState(STATE_RECORDING, "resume");
        mPaused = false;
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
        if (getMaxFileSize() > 0 && mSize + sampleSize > getMaxFileSize()) {
            mLimitReached = true;
            MediaRecorder.OnInfoListener listener = getInfoListener();
            if (listener != null) {
                listener.onInfo(mRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED,
                        0);
            }
            return;
        }
        try {
            mOutput.write(ByteBuffer.allocate(sampleSize));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mSize += sampleSize;
        mFrames++;
    }

    /** Ends the media data box with its size and closes a file the recorder opened itself. */
    private void closeOutput() {
        if (mOutput == null) {
            return;
        }
        try {
            ByteBuffer header = ByteBuffer.allocate(MEDIA_DATA_HEADER);
            header.putInt((int) (mSize - mMediaDataStart)).put(new byte[] {'m', 'd', 'a', 't'});
            header.flip();
            mOutput.write(header, mMediaDataStart);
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
