/*
 * Holds one captured frame for saving, either as a live camera image or as bytes already copied
 * out, along with its capture result, location, rotation, XMP data, naming and debug flags. A live
 * image is forked in the constructor and released in getImageBytes. That method copies the image
 * once into pooled bytes and, unless the frame is a YUV dump, compresses NV21 to JPEG. Width,
 * height and format come from the bytes once they exist, and from the image before that.
 */
package com.brivodor.klik;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.adobe.xmp.XMPMeta;
import com.brivodor.klik.camera.CaptureType;
import com.brivodor.klik.exif.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SavedFrame {
    /**
     * Fork tag taken in the constructor and released in getImageBytes; both calls must use this
     * same string so the release balances the fork.
     */
    private static final String FORK_TAG_SAVED_FRAME_INIT = "SavedFrame.<init>";
    private static final String TAG = "KLIK>" + SavedFrame.class.getSimpleName();
    private final SelfClosingImage image;
    @Nullable
    private ImageBytes imageBytes;
    @Nullable
    private final TotalCaptureResult captureResult;
    /**
     * Format at construction: the image's format, -1 if reading it threw, or the byte format;
     * isExifEncoded relies on it after the image may be released.
     */
    private final int originalFormat;
    @Nullable
    private final Location location;
    private final int rotation;
    private boolean isDebugDump;
    private boolean isYuvDump;
    @Nullable
    private final XMPMeta xmpMeta;
    private String title;
    private String titlePrefix;
    private String titleSuffix;
    /**
     * This is INVALID until setCaptureType is called.
     */
    @CaptureType private int captureType = CaptureType.INVALID;

    public SavedFrame(@NonNull ImageBytes yuvBytes, int rotation) {
        this(null, yuvBytes, null, null, null, rotation);
    }

    public SavedFrame(@NonNull ImageBytes nv21, @Nullable TotalCaptureResult captureResult, @NonNull CaptureRequest request) {
        // CaptureRequest.get returns null when JPEG_ORIENTATION is unset, and the private
        // constructor then uses rotation 0.
        this(null, nv21, captureResult, null, request.get(CaptureRequest.JPEG_GPS_LOCATION), request.get(CaptureRequest.JPEG_ORIENTATION));
    }

    public SavedFrame(@NonNull ImageBytes jpegBytes, @NonNull XMPMeta xmpMeta, @Nullable Location location, int rotation) {
        this(null, jpegBytes, null, xmpMeta, location, rotation);
    }

    public SavedFrame(@NonNull SelfClosingImage yuvImage, int rotation) {
        this(yuvImage, null, null, null, null, rotation);
    }

    public SavedFrame(@NonNull SelfClosingImage yuvImage, @Nullable TotalCaptureResult captureResult, @NonNull CaptureRequest request) {
        this(yuvImage, null, captureResult, null, request.get(CaptureRequest.JPEG_GPS_LOCATION), request.get(CaptureRequest.JPEG_ORIENTATION));
    }

    private SavedFrame(@Nullable SelfClosingImage yuvImage, @Nullable ImageBytes imageData, @Nullable TotalCaptureResult captureResult, @Nullable XMPMeta xmpMeta, @Nullable Location location, @Nullable Integer rotation) {
        // At least one of the image and the bytes must be given; otherwise construction throws
        // IllegalArgumentException.
        if (yuvImage != null || imageData != null) {
            this.image = yuvImage;
            this.imageBytes = imageData;
            this.captureResult = captureResult;
            this.xmpMeta = xmpMeta;
            this.rotation = rotation == null ? 0 : rotation;
            int format = -1;
            if (yuvImage != null) {
                try {
                    // Image.getFormat throws IllegalStateException on a closed image; the frame is
                    // still created, with format -1.
                    format = yuvImage.getFormat();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.originalFormat = format;
            } else {
                this.originalFormat = imageData.imageFormat;
            }
            // On API level 25 and below, the Location object passed in is modified to carry the
            // current wall-clock time.
            if (location != null && Build.VERSION.SDK_INT <= 25) {
                location.setTime(System.currentTimeMillis());
            }
            this.location = location;
            if (yuvImage != null) {
                // The fork keeps the image open until getImageBytes releases it with the same tag.
                yuvImage.fork(FORK_TAG_SAVED_FRAME_INIT);
            }
            return;
        }
        throw new IllegalArgumentException("Cannot be instantiated with image and imageBytes both null");
    }

    private ImageBytes getJpegData(SelfClosingImage jpegImage, BitmapManager bufferManager) {
        if (jpegImage == null) {
            return null;
        }

        // Copies the whole first plane, up to its capacity, into a pooled array; the returned
        // ImageBytes records that byte count.
        Image.Plane[] planes = jpegImage.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int bufferSize = buffer.capacity();
        byte[] jpegBuffer = bufferManager.getBufferFromPool(bufferSize);
        buffer.rewind();
        buffer.get(jpegBuffer, 0, bufferSize);
        return new ImageBytes(jpegBuffer, bufferSize, jpegImage.getWidth(), jpegImage.getHeight(), ImageFormat.JPEG);
    }

    @CaptureType public int getCaptureType() {
        return captureType;
    }

    @NonNull
    @WorkerThread
    public ExifInterface getExif() {
        ExifInterface exif = new ExifInterface();
        // Embedded EXIF is read only when the frame began as a JPEG image and getImageBytes has
        // already filled imageBytes. Otherwise, EXIF is built from the size, rotation, location
        // and capture result.
        if (isExifEncoded() && imageBytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes.buffer, 0, imageBytes.byteCount);
            try {
                exif.readExif(bais);
                bais.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ExifUtil exifUtil = new ExifUtil(exif);
            exifUtil.populateExif(getWidth(), getHeight(), rotation, location, captureResult);
        }
        return exif;
    }

    public int getHeight() {
        return imageBytes != null ? imageBytes.imageHeight : image.getHeight();
    }

    @NonNull
    @WorkerThread
    public ImageBytes getImageBytes(BitmapManager bufferManager) {
        // Converts at most once; later calls find imageBytes set and skip both the copy and the
        // fork release. Only YUV_420_888 and JPEG images are accepted.
        if (imageBytes == null) {
            if (image.getFormat() == ImageFormat.YUV_420_888) {
                imageBytes = Utils.yuvImageToNv21Copy(image, bufferManager);
            } else if (image.getFormat() == ImageFormat.JPEG) {
                imageBytes = getJpegData(image, bufferManager);
            } else {
                throw new IllegalArgumentException("Image format must be YUV_420_888 or JPEG");
            }
            image.release(FORK_TAG_SAVED_FRAME_INIT);
        }

        // NV21 bytes, whether converted here or given to a constructor, are compressed to JPEG
        // unless setDebugParams marked a YUV dump, and the NV21 buffer is returned to the pool.
        if (imageBytes.imageFormat == ImageFormat.NV21 && !isYuvDump) {
            ImageBytes compressedImage = Utils.nv21toJpegBytes(imageBytes, bufferManager);
            bufferManager.returnToPool(imageBytes.buffer);
            imageBytes = compressedImage;
        }
        return imageBytes;
    }

    public int getImageFormat() {
        return imageBytes != null ? imageBytes.imageFormat : image.getFormat();
    }

    public int getRotation() {
        return rotation;
    }

    public long getTaggedTimestamp() {
        // -1 when the frame has no capture result.
        return captureResult != null ? CaptureRequestTag.getTaggedTimestamp(captureResult.getRequest()) : -1;
    }

    public String getTitle() {
        return title;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public int getWidth() {
        return imageBytes != null ? imageBytes.imageWidth : image.getWidth();
    }

    @Nullable
    public XMPMeta getXmpMeta() {
        return xmpMeta;
    }

    public boolean isDebugDump() {
        return isDebugDump;
    }

    public boolean isExifEncoded() {
        // False for frames built from bytes, even JPEG bytes, because image is null then.
        return (image == null || originalFormat != ImageFormat.JPEG) ? false : true;
    }

    public boolean isYuvDump() {
        return isYuvDump;
    }

    public void setCaptureType(@CaptureType int type) {
        this.captureType = type;
    }

    public void setDebugParams(boolean isDebugDump, boolean isYuvDump) {
        this.isDebugDump = isDebugDump;
        this.isYuvDump = isYuvDump;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitlePrefix(String prefix) {
        this.titlePrefix = prefix;
    }

    public void setTitleSuffix(String suffix) {
        this.titleSuffix = suffix;
    }
}
