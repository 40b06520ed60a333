/*
 * Creates an optional CameraRollProvider whose existence depends on the launch type, and keeps it
 * current in several ways: media store changes trigger rescans, and scanned or deleted files are
 * added or removed. Deleting is undoable one step deep: Deleter moves the file into a hidden trash
 * folder beside it and records the paths, and mDeleteUndoRunnable renames the file back and
 * rescans it. Both run on the activity's saver handler, so an undo posted after a delete sees the
 * paths that delete wrote. Listener callbacks for deletes come back on the UI thread, and provider
 * updates after a scan go through the foreground handler.
 */
package com.brivodor.klik.mediaprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import com.brivodor.klik.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Manages the set of different media providers.
 */
public class MediaProviderManager {
    @SuppressLint("SdCardPath")
    public static final String CAMERA_DIR = "/mnt/sdcard/DCIM/Camera";
    @SuppressLint("SdCardPath")
    public static final String CAMERA_DUMP_DIR = "/mnt/sdcard/CameraDump";
    private static final String TAG = "KLIK>" + MediaProviderManager.class.getSimpleName();
    private static final boolean LOGGING = false;
    private static final String NOMEDIA = ".nomedia";
    /**
     * Keeps the .nomedia marker when the trash is emptied, so the folder stays hidden from the
     * media scanner.
     */
    private static final FilenameFilter TRASH_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return !NOMEDIA.equals(s);
        }
    };
    private final MainActivity mActivity;
    private final Handler mForegroundHandler;
    private final CameraRollProvider mCameraRollProvider;
    /**
     * Does nothing unless a successful delete left both paths set. If the rename back fails, the
     * paths stay set, so a later undo can try again. After success they are cleared, so a second
     * undo is a no-op.
     */
    private final Runnable mDeleteUndoRunnable = new Runnable() {
        // The rescan's results are not used here; the callbacks are intentionally empty.
        private MediaScanListener mMediaScanListener = new MediaScanListener() {
            @Override
            public void onMediaItemAvailable(@NonNull MediaItem mediaItem) {
            }

            @Override
            public void onMediaItemCorrupt(@NonNull String filePath) {
            }
        };

        @Override
        public void run() {
            if (mUndoTempPath == null || mUndoFilePath == null) {
                return;
            }
            File tempFile = new File(mUndoTempPath);
            File expected = new File(mUndoFilePath);
            long lastModified = tempFile.lastModified();
            if (!tempFile.renameTo(expected)) {
                return;
            }
            scanFile(mUndoType, mUndoFilePath, mMediaScanListener);
            mUndoFilePath = null;
            mUndoTempPath = null;
        }
    };
    private ContentObserver mMediaStoreObserver;
    private String mUndoTempPath;
    private String mUndoFilePath;
    private int mUndoType;

    public MediaProviderManager(MainActivity activity, Handler foregroundHandler) {
        mActivity = activity;
        mForegroundHandler = foregroundHandler;
        // Launch types 0, 1, 6, 7 and 9 get a provider, an initial scan and a media store
        // observer. Types 4 and 8 get a provider only, and every other type gets none, so each
        // method below checks for null.
        switch (activity.getLaunchConfig().getLaunchType()) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 9:
                mCameraRollProvider = new CameraRollProvider(activity, foregroundHandler);
                scanMediaStore();
                startObservingMediaStore();
                break;
            case 4:
            case 8:
                mCameraRollProvider = new CameraRollProvider(activity, foregroundHandler);
                break;
            default:
                mCameraRollProvider = null;
                break;
        }
    }

    @UiThread
    private void addMediaItem(MediaItem mediaItem) {
        // Only items whose path lies under CAMERA_DIR are passed on to the provider.
        if (mCameraRollProvider != null && mediaItem.isInCameraRoll()) {
            mCameraRollProvider.addMediaItem(mediaItem);
        }
    }

    @UiThread
    private void removeMediaItem(MediaItem item) {
        if (mCameraRollProvider != null && item.isInCameraRoll()) {
            mCameraRollProvider.removeMediaItem(item);
        }
    }

    private void scanMediaStore() {
        if (mCameraRollProvider != null) {
            mCameraRollProvider.scanMediaStore();
        }
    }

    private void startObservingMediaStore() {
        // The guard makes repeated calls register just one observer.
        if (mMediaStoreObserver != null) {
            return;
        }
        ContentResolver contentResolver = mActivity.getContentResolver();
        // Change callbacks run on the foreground handler, and each change triggers a full provider
        // rescan whatever the Uri.
        mMediaStoreObserver = new ContentObserver(mForegroundHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                scanMediaStore();
            }
        };
        MediaQueries.registerContentObserver(contentResolver, mMediaStoreObserver);
    }

    /**
     * Delete media item from the system, adding listeners to potentially undo this.
     *
     * @param mediaItem The media item to delete.
     */
    public void deleteWithUndo(MediaItem mediaItem, DeleteListener deleteListener) {
        // The work runs on the saver handler, and deleteListener is called later on the UI thread,
        // not before this returns.
        mActivity.getSaverHandler().post(new Deleter(mediaItem, deleteListener));
    }

    public CameraRollProvider getCameraRollProvider() {
        return mCameraRollProvider;
    }

    @Nullable
    public Bitmap getThumbnail(MediaItem mediaItem) {
        ContentResolver resolver = mActivity.getContentResolver();
        // Items of any type other than image or video have no thumbnail and get null.
        switch (mediaItem.getType()) {
            case MediaItem.TYPE_IMAGE: {
                return MediaQueries.getImageThumbnail(resolver, mediaItem);
            }
            case MediaItem.TYPE_VIDEO: {
                return MediaQueries.getVideoThumbnail(resolver, mediaItem);
            }
            default: {
                return null;
            }
        }
    }

    public boolean hasMedia() {
        return mCameraRollProvider != null && mCameraRollProvider.getCount() > 0;
    }

    public void onDestroy() {
        if (mMediaStoreObserver != null) {
            // Unregistering an observer that was never registered throws IllegalStateException,
            // which is ignored so teardown can go on to the provider.
            try {
                mActivity.getContentResolver().unregisterContentObserver(mMediaStoreObserver);
            } catch (IllegalStateException no_op) {
                //Observer was not registered
            }
        }
        if (mCameraRollProvider != null) {
            mCameraRollProvider.onDestroy();
        }
    }

    public void scanFile(final int type, String file, @Nullable final MediaScanListener listener) {
        scanFile(type, new String[]{file}, listener);
    }

    /**
     * A scan result with a Uri is turned into a MediaItem of the given type. If its thumb id is
     * anything but -1, the item counts as available; otherwise the provider deletes it and the
     * path is reported as corrupt, as it is when no Uri or item comes back.
     */
    public void scanFile(final int type, String[] files, @Nullable final MediaScanListener listener) {
        MediaScannerConnection.scanFile(mActivity.getApplicationContext(), files, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, Uri uri) {
                        if (uri != null) {
                            ContentResolver contentResolver = mActivity.getContentResolver();
                            final MediaItem mediaItem = MediaQueries
                                    .getMediaItemFromUri(contentResolver,
                                            type, uri);
                            if (mediaItem != null) {
                                if (mediaItem.getThumbId() != -1) {
                                    // The item is added to the provider only under a secure launch
                                    // configuration, and the add is posted to the foreground
                                    // handler because addMediaItem is marked @UiThread.
                                    if (mActivity.getLaunchConfig().isSecureLaunchConfig()) {
                                        mForegroundHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                addMediaItem(mediaItem);
                                            }
                                        });
                                    }
                                    if (listener != null) {
                                        listener.onMediaItemAvailable(mediaItem);
                                    }
                                    return;
                                } else {
                                    if (mCameraRollProvider != null) {
                                        mCameraRollProvider.delete(mediaItem);
                                    }
                                }
                            }
                        }
                        Log.w(TAG, "Unable to scan media item from " + path);
                        if (listener != null) {
                            listener.onMediaItemCorrupt(path);
                        }
                    }
                });
    }

    public void undoDelete() {
        // Posted to the same handler as Deleter, so an undo requested right after a delete runs
        // after that delete finishes.
        mActivity.getSaverHandler().post(mDeleteUndoRunnable);
    }

    public interface DeleteListener {
        void onDeleted(boolean canUndo);
    }

    public interface MediaScanListener {
        /**
         * Called after scan completion if everything went successful.
         *
         * @param mediaItem the MediaItem that was scanned.
         */
        void onMediaItemAvailable(@NonNull MediaItem mediaItem);

        /**
         * Called after scan failure.
         *
         * @param filePath the file path of the corrupt file.
         */
        void onMediaItemCorrupt(@NonNull String filePath);
    }

    private class Deleter implements Runnable {
        private final MediaItem mMediaItem;
        private final DeleteListener mDeleteListener;

        private Deleter(MediaItem mediaItem, DeleteListener deleteListener) {
            mMediaItem = mediaItem;
            mDeleteListener = deleteListener;
        }

        /**
         * Clears every earlier deleted file except .nomedia, so only the most recent delete can be
         * undone; failed deletions are ignored.
         */
        private void emptyTrash(File trash) {
            File files[] = trash.listFiles(TRASH_FILTER);
            for (File file : files) {
                file.delete();
            }
        }

        /**
         * Both the listener call and the provider removal are moved to the UI thread; the removal
         * happens only under a secure launch configuration.
         */
        private void notifyDelete(final boolean undoPossible) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeleteListener.onDeleted(undoPossible);
                    if (mActivity.getLaunchConfig().isSecureLaunchConfig()) {
                        MediaProviderManager.this.removeMediaItem(mMediaItem);
                    }
                }
            });
        }

        @Override
        public void run() {
            String filePath = mMediaItem.getFilePath();
            if (filePath == null) {
                notifyDelete(false);
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                notifyDelete(false);
                return;
            }
            // The trash folder sits beside the file: /mnt/sdcard/DCIM/Camera/IMG_1.jpg moves to
            // /mnt/sdcard/DCIM/Camera/._gallery_trash/IMG_1.jpg.
            File trash = new File(file.getParent(), "._gallery_trash");
            if (!trash.exists() && !trash.mkdirs()) {
                notifyDelete(false);
                return;
            }
            // A .nomedia file tells the Android media scanner to skip the folder, so trashed files
            // do not show up as media.
            File nomedia = new File(trash, NOMEDIA);
            try {
                if (!nomedia.exists() && !nomedia.createNewFile()) {
                    notifyDelete(false);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                notifyDelete(false);
                return;
            }
            // The trash is emptied before the move, which drops the previous undo target even if
            // this rename then fails.
            emptyTrash(trash);
            File tempFile = new File(trash, file.getName());
            long lastModified = file.lastModified();
            if (!file.renameTo(tempFile)) {
                notifyDelete(false);
            } else {
                // These fields are read by mDeleteUndoRunnable. They are written only after the
                // rename succeeds, so undo never points at a file that was not moved.
                mUndoTempPath = tempFile.getAbsolutePath();
                mUndoFilePath = filePath;
                mUndoType = mMediaItem.getType();
                if (mCameraRollProvider != null) {
                    MediaProviderManager.this.mCameraRollProvider.delete(mMediaItem);
                }
                notifyDelete(true);
            }
        }
    }
}
