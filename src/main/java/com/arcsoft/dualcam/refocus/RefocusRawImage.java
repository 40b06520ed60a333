/*
 * Describes an NV21 frame to the native engines as a Y plane, a VU plane and their row pitches.
 * Both constructors end in init, which always sets NV21, color and two unused planes.
 */
package com.arcsoft.dualcam.refocus;

import android.media.Image;

import com.brivodor.klik.SelfClosingImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RefocusRawImage
{
  // The format code the native side expects for NV21.
  public static final int ASVL_PAF_NV21 = 2050;

  public boolean mColor;
  public int mHeight;
  public ByteBuffer	mPlane1;
  public ByteBuffer	mPlane2;
  public ByteBuffer	mPlane3;
  public ByteBuffer	mPlane4;
  public int mPixelArrayFormat;
  public int mPitch1;
  public int mPitch2;
  public int mPitch3;
  public int mPitch4;
  public int mWidth;

  public RefocusRawImage(SelfClosingImage image)
  {
    final Image.Plane[] planes = image.getPlanes();

    // Rewinding sets the buffer position to 0, so the data starts at the first pixel.
    final ByteBuffer yPlaneBuffer = planes[0].getBuffer();
    ((Buffer) yPlaneBuffer).rewind();

    final ByteBuffer vuPlaneBuffer = planes[2].getBuffer();
    ((Buffer) vuPlaneBuffer).rewind();

    init(yPlaneBuffer, vuPlaneBuffer, image.getWidth(), image.getHeight()
        , planes[0].getRowStride(), planes[2].getRowStride());
  }

  // Pitch example: a width of 1000 gives (1063 >> 6) << 6 = 1024, and a width of 1024 stays 1024.
  public RefocusRawImage(ByteBuffer yPlaneBuffer, ByteBuffer vuPlaneBuffer, int width, int height)
  {
    // Pitch is the width rounded up to a multiple of 64
    final int pitch = ((width + 63) >> 6) << 6;
    init(yPlaneBuffer, vuPlaneBuffer, width, height, pitch, pitch);
  }

  private void init(final ByteBuffer yPlaneBuffer, final ByteBuffer vuPlaneBuffer, int width, int height
      , int yPlanePitch, int vuPlanePitch)
  {
    // NV21 image only
    mPixelArrayFormat = ASVL_PAF_NV21;

    mWidth = width;
    mHeight = height;
    mPitch1 = yPlanePitch;
    mPitch2 = vuPlanePitch;
    // NV21 uses only two planes, so the third and fourth pitches are 0 and their buffers are null.
    mPitch3 = 0;
    mPitch4 = 0;

    mPlane1 = yPlaneBuffer;
    mPlane2 = vuPlaneBuffer;
    mPlane3 = null;
    mPlane4 = null;

    mColor = true;
  }
}
