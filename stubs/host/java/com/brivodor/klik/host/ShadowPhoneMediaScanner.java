// Stands in for the phone's media scanner under Robolectric: Robolectric's own shadow only
// records the paths; with a media provider present (PhoneMediaStore) the platform's scan runs
// against it and reports each file's URI, as on the phone.
package com.brivodor.klik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Keeps Robolectric's record of the scanned paths. Without a media provider nothing answers the
 * scan, as before.
 */
@Implements(MediaScannerConnection.class)
public class ShadowPhoneMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        try (ContentProviderClient media = context.getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY)) {
            if (media == null) {
                return;
            }
        }
        reflector(ScannerReflector.class).scanFile(context, paths, mimeTypes, callback);
    }

    @ForType(MediaScannerConnection.class)
    interface ScannerReflector {
        @Static
        @Direct
        void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback);
    }
}
