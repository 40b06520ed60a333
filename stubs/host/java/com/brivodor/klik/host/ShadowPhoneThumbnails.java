// Stands in for the phone's image decoder on MediaStore's thumbnail path under Robolectric: its
// legacy graphics cannot run ImageDecoder, which ContentResolver.loadThumbnail uses.
package com.brivodor.klik.host;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the media provider for the thumbnail of the kind's size, as loadThumbnail does, and decodes
 * it with BitmapFactory.
 */
@Implements(className = "android.provider.MediaStore$InternalThumbnails", isInAndroidSdk = false)
public class ShadowPhoneThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver cr, Uri uri, int kind,
            BitmapFactory.Options opts) {
        Size size = MediaStore.ThumbnailConstants.getKindSize(kind);
        Bundle extras = new Bundle();
        extras.putParcelable(ContentResolver.EXTRA_SIZE,
                new Point(size.getWidth(), size.getHeight()));
        try (AssetFileDescriptor afd = cr.openTypedAssetFileDescriptor(uri, "image/*", extras);
                InputStream in = afd.createInputStream()) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            Log.w("MediaStore", "Failed to obtain thumbnail for " + uri, e);
            return null;
        }
    }
}
