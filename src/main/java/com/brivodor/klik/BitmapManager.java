package com.brivodor.klik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.mediaprovider.MediaItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads media bitmaps (thumbnail, quarter, full) off the UI thread and delivers them to a
 * BitmapConsumer on the UI handler; the consumer owns the bitmap. Also keeps the pool of byte
 * buffers used for image data.
 */
public class BitmapManager {
    private static final String TAG = "KLIK>" + BitmapManager.class.getSimpleName();
    /** Not a sample size: the MediaStore thumbnail is loaded instead. */
    private static final int THUMBNAIL = 0;
    /** The quarter bitmap has half the width and height of the full one. */
    private static final int QUARTER_SAMPLE_SIZE = 2;
    private static final int FULL_SAMPLE_SIZE = 1;
    private static final int LOADER_THREADS = 2;
    /** Idle buffers kept; more returned buffers are dropped. */
    private static final int BUFFER_POOL_SIZE = 4;

    private final MainActivity mActivity;
    private final Handler mUiHandler;
    private final ExecutorService mLoader = Executors.newFixedThreadPool(LOADER_THREADS);
    /**
     * A buffer is handed out for a request of at least half its length, so a small request does
     * not take a large buffer.
     */
    private final Pool<byte[]> mBufferPool = new Pool<byte[]>(BUFFER_POOL_SIZE) {
        @Override
        protected byte[] create(Object... args) {
            return new byte[(Integer) args[0]];
        }

        @Override
        protected void configure(byte[] buffer, Object... moreArgs) {
            // The taker overwrites the contents, so nothing is reset.
        }

        @Override
        protected boolean matches(byte[] buffer, Object... args) {
            long minSize = (Integer) args[0];
            return buffer.length >= minSize && buffer.length <= 2 * minSize;
        }

        @Override
        protected void destroy(byte[] buffer) {
            // An array holds no other resource; dropping it frees it.
        }
    };

    public interface BitmapConsumer {
        void onBitmapAvailable(Bitmap bitmap, MediaItem mediaItem);

        void onBitmapLoadFailed(MediaItem mediaItem);
    }

    public BitmapManager(MainActivity activity, Handler uiHandler) {
        mActivity = activity;
        mUiHandler = uiHandler;
    }

    /**
     * The MediaStore thumbnail, unrotated. A null consumer only makes sure the thumbnail exists.
     */
    public void getThumbnail(@NonNull MediaItem mediaItem, @Nullable BitmapConsumer consumer) {
        load(mediaItem, consumer, THUMBNAIL);
    }

    /**
     * The image at half width and height, unrotated. Give it back with recycleQuarterBitmap.
     */
    public void getQuarterBitmap(@NonNull MediaItem mediaItem, @NonNull BitmapConsumer consumer) {
        load(mediaItem, consumer, QUARTER_SAMPLE_SIZE);
    }

    /**
     * The image at full resolution, unrotated. Give it back with recycleFullBitmap.
     */
    public void getFullBitmap(@NonNull MediaItem mediaItem, @NonNull BitmapConsumer consumer) {
        load(mediaItem, consumer, FULL_SAMPLE_SIZE);
    }

    public void recycleFullBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void recycleQuarterBitmap(@Nullable Bitmap bitmap) {
        recycleFullBitmap(bitmap);
    }

    /**
     * A buffer of at least minSize bytes; it may be longer.
     */
    @NonNull
    public byte[] getBufferFromPool(int minSize) {
        return mBufferPool.get(minSize);
    }

    /**
     * The caller must not use the buffer afterwards, nor return the same buffer twice.
     */
    public void returnToPool(@NonNull byte[] buffer) {
        mBufferPool.put(buffer);
    }

    /**
     * Drops queued loads and the idle buffers. Loads still finishing deliver nothing.
     */
    public void onDestroy() {
        mLoader.shutdownNow();
        mBufferPool.onDestroy();
    }

    private void load(final MediaItem mediaItem, final BitmapConsumer consumer, final int sampleSize) {
        if (mLoader.isShutdown()) {
            return;
        }
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = sampleSize == THUMBNAIL ? loadThumbnail(mediaItem)
                        : decodeBitmap(mediaItem, sampleSize);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (consumer == null || mLoader.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        } else if (bitmap != null) {
                            consumer.onBitmapAvailable(bitmap, mediaItem);
                        } else {
                            consumer.onBitmapLoadFailed(mediaItem);
                        }
                    }
                });
            }
        });
    }

    @Nullable
    private Bitmap loadThumbnail(MediaItem mediaItem) {
        Ui ui = mActivity.getUi();
        return ui == null ? null : ui.getMediaProviderManager().getThumbnail(mediaItem);
    }

    @Nullable
    private Bitmap decodeBitmap(MediaItem mediaItem, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = mediaItem.getInputStream(mActivity)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot decode " + mediaItem.getUri(), e);
            return null;
        }
    }
}
