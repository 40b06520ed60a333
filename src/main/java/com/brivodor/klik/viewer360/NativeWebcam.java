/*
 * Reads frames from a camera through a native library and routes each one by track type: H.264
 * goes to callbacks, an MPEG-4 muxer and an optional preview decoder; NV12 goes to the Y/UV
 * buffers; PCM audio goes to an AAC encoder; JPEG goes to a capture callback. connect() opens the
 * camera and starts it in record mode, and the caller then calls getFrame() in a loop. Each call
 * reads under mCameraLock and then processes under mStreamLock, which guards the codec, muxer,
 * buffer and timestamp state. startRecord and startStreaming need the SPS/PPS that getFrame parses
 * from short H.264 frames. Output timestamps are relative to mVideoStart, minus the total paused
 * time.
 */
package com.brivodor.klik.viewer360;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Trace;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.system.OsConstants;
import android.util.Log;
import android.util.Pair;

import com.brivodor.klik.R;
import com.brivodor.klik.neko.NekoConstants;
import com.brivodor.klik.neko.NekoManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NativeWebcam {
  /**
   * Receives streaming output. The SPS/PPS arrive once from startStreaming, then every H.264 frame
   * and every encoded AAC frame arrives with a millisecond timestamp.
   */
  public interface NekoDataCallback {

    /**
     * presentTimeMs is the encoder buffer's microsecond presentation time divided by 1000.
     */
    void onAACFrame(byte[] frame, long presentTimeMs);

    /**
     * @param frame                 H.264 frame
     * @param presentTimeMs         Frame's presentation time relative to the stream start, in milliseconds
     */
    void onH264Frame(byte[] frame, long presentTimeMs);

    /**
     * Called from startStreaming with the parsed SPS and PPS, each still starting with its start
     * code.
     */
    void onSpsPps(byte[] sps, byte[] pps);
  };

  /**
   * Receives a copy of the bytes read for a JPEG track; frameSize equals the array's length.
   */
  public interface NekoCaptureCallback {

    void onCaptureDone(byte[] frameData,int frameSize);
  };

  static {
    // The native methods at the end of the class bind to this library, so it is loaded when the
    // class initialises, before any instance exists.
    System.loadLibrary("view360");
  }

  /**
   * Given to the AAC encoder as its maximum input size, so each PCM frame queued into it must fit.
   */
  public static final int AUDIO_PCM_SIZE = 7680;
  public static final int VIDEO_FPS = 30;

  /**
   * getFrame refuses to read while the mode is INIT. startPreview and startRecord set RECORD, and
   * disconnect returns the mode to INIT.
   */
  public static final int UVCD_MODE_INIT = -1;
  public static final int UVCD_MODE_PREVIEW = 0;
  public static final int UVCD_MODE_RECORD = 1;

  /**
   * Values returned by getTrack() that select a branch in getFrame; any other value reaches the
   * default branch and is only logged.
   */
  public static final int UVCD_NONE_TRACK = 0;
  public static final int UVCD_H264_TRACK = 2;
  public static final int UVCD_NV12_TRACK = 1;
  public static final int UVCD_AALC_TRACK = 101;
  public static final int UVCD_JPEG_TRACK = 201;

  /**
   * Bit tested in getFlag() to mark the frame just read as a key frame.
   */
  public static final long FLAG_IFRAME = 0x10;

  private static String TAG = "KLIK>NativeWebcam";

  private static final int BUFFER_RETRY = 20;
  /**
   * Read from a resource. When true, preview pixels come from NV12 frames and no H.264 decoder is
   * built; when false, H.264 frames are decoded into the Y/UV buffers.
   */
  private boolean mYuvPreview;
  private int mPreviewWidth;
  private int mPreviewHeight;
  private int mRecordWidth;
  private int mRecordHeight;
  /**
   * Pixel count of the preview. The Y plane takes mSize bytes and the interleaved UV plane
   * mSize/2, so at 1920x1080 mSize is 2073600 and a whole NV12 frame is 3110400 bytes.
   */
  private int mSize;
  private final Context mContext;
  private NekoCaptureCallback mCaptureCallback;
  /**
   * Volatile, so a muxer set through setGlSurfaceMediaMuxer on another thread is seen by getFrame.
   * It receives only audio samples, in track mAudioIndex.
   */
  private volatile MediaMuxer mGlSurfaceRecorderMuxer;

  /**
   * Where both locks are taken, mStreamLock is taken before mCameraLock; getFrame releases
   * mCameraLock before it takes mStreamLock, so it never holds them in the other order.
   */
  private final Object mCameraLock = new Object();
  private final Object mStreamLock = new Object();

  /**
   * Filled by readFrame for every track and reused on the next read, which is why callbacks get
   * copies. It is sized for a full NV12 frame at the preview size.
   */
  private byte[] mByteArray;
  private ByteBuffer mYBuffer;
  private ByteBuffer mUVBuffer;
  private int mMode;
  /**
   * Set only once the encoder's audio format is added and the muxer has started; every write to
   * mMediaMuxer in getFrame waits on it.
   */
  private boolean mRecording;
  private NekoManager mNekoManager;
  /**
   * Origin for relative timestamps: the earlier of the last native audio and video timestamps, or
   * getCurrentTimeUs when no frame was read yet.
   */
  private long mVideoStart;
  /**
   * Microsecond start of the current pause and the sum of all completed pauses; the sum is
   * subtracted from every relative timestamp.
   */
  private AtomicLong mRecordPauseTs = new AtomicLong();
  private AtomicLong mTotalPauseTs = new AtomicLong();
  private MediaMuxer mMediaMuxer;
  private int mAudioTrack;
  private int mVideoTrack;
  /**
   * Shared by video writes, decoder output and AAC output. Each use overwrites its fields, so it
   * holds valid values only within one step under mStreamLock.
   */
  private MediaCodec.BufferInfo mBufferInfo;
  private AtomicBoolean mPaused;
  private MediaCodec mVideoCodec;
  private MediaCodec mAudioCodec;
  private byte[] mSps;
  private byte[] mPps;
  /**
   * Audio track index in the GL surface muxer; while it is -1, nothing is written there.
   */
  private volatile int mAudioIndex = -1;
  private NekoDataCallback mNekoDataCallback;
  /**
   * While set, getFrame drops H.264 frames until a key frame arrives, so every consumer starts on
   * a decodable frame.
   */
  private AtomicBoolean mWaitForIFrame = new AtomicBoolean(false);
  /**
   * False until a frame has filled the Y buffer, and reset on a size change; the buffer getters
   * return null while it is false.
   */
  private AtomicBoolean mBufferPopulated = new AtomicBoolean(false);

  /**
   * Native timestamp of the last frame of any track; the audio and video copies feed the choice of
   * mVideoStart.
   */
  private long mLastTs;
  private long mLastVideoTs;
  private long mLastAudioTs;

  /**
   * Uses the default preview and record sizes from NekoConstants.
   */
  public NativeWebcam(@NonNull Context androidContext, @NonNull NekoManager neko) {
    this(androidContext, neko, NekoConstants.DEFAULT_PREVIEW_WIDTH,
        NekoConstants.DEFAULT_PREVIEW_HEIGHT, NekoConstants.DEFAULT_RECORD_WIDTH,
        NekoConstants.DEFAULT_RECORD_HEIGHT);
  }

  public NativeWebcam(@NonNull Context androidContext, @NonNull NekoManager neko, int previewWidth, int previewHeight, int recordWidth, int recordHeight) {
    mContext = androidContext;
    // Without YUV preview, the preview size takes the record size, because the preview is decoded
    // from the recorded H.264 stream.
    mYuvPreview = mContext.getResources().getBoolean(R.bool.yuv_preview);
    mMode = UVCD_MODE_INIT;
    if (mYuvPreview) {
      mPreviewWidth = previewWidth;
      mPreviewHeight = previewHeight;
    } else {
      mPreviewWidth = recordWidth;
      mPreviewHeight = recordHeight;
    }
    mRecordWidth = recordWidth;
    mRecordHeight = recordHeight;
    mSize = mPreviewWidth * mPreviewHeight;
    // The direct Y/UV buffers use native byte order, and their sizes match one NV12 frame split
    // into its two planes.
    mByteArray = new byte[mSize * 3 / 2];
    mYBuffer = ByteBuffer.allocateDirect(mSize);
    mYBuffer.order(ByteOrder.nativeOrder());
    mUVBuffer = ByteBuffer.allocateDirect(mSize / 2);
    mUVBuffer.order(ByteOrder.nativeOrder());
    mRecording = false;
    mAudioTrack = -1;
    mVideoTrack = -1;
    mBufferInfo = new MediaCodec.BufferInfo();
    mNekoManager = neko;
    mPaused = new AtomicBoolean(false);

    mPps = null;
    mSps = null;
  }

  /**
   * Tells the manager that recording stopped before the native stop; returns the native result,
   * where 0 is success.
   */
  private int compatStopCamera(){
    mNekoManager.setRecordAction(false);

    return stopCamera();
  }
  /**
   * Derived from System.nanoTime, so changes to the wall clock do not move timestamps.
   */
  private long getCurrentTimeUs() {
    return System.nanoTime() / 1000;
  }

  private long getTotalPausedTs() {
    return mTotalPauseTs.get();
  }

  /**
   * Finds the first two start codes in arr[start, end). If the NAL unit after the first begins
   * 0x67, the SPS is copied from the first start code up to the second. If the unit after the
   * second begins 0x68, the PPS is copied from the second start code to end. For example, with a
   * 4-byte code at 0 and another at 10 and end 16, sc1 is (0,4), sc2 is (10,14), SPS is 10 bytes
   * and PPS is 6. A field whose unit doesn't match keeps its old value.
   */
  private void parseAvcNal(byte[] arr, int start, int end) {
    Pair<Integer, Integer> sc1 = searchAvcNal(arr, start, end);
    if (sc1 == null) {
      return;
    }
    Pair<Integer, Integer> sc2 = searchAvcNal(arr, sc1.second, end);
    if (sc2 == null) {
      return;
    }
    if (sc1.second < end && arr[sc1.second] == 0x67) {
      int spsLen = sc2.first - sc1.first;
      Log.i(TAG, "Found SPS: " + sc1.first + "-" + sc1.second + " " + spsLen);
      mSps = new byte[spsLen];
      int j = sc1.first;
      for (int i = 0; i < spsLen && j < end; i++, j++) {
        mSps[i] = arr[j];
      }
    }
    if (sc2.second < end && arr[sc2.second] == 0x68) {
      int ppsLen = end - sc2.first;
      Log.i(TAG, "Found PPS: " + sc2.first + "-" + sc2.second + " " + ppsLen);
      mPps = new byte[ppsLen];
      int j = sc2.first;
      for (int i = 0; i < ppsLen && j < end; i++, j++) {
        mPps[i] = arr[j];
      }
    }
  }

  /**
   * Caller holds mStreamLock. Clearing SPS/PPS makes getFrame parse them again and rebuild the
   * decoder, and blocks startRecord and startStreaming until then.
   */
  private void resetVideoCodecLocked() {
    if (mVideoCodec != null) {
      mVideoCodec.stop();
      mVideoCodec.release();
      mVideoCodec = null;
    }
    mPps = null;
    mSps = null;
  }

  /**
   * Called with mCameraLock held. startPreview then takes mStreamLock and mCameraLock again, which
   * Java monitors allow for the same thread, so this cannot deadlock. Nothing restarts if the
   * camera was never started.
   */
  private void restartCamera() {
    if (compatStopCamera() != 0) {
      Log.e(TAG, " Failed to stop video preview");
    }
    if (mMode != NativeWebcam.UVCD_MODE_INIT) {
      mMode = NativeWebcam.UVCD_MODE_INIT;
      startPreview();
    }
  }

  /**
   * Returns the index of a 3- or 4-byte start code and the index just after it, e.g. (5,8) for 00
   * 00 01 at 5 or (5,9) for 00 00 00 01, and null when there is none. The loop stops at end-3 so
   * arr[i+3] stays in range; a 3-byte code in the last three bytes is not found.
   */
  private Pair<Integer, Integer> searchAvcNal(byte[] arr, int start, int end) {
    for (int i = start; i < end - 3; i++) {
      if (arr[i] == 0 && arr[i + 1] == 0) {
        if (arr[i + 2] == 1) {
          return new Pair<>(i, i + 3);
        } else if (arr[i + 2] == 0 && arr[i + 3] == 1) {
          return new Pair<>(i, i + 4);
        }
      }
    }
    return null;
  }

  /**
   * Caller holds mStreamLock. Configures an AAC-LC encoder fed 16-bit PCM at NekoConstants' sample
   * rate, with the channel count given by the caller: startRecord passes 4 and startStreaming 2.
   */
  private void startAudioCodecLocked(int channel) throws IOException {
    MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
        NekoConstants.AUDIO_SAMPLE_RATE, channel);
    audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, NekoConstants.AUDIO_BITRATE);
    audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_PCM_SIZE);
    mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    Trace.beginSection("startAC");
    mAudioCodec.start();
    Trace.endSection();
  }

  /**
   * Does nothing when the size is unchanged. Otherwise it sets the preview and record sizes to the
   * new size, reallocates every frame buffer, clears recording state and the decoder, and restarts
   * the camera so the native side streams at the new size.
   */
  public void changeVideoSize(int width, int height) {
    if (mPreviewHeight == height && mPreviewWidth == width) {
      return;
    }
    Log.i(TAG, "changing video size to " + width + "/" + height);
    synchronized (mStreamLock) {
      mPreviewWidth = width;
      mPreviewHeight = height;
      mRecordWidth = width;
      mRecordHeight = height;
      mSize = mPreviewWidth * mPreviewHeight;
      mByteArray = new byte[mSize * 3 / 2];
      mYBuffer = ByteBuffer.allocateDirect(mSize);
      mYBuffer.order(ByteOrder.nativeOrder());
      mUVBuffer = ByteBuffer.allocateDirect(mSize / 2);
      mUVBuffer.order(ByteOrder.nativeOrder());
      // The new buffers hold no frame yet, so the getters return null until the next frame fills
      // them.
      mBufferPopulated.set(false);
      mRecording = false;
      mAudioTrack = -1;
      mVideoTrack = -1;
      mBufferInfo = new MediaCodec.BufferInfo();
      resetVideoCodecLocked();
      // Both locks are held across the restart in the same order as startPreview, so getFrame
      // waits instead of reading a camera that is half restarted.
      synchronized (mCameraLock) {
        restartCamera();
      }
    }
  }

  /**
   * A -EAGAIN result returns with nothing else done. Any other failure tears down through
   * disconnect. On success the manager's stream config is reset to the record size before the
   * preview starts.
   */
  public void connect() {
    int failReason = openCamera();
    if (failReason == -OsConstants.EAGAIN) {
      return;
    }
    if (failReason != 0) {
      Log.e(TAG, "Failed to open camera");
      disconnect();
    } else {
      mNekoManager.resetStreamConfig(mRecordWidth, mRecordHeight);
      startPreview();
    }
  }

  /**
   * Stops the camera only if it was started and closes it only if the native side reports it
   * connected; the mode always ends as INIT.
   */
  public void disconnect() {
    Log.i(TAG, "disconnect called state: " + mMode);
    if (mMode == NativeWebcam.UVCD_MODE_PREVIEW || mMode == NativeWebcam.UVCD_MODE_RECORD) {
      compatStopCamera();
    }
    if (isCameraConnected()) {
      closeCamera();
    }
    mMode = NativeWebcam.UVCD_MODE_INIT;
  }

  /**
   * Returns the internal array, not a copy; the next getFrame overwrites it and changeVideoSize
   * replaces it.
   */
  public byte[] getBuffer() {
    return mByteArray;
  }

  /**
   * Returns -1 when the camera is not connected, the mode is INIT or the read fails. Returns 0 for
   * a dropped frame: waiting for a key frame, NV12 without YUV preview, an incomplete NV12 frame
   * or a decoder buffer that is too small. Returns 1 when the Y/UV buffers were refilled, and
   * otherwise the byte count read.
   */
  public int getFrame() {
    if (!isCameraConnected()) {
      return -1;
    }
    int res;
    boolean decoderStarted = false;
    synchronized (mCameraLock) {
      // Checked again under the lock, since the camera can disconnect between the first check and
      // acquiring mCameraLock. The mode is checked only under it: a restart holds the lock from
      // stopping the camera to starting it again, so reads wait for it instead of failing.
      if (!isCameraConnected() || mMode == NativeWebcam.UVCD_MODE_INIT) {
        return -1;
      }
      Trace.beginSection("readFrame");
      res = readFrame(mByteArray);
      Trace.endSection();
      if (res <= 0) {
        Log.w(TAG, "Failed to read a video frame: " + res);
        return -1;
      }
    }
    synchronized (mStreamLock) {
      // Set before dispatch, so getRelativeTs during this call uses this frame's native timestamp.
      mLastTs = getTs();
      switch (getTrack()) {
        case UVCD_H264_TRACK:
          mLastVideoTs = mLastTs;
          // A frame of at most 64 bytes read while no decoder exists is only parsed for SPS/PPS
          // and is not forwarded or recorded. With YUV preview no decoder is ever built, so each
          // such frame is parsed again.
          if (res <= 64 && mVideoCodec == null) {
            Trace.beginSection("parseAvcNal");
            parseAvcNal(mByteArray, 0, res);
            Trace.endSection();
            // The csd-0 and csd-1 entries give the decoder its SPS and PPS. With no output
            // surface, decoded frames arrive as ByteBuffers, which the copy below reads.
            if (!mYuvPreview && mSps != null && mPps != null) {
              MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mPreviewWidth, mPreviewHeight);
              format.setByteBuffer("csd-0", ByteBuffer.wrap(mSps));
              format.setByteBuffer("csd-1", ByteBuffer.wrap(mPps));
              format.setInteger(MediaFormat.KEY_CAPTURE_RATE, NativeWebcam.VIDEO_FPS);
              format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mByteArray.length);
              try {
                mVideoCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
              } catch (IOException ex) {
                ex.printStackTrace();
              }
              mVideoCodec.configure(format, null, null, 0);
              Trace.beginSection("startVC");
              mVideoCodec.start();
              // receiveSpsPps is deferred until the locks are released, for the lock-order reason
              // noted at the end of the method.
              decoderStarted = true;
              Trace.endSection();
              Log.i(TAG, "video decoder started");
            }
            break;
          }
          if (!isValidFrame(mByteArray, 0, res)) {
            Log.w(TAG, "Skip invalid video frame");
            break;
          }

          // Key frames are marked by the native flags, not by parsing the NAL type.
          boolean isKeyFrame = (getFlag() & NativeWebcam.FLAG_IFRAME) != 0;
          if (mWaitForIFrame.get()) {
            if (!isKeyFrame) {
              return 0;
            }

            mWaitForIFrame.set(false);
          }

          // The callback gets a copy because mByteArray is overwritten by the next read; its
          // timestamp is relative microseconds divided by 1000.
          if (mNekoDataCallback != null) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = res;
            mBufferInfo.presentationTimeUs = getRelativeTs();
            mBufferInfo.flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;

            byte[] nekoData = new byte[res];
            System.arraycopy(mByteArray,0, nekoData, 0, res);
            mNekoDataCallback.onH264Frame(nekoData, getRelativeTs()/1000);
          }

          // Frames read while paused are dropped; later timestamps subtract the pause, so the file
          // has no gap.
          if (mRecording && !mPaused.get()) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = res;
            mBufferInfo.presentationTimeUs = getRelativeTs();
            mBufferInfo.flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // res here is valid
            mMediaMuxer.writeSampleData(mVideoTrack, ByteBuffer.wrap(mByteArray, 0, res), mBufferInfo);
          }

          if (mYuvPreview) {
            break;
          }

          if (mVideoCodec == null) {
            break;
          }

          int index = 0;
          // Both the decoder path and the NV12 path write the Y/UV buffers under mYBuffer's
          // monitor.
          synchronized (mYBuffer) {
            Trace.beginSection("dequeueVI");
            // A timeout of -1 blocks until the decoder frees an input buffer; a timestamp of 0 is
            // enough because the output is used only for pixels.
            int decInputIndex = mVideoCodec.dequeueInputBuffer(-1);
            Trace.endSection();
            if (decInputIndex >= 0) {
              Trace.beginSection("getVI");
              ByteBuffer buffer = mVideoCodec.getInputBuffer(decInputIndex);
              Trace.endSection();
              buffer.put(mByteArray, 0, res);
              mVideoCodec.queueInputBuffer(decInputIndex, 0, res, 0, 0);
            }

            // Drains decoder output without waiting. The first decoded buffer is read as a Y plane
            // of mSize bytes followed by mSize/2 bytes of UV at mBufferInfo.offset. If the buffer
            // is shorter, limit() throws, the buffer is released and 0 is returned. Negative codes
            // other than TRY_AGAIN_LATER just loop again.
            while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
              Trace.beginSection("dequeueVO");
              index = mVideoCodec.dequeueOutputBuffer(mBufferInfo, 0);
              Trace.endSection();
              if (index >= 0) {
                Trace.beginSection("getVO");
                ByteBuffer outputBuffer = mVideoCodec.getOutputBuffer(index);
                Trace.endSection();
                ByteBuffer bb = outputBuffer.duplicate();
                try {
                  bb.position(mBufferInfo.offset);
                  bb.limit(mBufferInfo.offset + mSize);
                  mYBuffer.rewind();
                  mYBuffer.put(bb);
                  mBufferPopulated.set(true);
                  bb.position(mBufferInfo.offset + mSize);
                  bb.limit(mBufferInfo.offset + mSize + mSize / 2);
                  mUVBuffer.rewind();
                  mUVBuffer.put(bb);

                  mVideoCodec.releaseOutputBuffer(index, false);
                  return 1;
                } catch (java.lang.IllegalArgumentException ex) {
                  mVideoCodec.releaseOutputBuffer(index, false);
                  return 0;
                }
              }
            }
          }
          break;
        // Only used with YUV preview; the Y plane is copied from the front of the frame and the UV
        // plane from offset mSize.
        case UVCD_NV12_TRACK:
          mLastVideoTs = mLastTs;
          if (!mYuvPreview) {
            return 0;
          }

          Trace.beginSection("NV12Frame");
          synchronized (mYBuffer) {
            mYBuffer.rewind();
            mUVBuffer.rewind();
            mYBuffer.put(mByteArray, 0, mSize);
            mUVBuffer.put(mByteArray, mSize, mSize / 2);
            mBufferPopulated.set(true);
          }
          Trace.endSection();
          // size of a complete NV12 frame at the preview size
          return res == mSize * 3 / 2 ? 1 : 0;
        // PCM is encoded only when the muxer or the stream callback will consume it and recording
        // is not paused. Input is timestamped with getRelativeTs.
        case UVCD_AALC_TRACK:
          mLastAudioTs = mLastTs;
          if (mPaused.get() || (mMediaMuxer == null && mNekoDataCallback == null)) {
            break;
          }
          Trace.beginSection("AudioFrame");
          int audioInputIndex = mAudioCodec.dequeueInputBuffer(-1);
          if (audioInputIndex >= 0) {
            mAudioCodec.getInputBuffer(audioInputIndex).put(mByteArray, 0, res);
            mAudioCodec.queueInputBuffer(audioInputIndex, 0, res, getRelativeTs(), 0);
          }
          int audioDecIndex = 0;
          while (audioDecIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            audioDecIndex = mAudioCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (audioDecIndex >= 0) {
              ByteBuffer outputBuffer = mAudioCodec.getOutputBuffer(audioDecIndex);
              try {
                outputBuffer.position(mBufferInfo.offset);
                outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
              } catch (java.lang.IllegalArgumentException e) {
                Log.e(TAG, "outputBuffer.capacity: " + outputBuffer.capacity());
                Log.e(TAG, "mBufferInfo.offset + mBufferInfo.size: " + (mBufferInfo.offset + mBufferInfo.size));
                return 0;
              }
              // When the native timestamp is not positive, the local-clock timestamp replaces the
              // encoder's.
              if (getTs() <= 0) {
                mBufferInfo.presentationTimeUs = getLocalTs();
              }
              if (mNekoDataCallback != null) {
                byte[] nekoAac = new byte[mBufferInfo.size];
                outputBuffer.get(nekoAac);
                mNekoDataCallback.onAACFrame(nekoAac, mBufferInfo.presentationTimeUs/1000);
              }

              if (mRecording && !mPaused.get()) {
                mMediaMuxer.writeSampleData(mAudioTrack, outputBuffer, mBufferInfo);
              }

              // This muxer gets local-clock timestamps, and its argument and state exceptions are
              // caught so the drain loop continues.
              if (mGlSurfaceRecorderMuxer != null && mAudioIndex != -1) {
                mBufferInfo.presentationTimeUs = getLocalTs();
                try {
                  mGlSurfaceRecorderMuxer.writeSampleData(mAudioIndex, outputBuffer, mBufferInfo);
                }catch (IllegalArgumentException | IllegalStateException e){
                }
              }
              mAudioCodec.releaseOutputBuffer(audioDecIndex, false);
            } else if (audioDecIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              // Recording actually starts here. startRecord has already added the video track, and
              // MediaMuxer needs every track added before start(), so the audio track from the
              // encoder's first output format completes the set.
              if (mMediaMuxer != null) {
                MediaFormat format = mAudioCodec.getOutputFormat();
                mAudioTrack = mMediaMuxer.addTrack(format);
                mMediaMuxer.start();
                mRecording = true;
              }
            }
          }
          Trace.endSection();
          break;
        // Exceptions from the capture callback are logged and not propagated, so frame reading
        // continues.
        case UVCD_JPEG_TRACK:
            Trace.beginSection("JpegFrame");
          try {
            Log.d(TAG,"image captured");
            if (mCaptureCallback != null) {
              byte[] nekoJpeg = new byte[res];
              System.arraycopy(mByteArray,0, nekoJpeg, 0, res);
              mCaptureCallback.onCaptureDone(nekoJpeg,res);
            }
          } catch (Exception e) {
            Log.i(TAG, "create image file io exception");
            e.printStackTrace();
          }
          Trace.endSection();
          break;
        default:
          Log.e(TAG, "Unsupported track: " + getTrack());
          break;
      }
    }
    // Outside mStreamLock: NekoManager's methods hold its lock while they take mStreamLock.
    if (decoderStarted) {
      mNekoManager.receiveSpsPps(false);
    }

    return res;
  }

  /**
   * For example, now 5,000,000 µs, start 1,000,000 and paused 500,000 give 3,500,000.
   */
  public long getLocalTs() {
    return getCurrentTimeUs() - mVideoStart - getTotalPausedTs();
  }

  public int getMode() {
    return mMode;
  }

  /**
   * Prefers the last native timestamp and falls back to the local clock when none is positive:
   * mLastTs 2,000,000, start 1,200,000 and paused 300,000 give 500,000.
   */
  public long getRelativeTs() {return mLastTs > 0 ? mLastTs-mVideoStart-getTotalPausedTs() : getLocalTs();}

  /**
   * Returns the shared buffer, not a copy; its position is left where the last copy ended, and the
   * next frame overwrites it.
   */
  @Nullable
  public ByteBuffer getUVBuffer() {
    if (mBufferPopulated.get()) {
      return mUVBuffer;
    } else {
      return null;
    }
  }

  @Nullable
  public ByteBuffer getYBuffer() {
    if (mBufferPopulated.get()) {
      return mYBuffer;
    } else {
      return null;
    }
  }

  /**
   * Asks the manager, whereas isCameraConnected asks the native library.
   */
  public boolean isCameraAttached() {
    return mNekoManager.isAttached();
  }

  public boolean isCameraConnected() {
    return cameraConnected();
  }

  public boolean isPaused() {
    return mPaused.get();
  }

  /**
   * Needs more than 30 bytes and a leading 3- or 4-byte start code: 31 bytes starting 00 00 01
   * pass, and any 30-byte frame fails.
   */
  public boolean isValidFrame(byte[] arr, int start, int end) {
    if ((end - start) <= 30) {
      return false;
    }
    if (arr[start] == 0 && arr[start + 1] == 0) {
      if (arr[start + 2] == 1) {
        return true;
      } else return arr[start + 2] == 0 && arr[start + 3] == 1;
    }
    return false;
  }

  /**
   * Audio encoding and all muxer writes stop while the flag is set.
   */
  public void pauseRecording() {
    mPaused.set(true);
    mRecordPauseTs.set(getCurrentTimeUs());
  }

  /**
   * Adds this pause to the total: paused at 10,000,000 µs and resumed at 12,500,000 adds
   * 2,500,000. The video restarts on a key frame.
   */
  public void resumeRecording() {
    mPaused.set(false);
    mWaitForIFrame.set(true);
    long currentPauseTs = getCurrentTimeUs() - mRecordPauseTs.get();
    mTotalPauseTs.set(currentPauseTs + mTotalPauseTs.get());
  }

  /**
   * Together with setGlSurfaceMediaMuxer this enables audio writes to the GL surface muxer; -1
   * disables them.
   */
  public void setAudioIndex(int index){
    mAudioIndex = index;
  }

  public void setGlSurfaceMediaMuxer(MediaMuxer mediaMuxer) {
    this.mGlSurfaceRecorderMuxer = mediaMuxer;
  }

  /**
   * Starts the native camera at the record size in record mode. On failure, disconnect runs while
   * both locks are still held, which is allowed because the monitors are reentrant. On success,
   * the next H.264 output waits for a key frame.
   */
  public void startPreview() {
    boolean started = false;
    // The stream lock is taken first, as changeVideoSize does.
    synchronized (mStreamLock) {
      synchronized (mCameraLock) {
        int failReason = startCamera(mRecordWidth, mRecordHeight, NativeWebcam.UVCD_MODE_RECORD);
        if (failReason == 0) {
          Log.i(TAG, "Started video preview");
          mMode = NativeWebcam.UVCD_MODE_RECORD;
          mWaitForIFrame.set(true);
          started = true;
        } else {
          Log.e(TAG, "Failed to start video preview");
          disconnect();
        }
      }
    }
    // Outside the locks: NekoManager's methods hold its lock while they take mStreamLock.
    if (started) {
      mNekoManager.receiveSpsPps(true);
    }
  }

  /**
   * Returns silently without SPS/PPS. The MPEG-4 muxer gets its video track from SPS/PPS at the
   * record size, but it is not started here; getFrame starts it once the 4-channel AAC encoder
   * reports its output format.
   */
  public void startRecord(String filename) throws IOException {
    if (mSps == null || mPps == null) {
      Log.w(TAG, "H.264 SPS/PPS not found");
      return;
    }
    synchronized (mStreamLock) {
      Trace.beginSection("startRecord");
      mMediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      Log.i(TAG, "starting record");
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mRecordWidth, mRecordHeight);
      format.setByteBuffer("csd-0", ByteBuffer.wrap(mSps));
      format.setByteBuffer("csd-1", ByteBuffer.wrap(mPps));
      format.setInteger(MediaFormat.KEY_CAPTURE_RATE, NativeWebcam.VIDEO_FPS);
      mVideoTrack = mMediaMuxer.addTrack(format);
      startAudioCodecLocked(4);
      // For example, last audio at 7,000,000 µs and last video at 7,020,000 give a start of
      // 7,000,000, so a video frame at 7,053,000 is written at 53,000.
      mVideoStart = mLastTs > 0 ? Long.min(mLastAudioTs, mLastVideoTs) : getCurrentTimeUs();
      mRecordPauseTs.set(0);
      mTotalPauseTs.set(0);
      Log.i(TAG, "Started video record: " + filename);
      mMode = NativeWebcam.UVCD_MODE_RECORD;
      mWaitForIFrame.set(true);
      Trace.endSection();
    }
  }

  /**
   * Returns without SPS/PPS. If creating the encoder throws IOException, the callback is not
   * installed, so no frames are forwarded. Otherwise the callback gets the SPS/PPS at once and
   * H.264 frames from the next key frame.
   */
  public void startStreaming(NekoDataCallback neko) {
    Log.i(TAG, "start streaming");
    if (mSps == null || mPps == null) {
      Log.w(TAG, "H.264 SPS/PPS not found");
      return;
    }
    synchronized (mStreamLock) {
      try {
        startAudioCodecLocked(2);
        mVideoStart = mLastTs > 0 ? Long.min(mLastAudioTs, mLastVideoTs) : getCurrentTimeUs();
        mTotalPauseTs.set(0);
        mWaitForIFrame.set(true);
        mNekoDataCallback = neko;
        mNekoDataCallback.onSpsPps(mSps, mPps);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Acts only in record mode. It writes an end-of-stream sample to the video track, queues
   * end-of-stream into the encoder and drains the remaining AAC into both muxers. It then releases
   * the muxer and encoder and clears the pause state. Track indexes and mRecording are reset on
   * both paths.
   */
  public void stopRecord() {
    Log.i(TAG, "stop recording");
    if (mMode != NativeWebcam.UVCD_MODE_RECORD) {
      Log.w(TAG, "Video recording not started yet");
      return;
    }
    synchronized (mStreamLock) {
      Trace.beginSection("stopRecord");
      try {
        if (mMediaMuxer != null) {
          // Only a started muxer is stopped; if no audio format ever arrived, the muxer is just
          // released.
          if (mRecording) {
            mBufferInfo.offset = 0;
            mBufferInfo.size = 0;
            mBufferInfo.presentationTimeUs = getRelativeTs() + 1;
            mBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            byte[] eof = new byte[0];
            mMediaMuxer.writeSampleData(mVideoTrack, ByteBuffer.wrap(eof), mBufferInfo);
            int audioInputIndex = mAudioCodec.dequeueInputBuffer(-1);
            if (audioInputIndex >= 0) {
              mAudioCodec.getInputBuffer(audioInputIndex).clear();
              mAudioCodec.queueInputBuffer(audioInputIndex, 0, 0, getRelativeTs() + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            int audioDecIndex = 0;
            while (audioDecIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
              audioDecIndex = mAudioCodec.dequeueOutputBuffer(mBufferInfo, 0);
              if (audioDecIndex >= 0) {
                ByteBuffer outputBuffer = mAudioCodec.getOutputBuffer(audioDecIndex);
                outputBuffer.position(mBufferInfo.offset);
                outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                if (getTs() <= 0) {
                  mBufferInfo.presentationTimeUs = getLocalTs();
                }
                mMediaMuxer.writeSampleData(mAudioTrack, outputBuffer, mBufferInfo);

                if (mGlSurfaceRecorderMuxer != null && mAudioIndex != -1) {
                  mBufferInfo.presentationTimeUs = getLocalTs();
                  try {
                    mBufferInfo.presentationTimeUs = getLocalTs() + 150000;
                    mGlSurfaceRecorderMuxer.writeSampleData(mAudioIndex, outputBuffer, mBufferInfo);
                    Log.d(TAG, String.format("Wrote eof audio %d bytes at %d", mBufferInfo.size, mBufferInfo.presentationTimeUs));
                  }catch (IllegalArgumentException | IllegalStateException e){
                  }
                } else{
                  Log.d(TAG, String.format("mGlSurfaceRecorderMuxer :  "+ (mGlSurfaceRecorderMuxer != null) + mAudioIndex));
                }
                mAudioCodec.releaseOutputBuffer(audioDecIndex, false);
              }
            }
            mMediaMuxer.stop();
          }
          mMediaMuxer.release();
          mMediaMuxer = null;
          mAudioCodec.stop();
          mAudioCodec.release();
          mAudioCodec = null;
          mTotalPauseTs.set(0);
          mRecordPauseTs.set(0);
          mPaused.set(false);
        }
        Log.i(TAG, "Stopped video record");
        mMode = NativeWebcam.UVCD_MODE_RECORD;
      } catch (IllegalStateException ex) {
        ex.printStackTrace();
        // The recording ends all the same, so no later frame writes to the failed muxer. It is
        // dropped, not released: before Android P, release() would try to stop it again.
        mMediaMuxer = null;
        if (mAudioCodec != null) {
          mAudioCodec.release();
          mAudioCodec = null;
        }
        mPaused.set(false);
      }
      mVideoTrack = -1;
      mAudioTrack = -1;
      mRecording = false;
      Trace.endSection();
    }
    if (mMode == NativeWebcam.UVCD_MODE_INIT) {
      startPreview();
    }
  }

  /**
   * Queues end-of-stream into the encoder, passes the remaining AAC to the callback, releases the
   * encoder and clears the callback, so getFrame stops forwarding frames.
   */
  public void stopStreaming() {
    Log.i(TAG, "stop streaming");
    synchronized (mStreamLock) {
      try {
        mBufferInfo.offset = 0;
        mBufferInfo.size = 0;
        mBufferInfo.presentationTimeUs = getRelativeTs() + 1;
        mBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

        if (mAudioCodec != null) {
          int audioInputIndex = mAudioCodec.dequeueInputBuffer(-1);
          if (audioInputIndex >= 0) {
            mAudioCodec.getInputBuffer(audioInputIndex).clear();
            mAudioCodec.queueInputBuffer(audioInputIndex, 0, 0, getRelativeTs() + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          }
          int audioDecIndex = 0;
          while (audioDecIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            audioDecIndex = mAudioCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (audioDecIndex >= 0) {
              ByteBuffer outputBuffer = mAudioCodec.getOutputBuffer(audioDecIndex);
              outputBuffer.position(mBufferInfo.offset);
              outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
              if (getTs() <= 0) {
                mBufferInfo.presentationTimeUs = getLocalTs();
              }
              if (mNekoDataCallback != null) {
                byte[] nekoAac = new byte[mBufferInfo.size];
                outputBuffer.get(nekoAac);
                mNekoDataCallback.onAACFrame(nekoAac, mBufferInfo.presentationTimeUs/1000);
              }

              mAudioCodec.releaseOutputBuffer(audioDecIndex, false);
            }
          }
          mAudioCodec.stop();
          mAudioCodec.release();
          mAudioCodec = null;
        }
        mNekoDataCallback = null;
      } catch (IllegalStateException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * The callback is stored even when no camera is attached; the picture later arrives as a JPEG
   * track in getFrame.
   */
  public void takePicture(int width,int height,NekoCaptureCallback callback){
      mCaptureCallback = callback;
     if (!isCameraAttached()){
         return;
     }
     mNekoManager.takePicture(width,height);
  }

  /**
   * The native methods below act on the camera opened by openCamera; 0 means success for the
   * int-returning calls that getFrame and the start/stop paths check.
   */
  private native int closeCamera();

  private native boolean cameraConnected();

  /**
   * Read after readFrame to decide how the frame just read is handled.
   */
  private native int getTrack();

  private native long getFlag();

  private native int openCamera();

  private native long getTs();

  /**
   * Fills b and returns the byte count; getFrame treats zero or less as a failed read.
   */
  private native int readFrame(byte[] b);

  private native int startCamera(int width, int height, int mode);

  private native int stopCamera();
}
