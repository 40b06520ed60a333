/*
 * Wraps a camera Image with tag-based reference counting: each holder calls fork with its own tag
 * and release with the same tag, and the image closes when the last tag is released. Closing
 * either calls Image.close directly or, when both a callback and a handler are set, posts the
 * image to that callback on the handler's thread. It then notifies the owning reader.
 */
package com.brivodor.klik;

import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashSet;

public class SelfClosingImage {
    private static final String TAG = "KLIK>" + SelfClosingImage.class.getSimpleName();
    private static final boolean LOGGING = false;
    private Runnable imageCloseCallbackRunnable = new Runnable() {
        public void run() {
            // If the callback was cleared after this runnable was posted, the image is closed here
            // instead of being handed on.
            if (imageCloseCallback != null) {
                SelfClosingImage.this.imageCloseCallback.onImageClosing(SelfClosingImage.this.image);
            } else {
                SelfClosingImage.this.image.close();
            }
            setImageCloseCallback(null, null);
        }
    };
    @NonNull private final Image image;
    @Nullable private final SelfClosingImageReader imageReader;
    /**
     * Tags of current holders; it is a set, so forking twice with the same tag counts once and a
     * single release undoes both.
     */
    @NonNull private final HashSet<String> forkTags = new HashSet<>();
    private boolean isImageClosed;
    private Handler imageCloseHandler;
    private ImageCloseCallback imageCloseCallback;

    public interface ImageCloseCallback {
        void onImageClosing(Image image);
    }

    public SelfClosingImage(@NonNull Image image, @Nullable SelfClosingImageReader imageReader) {
        this.image = image;
        this.imageReader = imageReader;
    }

    private synchronized void closeImage() {
        if (imageCloseCallback != null && imageCloseHandler != null) {
            imageCloseHandler.post(imageCloseCallbackRunnable);
        } else {
            image.close();
        }
        // The image is marked closed at once, even when the close is deferred to the handler.
        isImageClosed = true;
        if (imageReader != null) {
            imageReader.onImageClosed();
        }
    }

    public synchronized void fork(@NonNull String tag) {
        if (isImageClosed) {
            Log.w(TAG, "Attempting to fork a closed Image at " + tag);
        }
        if (forkTags.contains(tag)) {
            Log.w(TAG, "Repeat fork of image at " + tag);
        }
        forkTags.add(tag);
    }

    public Rect getCropRect() {
        return image.getCropRect();
    }

    public int getFormat() {
        return image.getFormat();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public Image.Plane[] getPlanes() {
        return image.getPlanes();
    }

    public long getTimestamp() {
        return image.getTimestamp();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public synchronized void release(@NonNull String tag) {
        if (!forkTags.contains(tag)) {
            Log.w(TAG, "Releasing image without prior fork at " + tag);
        }
        forkTags.remove(tag);
        // Releasing an unknown tag still closes the image when no tags remain; e.g. a release with
        // no prior fork closes it immediately.
        if (forkTags.size() == 0) {
            closeImage();
        }
    }

    public void setCropRect(Rect cropRect) {
        image.setCropRect(cropRect);
    }

    public void setImageCloseCallback(@Nullable ImageCloseCallback callback, @Nullable Handler handler) {
        imageCloseCallback = callback;
        imageCloseHandler = handler;
    }

    public void setTimestamp(long timestamp) {
        image.setTimestamp(timestamp);
    }
}
