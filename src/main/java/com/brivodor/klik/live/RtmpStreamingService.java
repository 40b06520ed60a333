/*
 * Receives encoded AAC audio and H.264 video frames from the webcam callback and writes them to an
 * RTMP streamer that runs on its own handler thread. After each frame it samples the streamer's
 * send queue to suggest bitrate changes to the BitrateListener, and it reports a lost connection
 * to the ConnectionListener. start must be called before any frame or isConnected call, and stop
 * only after start.
 */
package com.brivodor.klik.live;

import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.brivodor.klik.viewer360.NativeWebcam;

import net.butterflytv.rtmp_client.RTMPStreamer;

public final class RtmpStreamingService implements NativeWebcam.NekoDataCallback {

  private static final int BITRATE_UPDATE_DURATION_MS = 5000;
  private static final double BITRATE_INCREASE_FACTOR = 1.1;
  private static final double BITRATE_DECREASE_FACTOR = 0.7;

  private static final int MAX_QUEUE_SIZE = 500;

  private long mTimeMillis;
  private int mLastQueueSize;

  private RTMPStreamer mRtmpStreamer;
  private HandlerThread mHandlerThread;

  private final BitrateListener mBitrateListener;
  private final ConnectionListener mConnectionListener;

  public RtmpStreamingService(@NonNull final BitrateListener bitrateListener,
                              @NonNull final ConnectionListener connectionListener) {

    mBitrateListener = bitrateListener;
    mConnectionListener = connectionListener;
  }

  // Adjusts the bitrate at most once per update interval, based on how the send queue grows.
  private void onQueueSize(final int queueSize) {
    final long currentTimeMillis = System.currentTimeMillis();
    // mTimeMillis starts at 0, so the first frame runs a check. Example: a queue of 30 at the last
    // check and 40 now asks for factor 0.7, and a queue of 0 asks for 1.1. A queue from 1 to 20,
    // or one above 20 that has shrunk, asks for nothing.
    if (currentTimeMillis - mTimeMillis > BITRATE_UPDATE_DURATION_MS) {
      if (queueSize > MAX_QUEUE_SIZE) {
        mBitrateListener.onQueueSizeTooLarge();
      } else if (queueSize > 20 && queueSize >= mLastQueueSize) {
        mBitrateListener.onBitrateChanged(BITRATE_DECREASE_FACTOR);
      } else if (queueSize == 0) {
        mBitrateListener.onBitrateChanged(BITRATE_INCREASE_FACTOR);
      }
      // Both fields are updated on every check, even one with no change, so the next growth test
      // compares against this sample.
      mLastQueueSize = queueSize;
      mTimeMillis = currentTimeMillis;
    }

  }

  public boolean isConnected() {
    // Valid only after start(); mRtmpStreamer is null until then.
    return mRtmpStreamer.isConnected();
  }

  public void onAACFrame(byte[] data, long timestamp) {
    mRtmpStreamer.writeAudio(data, data.length, (int)timestamp);

    onQueueSize(mRtmpStreamer.getQueueSize());
    // Every frame written while disconnected reports again with stop set to false, so the listener
    // may be called many times.
    if (!isConnected()) {
      mConnectionListener.onDisconnected(false);
    }
  }

  public void onH264Frame(byte[] data, long timestamp) {
    mRtmpStreamer.writeVideo(data, data.length, (int) timestamp);

    onQueueSize(mRtmpStreamer.getQueueSize());
    if (!isConnected()) {
      mConnectionListener.onDisconnected(false);
    }
  }

  // SPS and PPS are sent together as a single video packet at timestamp 0.
  public void onSpsPps(byte[] sps, byte[] pps) {
    byte[] spsPps = new byte[sps.length + pps.length];
    System.arraycopy(sps, 0, spsPps, 0, sps.length);
    System.arraycopy(pps, 0, spsPps, sps.length, pps.length);
    mRtmpStreamer.writeVideo(spsPps, spsPps.length, 0);
  }

  public void start(@NonNull final String url) {
    mHandlerThread = new HandlerThread("RtmpThread");
    mHandlerThread.start();

    // The streamer is given the new thread's looper, so the handler thread must be started first.
    mRtmpStreamer = new RTMPStreamer(mHandlerThread.getLooper());

    mRtmpStreamer.open(url);
  }

  public void stop() {
    mRtmpStreamer.stopMuxer();
    mHandlerThread.quit();
  }

  public interface BitrateListener {
    void onBitrateChanged(final double factor);
    void onQueueSizeTooLarge();
  }

  public interface ConnectionListener {
    void onDisconnected(boolean stop);
  }
}
