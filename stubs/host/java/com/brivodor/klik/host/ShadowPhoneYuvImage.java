// Stands in for the phone's JPEG encoder under Robolectric (the native side of
// android.graphics.YuvImage, which Robolectric leaves empty): NV21 is encoded with the JDK's own
// JPEG writer.
package com.brivodor.klik.host;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Converts NV21 to RGB (BT.601, full range, as the phone's encoder) and writes a JPEG. */
@Implements(YuvImage.class)
public class ShadowPhoneYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // Only NV21 is encoded here: YUY2, which YuvImage also accepts and the platform encoder
        // compresses, gives false.
        if (format != ImageFormat.NV21) {
            return false;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < height; y++) {
            int luma = offsets[0] + y * strides[0];
            int chroma = offsets[1] + (y / 2) * strides[1];
            for (int x = 0; x < width; x++) {
                int l = yuv[luma + x] & 0xFF;
                int v = (yuv[chroma + (x & ~1)] & 0xFF) - 128;
                int u = (yuv[chroma + (x & ~1) + 1] & 0xFF) - 128;
                rgb[y * width + x] = clamp(l + 1.402f * v) << 16
                        | clamp(l - 0.344f * u - 0.714f * v) << 8
                        | clamp(l + 1.772f * u);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
