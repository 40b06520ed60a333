package com.arcsoft.dualcam.refocus;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/**
 * Every public method is synchronized on the instance, so the handle cannot be cleared while
 * another call is using it. A handle of 0 means stopped.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageRefocusNativeEngine
{
  // getDefaultProcessParam can fill this, and setProcessParam passes it back to the engine.
  public static class ProcessParam
  {
    public int mFacesNum; ///< Number of faces.
    public Rect[] mFaceRects; ///< Rect of faces.
    public int[] mFaceAngles; ///< Angle of faces.
    public float mMaxiumFOV; ///< Maximum horizontal view angle.
    public int mImageDegree; ///< Main image rotate degree.
  }

  private static final String TAG = "KLIK>" + ImageRefocusNativeEngine.class.getSimpleName();

  // A load failure is only logged. Native calls made afterwards throw UnsatisfiedLinkError.
  static
  {
    try
    {
      System.loadLibrary("jni_dualcamrefocus");
    }
    catch (UnsatisfiedLinkError ule)
    {
      Log.e(TAG, "Failed to load jni_dualcamrefocus library");
      ule.printStackTrace();
    }
  }

  private long mNativeEngineHandle = 0;

  private native static byte[] nativeCalcDepthMap(long nativeEngineHandle);

  private static native long nativeCreateEngine(int mode);

  private synchronized boolean isEngineStarted()
  {
    return mNativeEngineHandle != 0;
  }

  private native static boolean nativeGetDefaultProcessParam(long nativeEngineHandle
      , ProcessParam processParam);

  private native static byte[] nativeGetDepthMap(long nativeEngineHandle);

  private native static int nativeProcessAndGetResult(long nativeEngineHandle
      , RefocusRawImage rawImage);

  private native static byte[] nativeProcessAndGetResultData(long nativeEngineHandle);

  private native static byte[] nativeProcessBlurAndGetResultData(long nativeEngineHandle);

  private native static boolean nativePushMonoImage(long nativeEngineHandle, RefocusRawImage rawImage);

  private native static boolean nativePushMonoImageData(long nativeEngineHandle
      , byte[] imageData, int format, int alignWidth);

  private native static boolean nativePushRgbImage(long nativeEngineHandle, RefocusRawImage rawImage);

  private native static boolean nativePushRgbImageData(long nativeEngineHandle
      , byte[] imageData, int format, int alignWidth);

  private native static void nativeReleaseEngine(long nativeEngineHandle);

  private native static void nativeSetCalibrationData(long nativeEngineHandle, byte[] data);

  private native static void nativeSetCameraImageInfo(long nativeEngineHandle
      , int rgbWidth, int rgbHeight, int monoWidth, int monoHeight);

  private native static void nativeSetDepthMap(long nativeEngineHandle, byte[] data, int degree);

  private native static void nativeSetProcessParam(long nativeEngineHandle
      , ProcessParam processParam);

  private native static void nativeSetRefocusParam(long nativeEngineHandle
      , Point point, int blurLevel);

  /**
   * Calculates a Depth Map
   *
   * @return Depth Map, null if the engine is not started
   */
  public synchronized byte[] calcDepthMap()
  {
    return !isEngineStarted() ? null : nativeCalcDepthMap(mNativeEngineHandle);
  }

  public synchronized boolean getDefaultProcessParam(ProcessParam processParam)
  {
    // Returns false both when the engine is stopped and when the native call fails, so the caller
    // cannot tell the two apart.
    return isEngineStarted() && nativeGetDefaultProcessParam(mNativeEngineHandle, processParam);
  }

  /**
   * Gets the Depth Map for the image
   *
   * @return Depth map, null if the engine is not started
   */
  public synchronized byte[] getDepthMap()
  {
    return !isEngineStarted() ? null : nativeGetDepthMap(mNativeEngineHandle);
  }

  /**
   * Processes the image through the engine
   *
   * @param rawImage Image to process
   * @return -1 if the engine is not started, otherwise the engine's result code
   */
  public synchronized int processAndGetResult(RefocusRawImage rawImage)
  {
    // -1 marks a stopped engine, separate from whatever code the native call returns.
    return !isEngineStarted() ? -1
        : nativeProcessAndGetResult(mNativeEngineHandle, rawImage);
  }

  /**
   * Processes the pushed image data and returns the result
   *
   * @return result image data, null if the engine is not started
   */
  public synchronized byte[] processAndGetResult()
  {
    return !isEngineStarted() ? null : nativeProcessAndGetResultData(mNativeEngineHandle);
  }

  // Returns null when the engine is not started.
  public synchronized byte[] processBlurAndGetResult()
  {
    return !isEngineStarted() ? null : nativeProcessBlurAndGetResultData(mNativeEngineHandle);
  }

  /**
   * @see ImageRefocusNativeEngine#pushMonoImage(RefocusRawImage)
   */
  public synchronized boolean pushBayerImage(RefocusRawImage rawImage)
  {
    // Bayer images go through the native RGB entry point.
    return isEngineStarted() && nativePushRgbImage(mNativeEngineHandle, rawImage);
  }

  /**
   * @see ImageRefocusNativeEngine#pushBayerImage(RefocusRawImage)
   */
  public synchronized boolean pushBayerImage(byte[] imageData, int width, int height)
  {
    return isEngineStarted() && nativePushRgbImageData(mNativeEngineHandle, imageData, width, height);
  }

  /**
   * Provides a mono image to the ArcSoft SDK
   *
   * @param rawImage Mono image
   * @return true on success
   */
  public synchronized boolean pushMonoImage(RefocusRawImage rawImage)
  {
    return isEngineStarted() && nativePushMonoImage(mNativeEngineHandle, rawImage);
  }

  /**
   * @see ImageRefocusNativeEngine#pushMonoImage(RefocusRawImage)
   */
  public synchronized boolean pushMonoImage(byte[] imageData, int width, int height)
  {
    return isEngineStarted() && nativePushMonoImageData(mNativeEngineHandle, imageData, width, height);
  }

  /**
   * Called when the object is no longer to be used
   */
  public synchronized void releaseEngine()
  {
    // The handle is cleared even if it was already 0, so calling this more than once is harmless.
    if (isEngineStarted())
    {
      nativeReleaseEngine(mNativeEngineHandle);
    }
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
    // Call this after startEngine. Unlike the guarded setters, this passes the handle on as it is,
    // including 0.
    nativeSetCameraImageInfo(mNativeEngineHandle, rgbWidth, rgbHeight, monoWidth, monoHeight);
  }

  /**
   * Sets the depth map
   */
  public synchronized void setDepthMap(byte[] data, int degree)
  {
    if (isEngineStarted())
    {
      nativeSetDepthMap(mNativeEngineHandle, data, degree);
    }
  }

  public synchronized void setProcessParam(ProcessParam processParam)
  {
    if (isEngineStarted())
    {
      nativeSetProcessParam(mNativeEngineHandle, processParam);
    }
  }

  public synchronized void setRefocusParam(Point refocusPoint, int blurLevel)
  {
    // Call this after startEngine, because the handle reaches native code without an
    // isEngineStarted check.
    nativeSetRefocusParam(mNativeEngineHandle, refocusPoint, blurLevel);
  }

  /**
   * Create and start a refocus engine for use
   *
   * @param engineMode mode passed to the native engine
   */
  public synchronized void startEngine(int engineMode)
  {
    // Any earlier handle is overwritten without being released, so call releaseEngine first. On
    // failure the handle stays 0, and the guarded methods return null, false or -1, or do nothing.
    mNativeEngineHandle = nativeCreateEngine(engineMode);
    if (mNativeEngineHandle == 0)
    {
      Log.e(TAG, "Failed to create ImageRefocusNativeEngine of mode " + engineMode);
    }
  }
}
