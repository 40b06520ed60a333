/*
 * Media provider limited to items that MediaQueries returns for the device camera folder; scanning
 * and list upkeep come from AbstractMediaProvider.
 */
package com.brivodor.klik.mediaprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;

import com.brivodor.klik.MainActivity;

/**
 * Only entertain Media events that are found in the DCIM/Camera folder.
 */
public class CameraRollProvider extends AbstractMediaProvider {
    private static final String TAG = "KLIK>"+CameraRollProvider.class.getSimpleName();
    private static final boolean LOGGING = false;

    CameraRollProvider(final MainActivity mainActivity, final Handler foregroundHandler) {
        super(mainActivity, foregroundHandler, TAG, LOGGING);
    }

    @Override
    protected Cursor getNewCursor(ContentResolver cr) {
        // The folder path is fixed here, so items stored under any other camera path are not
        // listed.
        return MediaQueries.getAllMediaFromFolder(cr, "/mnt/sdcard/DCIM/Camera");
    }

    /**
     * Holds nothing that needs releasing, so destruction does nothing.
     */
    protected void onDestroy() {
        // No locks to release.
    }
}
