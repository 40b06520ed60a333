package com.arcsoft.dualcam.refocus;

import android.graphics.Point;
import android.util.Log;

/**
 * All public methods are synchronized on the instance, and a handle of 0 means stopped.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class VideoRefocusNativeEngine
{
  public static class RefocusParam
  {
    public boolean mIsRefocusOn;
    public Point mFocusPoint;
    public int mBlurLevel;
  }

  private static final String TAG = "KLIK>" + VideoRefocusNativeEngine.class.getSimpleName();

  static
  {
    try
    {
      // A load failure is only logged. Native calls made afterwards throw UnsatisfiedLinkError.
      System.loadLibrary("jni_dualcamrefocus");
    }
    catch (UnsatisfiedLinkError ule)
    {
      Log.e(TAG, "Failed to load jni_dualcamrefocus library");
      ule.printStackTrace();
    }
  }

  private long mNativeEngineHandle = 0;

  private synchronized boolean isEngineStarted()
  {
    return mNativeEngineHandle != 0;
  }

  private native static long nativeCreateEngine();

  private native static  boolean nativeGetDefaultRefocusParam(long nativeEngineHandle
      , RefocusParam refocusParam);

  private native static int nativeProcessAndGetResult(long nativeEngineHandle
      , RefocusRawImage rawImage);

  private native static boolean nativePushImage(long nativeEngineHandle
      , RefocusRawImage bayerImage, RefocusRawImage monoImage);

  private native static void nativeReleaseEngine(long nativeEngineHandle);

  private native static void nativeSetCalibrationData(long nativeEngineHandle, byte[] data);

  private native static void nativeSetCameraImageInfo(long nativeEngineHandle
      , int rgbWidth, int rgbHeight, int monoWidth, int monoHeight);

  // The native method name must match its JNI symbol, so renaming it breaks the binding.
  private native static void nativeSetImageDrgree(long nativeEngineHandle, int degree);

  private native static void nativeSetRefocusParam(long nativeEngineHandle, RefocusParam refocusParam);

  public synchronized boolean getDefaultRefocusParam(RefocusParam refocusParam)
  {
    return isEngineStarted() && nativeGetDefaultRefocusParam(mNativeEngineHandle, refocusParam);
  }

  public synchronized int processAndGetResult(RefocusRawImage rawImage)
  {
    // -1 marks a stopped engine, separate from any native result code.
    return !isEngineStarted() ? -1 : nativeProcessAndGetResult(mNativeEngineHandle, rawImage);
  }

  public synchronized boolean pushImages(RefocusRawImage bayerImage, RefocusRawImage monoImage)
  {
    // Both images go in a single call. Returns false when the engine is stopped or the native push
    // fails.
    return isEngineStarted() && nativePushImage(mNativeEngineHandle, bayerImage, monoImage);
  }

  /**
   * Called when the object is no longer to be used
   */
  public synchronized void releaseEngine()
  {
    // The native release runs even when the handle is already 0, so call this only on a started
    // engine.
    nativeReleaseEngine(mNativeEngineHandle);
    mNativeEngineHandle = 0;
  }

  /**
   * Sets the calibration data
   */
  public synchronized void setCalibrationData(byte[] data)
  {
    if (isEngineStarted())
    {
      nativeSetCalibrationData(mNativeEngineHandle, data);
    }
  }

  /**
   * Sets the bayer and mono image dimensions
   * @param rgbWidth the width of the Bayer image
   * @param rgbHeight the height of the Bayer image
   * @param monoWidth the width of the Mono image
   * @param monoHeight the height of the Mono image
   */
  public synchronized void setCameraImageInfo(int rgbWidth, int rgbHeight, int monoWidth, int monoHeight)
  {
    // Call this after startEngine, because the handle is passed on unchecked.
    nativeSetCameraImageInfo(mNativeEngineHandle, rgbWidth, rgbHeight, monoWidth, monoHeight);
  }

  /**
   * Sets the current images' rotation
   * @param degree Degrees of rotation
   */
  public synchronized void setImageDegree(int degree)
  {
    if (isEngineStarted())
    {
      nativeSetImageDrgree(mNativeEngineHandle, degree);
    }
  }

  public synchronized void setRefocusParam(RefocusParam refocusParam)
  {
    // Call this after startEngine, because the handle is passed on unchecked.
    nativeSetRefocusParam(mNativeEngineHandle, refocusParam);
  }

  /**
   * Create and start a video refocus engine for use
   */
  public synchronized void startEngine()
  {
    // Any earlier handle is overwritten without being released. On failure the handle stays 0, and
    // guarded methods return false or -1, or do nothing.
    mNativeEngineHandle = nativeCreateEngine();
    if (mNativeEngineHandle == 0)
    {
      Log.e(TAG, "Failed to create VideoRefocusNativeEngine");
    }
  }
}
