/*
 * Finishes a saved 360 video in three steps: it calls MetaDataNative.injectInPlace on the file,
 * records the file's path in Settings as pending, and asks MediaProviderManager to scan it. Either
 * scan callback clears the pending path, and the successful one also requests a thumbnail for the
 * consumer. If neither callback ran, the path stays recorded, and save360VideoFromSettingsAsync
 * can replay the whole sequence for it on the executor.
 */
package com.brivodor.klik;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.viewer360.MetaDataNative;

import java.util.concurrent.ExecutorService;

class NekoVideoSaver {
    private static final String TAG = "KLIK>NekoVideoSaver";
    /**
     * Settings key that holds the path of the video whose scan has not yet reported back.
     */
    private static final String LAST_SAVED_VIDEO = NekoVideoSaver.class.getName() + "last_saved_360_video";
    private static final boolean INJECT_METADATA = true;
    private final Settings mSettings;
    private final MediaProviderManager mMediaProviderManager;
    private final ExecutorService mExecutorService;
    private final BitmapManager mBitmapManager;

    NekoVideoSaver(@NonNull Settings settings, @NonNull MediaProviderManager mediaProviderManager, @NonNull ExecutorService executorService, @NonNull BitmapManager bitmapManager) {
        mSettings = settings;
        mMediaProviderManager = mediaProviderManager;
        mExecutorService = executorService;
        mBitmapManager = bitmapManager;
    }

    private void removePendingScannedVideo() {
        mSettings.setString(LAST_SAVED_VIDEO, null);
    }

    void save360Video(@NonNull String pathname, @Nullable final BitmapManager.BitmapConsumer consumer) {
        if (INJECT_METADATA) {
            MetaDataNative metaDataNative = new MetaDataNative();
            // The integer result is only logged; the path is recorded and scanned whatever the
            // result is.
            int res = metaDataNative.injectInPlace(pathname);
            Log.i(TAG, "injected res: " + res);
        }
        // Stored before the scan starts, so the path stays recorded until one of the scan
        // callbacks clears it.
        mSettings.setString(LAST_SAVED_VIDEO, pathname);
        mMediaProviderManager.scanFile(MediaItem.TYPE_VIDEO, pathname, new MediaProviderManager.MediaScanListener() {
            @Override
            public void onMediaItemAvailable(@NonNull MediaItem mediaItem) {
                removePendingScannedVideo();
                mBitmapManager.getThumbnail(mediaItem, consumer);
            }

            @Override
            public void onMediaItemCorrupt(@NonNull String path) {
                removePendingScannedVideo();
            }
        });
    }

    void save360VideoAsync(@NonNull final String pathName, @Nullable final BitmapManager.BitmapConsumer consumer) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                save360Video(pathName, consumer);
            }
        });
    }

    void save360VideoFromSettingsAsync(@Nullable final BitmapManager.BitmapConsumer consumer) {
        // Null when nothing is pending, in which case no work is submitted.
        String pathName = mSettings.getString(LAST_SAVED_VIDEO, null);
        if (pathName != null) {
            save360VideoAsync(pathName, consumer);
        }
    }

}
