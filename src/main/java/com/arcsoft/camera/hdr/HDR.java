/*
 * Wraps the native "jni_hdr" engine, which checks a frame for backlight and merges exposure
 * brackets into one HDR image. setCameraCharacteristics must run before startEngine, because the
 * engine is created with the stored mode. detectHdr does not use the engine handle; it reads the
 * mode and EV range and fills the shared output arrays. After startEngine, frames are fed by index
 * through registerBracket, and processHdr returns the merged result. releaseEngine frees the
 * handle and sets it back to 0.
 */
package com.arcsoft.camera.hdr;

import android.media.Image;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.SelfClosingImage;

import java.nio.ByteBuffer;

public class HDR
{
  private static final String TAG = "KLIK>" + HDR.class.getSimpleName();
  
  private static final int HAS_BACK_LIGHT = 1;
  private static final int NO_BACK_LIGHT = 0;
  
  /**
   * Only ERROR_NONE counts as success in checkResultSuccess. The other codes work out as follows:
   * MERR_INVALID_PARAM = 2, MERR_UNSUPPORTED = 3, MERR_NO_MEMORY = 4, and the HDR_ERR_* codes run
   * from 21 to 25.
   */
  private static final int ERROR_NONE = 0;
  private static final int MERR_BASIC_BASE = 1;
  private static final int MERR_INVALID_PARAM = MERR_BASIC_BASE + 1;
  private static final int MERR_UNSUPPORTED = MERR_INVALID_PARAM + 1;
  private static final int MERR_NO_MEMORY = MERR_UNSUPPORTED + 1;
  private static final int HDR_ERR_INVALID_LOW_EXPOSURE_IMAGE = MERR_BASIC_BASE + 20;
  private static final int HDR_ERR_INVALID_OVER_EXPOSURE_IMAGE = MERR_BASIC_BASE + 21;
  private static final int HDR_ERR_ALIGN_FAIL = MERR_BASIC_BASE + 22;
  private static final int HDR_ERR_INVALID_EXPOSURE = MERR_BASIC_BASE + 23;
  private static final int HDR_ERR_CONTAIN_GHOST = MERR_BASIC_BASE + 24;
  
  /**
   * setCameraCharacteristics picks one of these modes from the camera id, and startEngine passes
   * it to HDR_Init.
   */
  private static final int ENGINE_MODE_RGB = 0;
  private static final int ENGINE_MODE_MONO = 1;
  private static final int ENGINE_MODE_FRONT = 2;
  
  /**
   * Output arrays for HDR_GetHDRInfo, sized by the constructor; detectHdr reads mIsBacklit[0]
   * after the call.
   */
  private int[] mBracketSteps;
  private final int mEVStep = 1;
  /**
   * A handle of 0 means no engine; isEngineStarted tests it, and releaseEngine resets it to 0.
   */
  private long mEngineHandle = 0;
  private float[] mIsBacklit;
  private int mEngineMode;
  private int[] mNumBrackets;
  private int mMinEV;
  private int mMaxEV;
  private int[] mBacklightStrength;

  /**
   * A load failure is only logged, so the class still loads, but the first native call then throws
   * UnsatisfiedLinkError.
   */
  static
  {
    try
    {
      System.loadLibrary("jni_hdr");
    }
    catch (UnsatisfiedLinkError ule)
    {
      Log.e(TAG, "Failed to load JNI library for HDR");
      ule.printStackTrace();
    }
  }

  private native int HDR_GetHDRInfo(ByteBuffer[] planes, int engineMode, int exposureBracketIndex
      , int width, int height, int minEV, int maxEV
      , int flag, int format, int[] bracketSteps
      , int[] numBrackets, float[] isBacklit);

  private native byte[] HDR_GetImageDataResult(long hdrEngineHandle);

  private native int HDR_GetImageResult(long hdrEngineHandle, HDRRawImage hdrRawImage);

  private native long HDR_Init(int engineMode);

  private native void HDR_SetHDRParam(long hdrEngineHandle, int toneLength
      , int toneSaturation, int brightness);

  private native int HDR_SetYUVImage(long hdrEngineHandle, int bracketIndex
      , HDRRawImage hdrRawImage);

  private native int HDR_SetYUVImageData(long hdrEngineHandle, int bracketIndex
      , int width, int height, byte[] imageData);

  private native void HDR_Uninit(long hdrEngineHandle);

  /**
   * Logs every non-zero code. The methods below start from result 1, so an unstarted engine or
   * null input also logs code 1 and returns false.
   */
  private boolean checkResultSuccess(int result)
  {
    final boolean success = (result == ERROR_NONE);
    if (!success)
    {
      Log.w(TAG, "Failed with result code " + result);
    }
    return success;
  }

  private boolean isEngineStarted()
  {
    return mEngineHandle != 0;
  }

