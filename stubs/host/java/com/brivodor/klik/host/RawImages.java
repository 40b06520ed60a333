// Part of the Robolectric stand-ins for the vendor image libraries (jni_hdr, jni_dualcamrefocus):
// copies the NV21 images those engines are handed.
package com.brivodor.klik.host;

import com.arcsoft.dualcam.refocus.RefocusRawImage;

import java.nio.ByteBuffer;

/** Row-by-row copies of the NV21 images (Y plane, then interleaved VU) the engines receive. */
final class RawImages {
    private RawImages() {
    }

    /** Returns the image as an NV21 array of width x height, cropping or leaving zeros as needed. */
    static byte[] toNv21(RefocusRawImage image, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        int rowBytes = Math.min(width, image.mWidth);
        int rows = Math.min(height, image.mHeight);
        copyRows(image.mPlane1, image.mPitch1, nv21, 0, width, rowBytes, rows);
        copyRows(image.mPlane2, image.mPitch2, nv21, width * height, width, rowBytes, rows / 2);
        return nv21;
    }

    /** Copies the pixels of {@code src} into the planes of {@code dst}. */
    static void copy(RefocusRawImage src, RefocusRawImage dst) {
        int rowBytes = Math.min(src.mWidth, dst.mWidth);
        int rows = Math.min(src.mHeight, dst.mHeight);
        copyRows(src.mPlane1, src.mPitch1, dst.mPlane1, dst.mPitch1, rowBytes, rows);
        copyRows(src.mPlane2, src.mPitch2, dst.mPlane2, dst.mPitch2, rowBytes, rows / 2);
    }

    private static void copyRows(ByteBuffer src, int srcPitch, byte[] dst, int dstOffset,
            int dstPitch, int rowBytes, int rows) {
        ByteBuffer in = src.duplicate();
        int size = in.limit();
        for (int row = 0; row < rows; row++) {
            int pos = row * srcPitch;
            int count = Math.min(rowBytes, size - pos);
            if (count <= 0) {
                break;
            }
            in.position(pos);
            in.get(dst, dstOffset + row * dstPitch, count);
        }
    }

    private static void copyRows(ByteBuffer src, int srcPitch, ByteBuffer dst, int dstPitch,
            int rowBytes, int rows) {
        ByteBuffer in = src.duplicate();
        ByteBuffer out = dst.duplicate();
        int inSize = in.limit();
        int outSize = out.limit();
        for (int row = 0; row < rows; row++) {
            int inPos = row * srcPitch;
            int outPos = row * dstPitch;
            int count = Math.min(rowBytes, Math.min(inSize - inPos, outSize - outPos));
            if (count <= 0) {
                break;
            }
            in.limit(inPos + count);
            in.position(inPos);
            out.position(outPos);
            out.put(in);
        }
    }
}
