package com.brivodor.klik;

import android.hardware.camera2.params.InputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps an ImageReader and counts frames signalled but not yet acquired, and images acquired but
 * not yet released, so that the reader is closed only after the last acquired image is released.
 */
public class SelfClosingImageReader implements ImageReader.OnImageAvailableListener {

    private static final String TAG = "KLIK>SelfClosingImageReader";
    private static final boolean LOGGING = false;

    private final ImageReader imageReader;
    private final InputConfiguration inputConfiguration;
    private final AtomicInteger numAvailableImages = new AtomicInteger();
    private final AtomicInteger numOpenImages = new AtomicInteger();
    private final AtomicBoolean isClosed = new AtomicBoolean();

    private volatile ImageListener listener;
    private String cameraId;

    SelfClosingImageReader(int width, int height, int format, int maxImages) {
        imageReader = ImageReader.newInstance(width, height, format, maxImages);
        // Same size and format as the reader.
        inputConfiguration = new InputConfiguration(width, height, format);
    }

    /**
     * Same as {@link ImageReader#acquireNextImage()}, returning null if the image could not
     * be acquired.
     */
    @Nullable
    public SelfClosingImage acquireNextImage() {
        try {
            Image image = imageReader.acquireNextImage();
            if (image != null) {
                // Undoes one count from onImageAvailable. The open count rises before the wrapper
                // is handed out, so closeWhenReady cannot close the reader under a live image.
                numAvailableImages.decrementAndGet();
                numOpenImages.incrementAndGet();
                return new SelfClosingImage(image, this);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Failed to acquire image from " + this);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the reader as closed and closes the underlying {@link ImageReader} as soon as no
     * acquired {@link Image} remains open.
     */
    void closeWhenReady() {
        // Set the flag before checking the count. Otherwise a release that happens between the two
        // steps would skip its retry and the reader would never close.
        isClosed.set(true);
        if (numOpenImages.get() == 0) {
            imageReader.close();
        }
    }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * Same as {@link ImageReader#getHeight()}
     */
    public int getHeight() {
        return imageReader.getHeight();
    }

    /**
     * Same as {@link ImageReader#getImageFormat()}
     */
    public int getImageFormat() {
        return imageReader.getImageFormat();
    }

    /**
     * Returns {@link InputConfiguration} corresponding to the reader's image properties.
     */
    InputConfiguration getInputConfiguration() {
        return inputConfiguration;
    }

    /**
     * Same as {@link ImageReader#getMaxImages()}
     */
    public int getMaxImages() {
        return imageReader.getMaxImages();
    }

    public int getNumAvailableImages() {
        return numAvailableImages.get();
    }

    /**
     * Same as {@link ImageReader#getSurface()}
     */
    public Surface getSurface() {
        return imageReader.getSurface();
    }

    /**
     * Same as {@link ImageReader#getWidth()}
     */
    public int getWidth() {
        return imageReader.getWidth();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Counted only while a listener is set, because this callback is registered only then (see
        // setListener).
        numAvailableImages.incrementAndGet();
        // Read once: setListener may clear the field from another thread meanwhile.
        ImageListener current = listener;
        if (current != null) {
            current.onImageAvailable(this);
        }
    }

    void onImageClosed() {
        // Balances the increment in acquireNextImage. Once closing has been requested, every
        // release retries, and the close happens when the count reaches zero.
        numOpenImages.decrementAndGet();
        if (isClosed.get()) {
            closeWhenReady();
        }
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Same as {@link ImageReader#setOnImageAvailableListener(ImageReader.OnImageAvailableListener,
     * Handler)}
     */
    public void setListener(@Nullable ImageListener listener, @Nullable Handler handler) {
        this.listener = listener;
        // This is registered only when a listener exists. A null handler delivers callbacks on the
        // calling thread's looper.
        imageReader.setOnImageAvailableListener(listener == null ? null : this, handler);
    }

    /**
     * Returns a textual description of the reader.
     */
    @Override
    public String toString() {
        return SelfClosingImageReader.class.getSimpleName() + " of format " + getImageFormat()
                + " and size " + getWidth() + "x" + getHeight() + " on camera " + getCameraId();
    }

    /**
     * {@link SelfClosingImageReader.ImageListener} to be invoked when a new image frame
     * is available.
     */
    public interface ImageListener {

        void onImageAvailable(SelfClosingImageReader imageReader);
    }
}