  // Return 'true' if the backlight value reported by the engine is greater than the backlight threshold
  public boolean detectHdr(SelfClosingImage image, int exposureBracketIndex, float backlightThreshold)
  {
    final Image.Plane[] planes = image.getPlanes();

    // Only plane 0 (Y) and plane 2 are passed; with format NV21, plane 2 acts as the interleaved
    // VU plane.
    final ByteBuffer[] byteBuffers = new ByteBuffer[]{planes[0].getBuffer(), planes[2].getBuffer()};
    final int width = image.getWidth();
    final int height = image.getHeight();
    final int flag = 1;
    final int format = HDRRawImage.ASVL_PAF_NV21;

    // The return code is not checked; the decision rests on mIsBacklit[0] as written by this call.
    HDR_GetHDRInfo(byteBuffers
        , mEngineMode, exposureBracketIndex // engineMode, exposureBracketIndex
        , width, height
        , mMinEV, mMaxEV
        , flag, format
        , mBracketSteps, mNumBrackets, mIsBacklit);

    // The comparison is strict, so a value of 0.5 against a threshold of 0.5 gives false.
    return mIsBacklit[0] > backlightThreshold;
  }

  public boolean processHdr(SelfClosingImage image)
  {
    Log.v(TAG, "Starting HDR processing with provided Image buffer");
    final long startTime = SystemClock.elapsedRealtime();

    int result = 1;
    if (isEngineStarted() && image != null)
    {
      // Wraps the image's plane buffers without copying, so the engine works directly on this
      // image's memory.
      final HDRRawImage rawImage = new HDRRawImage(image);
      result = HDR_GetImageResult(mEngineHandle, rawImage);
      Log.v(TAG, "HDR processing took " + (SystemClock.elapsedRealtime() - startTime) + " ms ");
    }
    return checkResultSuccess(result);
  }

  /**
   * Returns null when no engine has been started.
   */
  @Nullable
  public byte[] processHdr()
  {
    if (isEngineStarted())
    {
      Log.v(TAG, "Starting HDR processing");
      final long startTime = SystemClock.elapsedRealtime();

      final byte[] result = HDR_GetImageDataResult(mEngineHandle);
      Log.v(TAG, "HDR processing took " + (SystemClock.elapsedRealtime() - startTime) + " ms ");

      return result;
    }
    return null;
  }

  public boolean registerBracket(int bracketIndex, int width, int height, byte[] imageData)
  {
    Log.v(TAG, "Registering YUV data for bracket index " + bracketIndex);

    int result = 1;
    if (isEngineStarted() && imageData != null)
    {
      result = HDR_SetYUVImageData(mEngineHandle
          , bracketIndex, width, height, imageData);
    }
    return checkResultSuccess(result);
  }

  public boolean registerBracket(int bracketIndex, SelfClosingImage image)
  {
    Log.v(TAG, "Registering Image for bracket index " + bracketIndex);

    int result = 1;
    if (isEngineStarted() && image != null)
    {
      final HDRRawImage rawImage = new HDRRawImage(image);
      result = HDR_SetYUVImage(mEngineHandle, bracketIndex, rawImage);
    }
    return checkResultSuccess(result);
  }

  /**
   * Resetting the handle makes repeated calls harmless and makes later register and process calls
   * fail.
   */
  public void releaseEngine()
  {
    Log.v(TAG, "Releasing HDR native engine");
    if (isEngineStarted())
    {
      HDR_Uninit(mEngineHandle);
      mEngineHandle = 0L;
    }
  }

  /**
   * An id other than "0", "1" or "2" leaves the mode unchanged; the field starts at 0, which is
   * RGB.
   */
  public void setCameraCharacteristics(String id, int minEV, int maxEV)
  {
    switch (id)
    {
      case "0":
        mEngineMode = ENGINE_MODE_RGB;
        break;
      case "2":
        mEngineMode = ENGINE_MODE_MONO;
        break;
      case "1":
        mEngineMode = ENGINE_MODE_FRONT;
        break;
      default:
        break;
    }
    mMinEV = minEV;
    mMaxEV = maxEV;
  }

  /**
   * The handle is passed without a started check, so this should be called after startEngine.
   */
  public void setParams(int toneLength, int toneSaturation, int brightness)
  {
    Log.v(TAG, "Set HDR params to toneLength = " + toneLength + ", toneSaturation = " + toneSaturation
        + ", brightness = " + brightness);

    HDR_SetHDRParam(mEngineHandle, toneLength, toneSaturation, brightness);
  }

  /**
   * If HDR_Init returns 0, isEngineStarted stays false and the register and process calls return
   * failure.
   */
  public void startEngine()
  {
    Log.v(TAG, "Starting HDR native engine");
    mEngineHandle = HDR_Init(mEngineMode);
  }

  /**
   * Three bracket steps, one bracket count and one backlight value.
   */
  public HDR()
  {
    mBracketSteps = new int[3];
    mNumBrackets = new int[1];
    mIsBacklit = new float[1];
    mBacklightStrength = new int[1];
  }
}
