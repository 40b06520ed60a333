/*
 * Wraps MediaStore queries for external-storage images and videos. It turns provider rows into
 * MediaItem objects, lists the media files directly inside one folder, resolves file and content
 * URIs to items, deletes an item together with its thumbnail, and registers change observers.
 * Building an item from a row also fetches its mini thumbnail, so the provider can create it and
 * the item learns the thumbnail id and path that delete later uses. Each projection is paired with
 * fixed column index constants, so a projection and its indexes must change together. Every cursor
 * opened here is closed by try-with-resources, except the folder cursor that getAllMediaFromFolder
 * returns for its caller to close.
 */
package com.brivodor.klik.mediaprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class MediaQueries {

    private static final String TAG = "KLIK>" + MediaQueries.class.getSimpleName();
    /**
     * Gates only the debug log for missing files in getMediaIdFromCursor; the error and warning
     * logs elsewhere are written regardless.
     */
    private static final boolean LOGGING = true;

    /**
     * The Files table holds rows for folders as well as media files, which lets
     * getAllMediaFromFolder look up a folder's own row id and then select the rows whose PARENT
     * equals it.
     */
    private static final Uri FILE_URI = MediaStore.Files.getContentUri("external");
    /**
     * Newest capture date first; rows with the same DATE_TAKEN fall back to file path in
     * descending order.
     */
    private static final String FILE_ORDER_BY = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Files.FileColumns.DATA + " DESC";
    private static final String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATA,
    };
    /**
     * Positions in FILE_PROJECTION; they must follow the order of that array.
     */
    private static final int FILE_IDX_ID = 0;
    private static final int FILE_IDX_TYPE = 1;
    private static final int FILE_IDX_PATH = 2;

    private static final Uri IMG_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] IMG_PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
    };
    /**
     * Positions in IMG_PROJECTION as read by getImageFromCursor; ORIENTATION sits last at 11 even
     * though it is read before width and height.
     */
    private static final int IMG_IDX_ID = 0;
    private static final int IMG_IDX_TITLE = 1;
    private static final int IMG_IDX_PATH = 2;
    private static final int IMG_IDX_SIZE = 3;
    private static final int IMG_IDX_DATE_MODIFIED = 4;
    private static final int IMG_IDX_DATE_CREATED = 5;
    private static final int IMG_IDX_WIDTH = 6;
    private static final int IMG_IDX_HEIGHT = 7;
    private static final int IMG_IDX_LATITUDE = 8;
    private static final int IMG_IDX_LONGITUDE = 9;
    private static final int IMG_IDX_MIME_TYPE = 10;
    private static final int IMG_IDX_ORIENTATION = 11;
    /**
     * Exact string match on the stored path. getAllMediaFromFolder also uses it against FILE_URI,
     * since the Files table has the same DATA column.
     */
    private static final String IMG_PATH_SELECT = MediaStore.Images.ImageColumns.DATA + " = ?";

    private static final Uri IMG_THUMB_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final String[] IMG_THUMB_PROJECTION = {
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.DATA,
    };
    private static final int IMG_THUMB_IDX_ID = 0;
    private static final int IMG_THUMB_IDX_PATH = 1;
    /**
     * The same kind is used to request the thumbnail and to query its row, so the lookup finds the
     * thumbnail that getThumbnail produced.
     */
    private static final int IMG_THUMB_KIND = MediaStore.Images.Thumbnails.MINI_KIND;

    private static final Uri VID_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String[] VID_PROJECTION = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.WIDTH,
            MediaStore.Video.VideoColumns.HEIGHT,
            MediaStore.Video.VideoColumns.LATITUDE,
            MediaStore.Video.VideoColumns.LONGITUDE,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
    };
    /**
     * Positions in VID_PROJECTION as read by getVideoFromCursor.
     */
    private static final int VID_IDX_ID = 0;
    private static final int VID_IDX_TITLE = 1;
    private static final int VID_IDX_PATH = 2;
    private static final int VID_IDX_SIZE = 3;
    private static final int VID_IDX_DATE_MODIFIED = 4;
    private static final int VID_IDX_DATE_CREATED = 5;
    private static final int VID_IDX_WIDTH = 6;
    private static final int VID_IDX_HEIGHT = 7;
    private static final int VID_IDX_LATITUDE = 8;
    private static final int VID_IDX_LONGITUDE = 9;
    private static final int VID_IDX_MIME_TYPE = 10;
    private static final int VID_IDX_DURATION = 11;
    private static final String VID_PATH_SELECT = MediaStore.Video.VideoColumns.DATA + " = ?";

    private static final Uri VID_THUMB_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final String[] VID_THUMB_PROJECTION = {
            MediaStore.Video.Thumbnails._ID,
            MediaStore.Video.Thumbnails.DATA
    };
    /**
     * The two placeholders take the video id and the thumbnail kind, in that order.
     */
    private static final String VID_THUMB_SELECTION = MediaStore.Video.Thumbnails.VIDEO_ID + "=?" + " AND " + MediaStore.Video.Thumbnails.KIND + "=?";
    private static final int VID_THUMB_KIND = MediaStore.Video.Thumbnails.MINI_KIND;
    private static final int VID_THUMB_IDX_ID = 0;
    private static final int VID_THUMB_IDX_PATH = 1;

    /**
     * Columns served by openable document providers, used for content URIs outside the media store
     * where the image and video projections would not apply.
     */
    private static final String[] OPENABLE_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };
    private static final int OPENABLE_IDX_TITLE = 0;
    private static final int OPENABLE_IDX_SIZE = 1;

    /**
     * Removes the thumbnail file and row first, then the media file and its row. deleteFile
     * discards the result of File.delete, so the provider rows are deleted whether or not the
     * files on disk were removed.
     */
    static void delete(ContentResolver contentResolver, MediaItem item) {
        Uri thumbUri = null;
        switch (item.getType()) {
            case MediaItem.TYPE_IMAGE:
                thumbUri = IMG_THUMB_URI;
                break;
            case MediaItem.TYPE_VIDEO:
                thumbUri = VID_THUMB_URI;
                break;
        }
        String thumbPath = item.getThumbPath();
        if (null != thumbPath) {
            File path = new File(thumbPath);
            deleteFile(path);
        }
        // A thumbId of -1 skips the thumbnail row delete; real ids are set on the item by
        // getImageThumbnail or getVideoThumbnail.
        if (item.getThumbId() != -1) {
            Uri tU = ContentUris.withAppendedId(thumbUri, item.getThumbId());
            contentResolver.delete(tU, null, null);
        }
        String mediaPath = item.getFilePath();
        if (null != mediaPath) {
            File path = new File(mediaPath);
            deleteFile(path);
        }
        // The item's content URI; for items read from a media row it is the base URI with the row
        // id appended.
        contentResolver.delete(item.getUri(), null, null);
    }

    private static void deleteFile(File path) {
        path.delete();
    }

    /**
     * Returns a cursor over the images and videos directly inside the folder, or null when the
     * path cannot be canonicalized or the folder has no row in the Files table. The caller owns
     * and must close the cursor.
     */
    static Cursor getAllMediaFromFolder(ContentResolver cr, String folderPath) {
        Cursor cursor = null;
        File folder = new File(folderPath);
        String folderLocation = null;
        try {
            // DATA is compared as an exact string, so the path is normalised first; for example
            // "/storage/emulated/0/DCIM/./Camera" becomes "/storage/emulated/0/DCIM/Camera".
            folderLocation = folder.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String[] selectionArgs = {folderLocation,};
        // Stays -1 when the folder row is not found, which the folderId >= 0 check below treats as
        // no result.
        long folderId = -1;
        try (Cursor imageCursor = cr.query(FILE_URI, FILE_PROJECTION, IMG_PATH_SELECT, selectionArgs, null)) {
            if (imageCursor != null && imageCursor.moveToFirst()) {
                folderId = imageCursor.getLong(FILE_IDX_ID);
            }
        }
        if (folderId >= 0) {
            String folderIdString = String.valueOf(folderId);
            String typeImageString = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            String typeVideoString = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            String sizeZeroString = String.valueOf(0);
            // SIZE > 0 drops empty entries, and the parentheses keep the OR from binding with the
            // ANDs. The arguments bind in order: 0, the folder id, the image type, then the video
            // type.
            String MEDIA_TYPE_AND_PARENT = MediaStore.Files.FileColumns.SIZE + " > ? AND " + MediaStore.Files.FileColumns.PARENT + " = ? AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?)";
            String[] mediaTypeAndParentSelectionArgs = {sizeZeroString, folderIdString, typeImageString, typeVideoString,};

            cursor = cr.query(FILE_URI, FILE_PROJECTION, MEDIA_TYPE_AND_PARENT, mediaTypeAndParentSelectionArgs, FILE_ORDER_BY);
        }
        return cursor;
    }

    @Nullable
    private static MediaItem getImageForId(ContentResolver cr, long id) {
        MediaItem image = null;
        // Queries the single row by appended id; when there is no row the method returns null.
        Uri item = ContentUris.withAppendedId(IMG_URI, id);
        try (Cursor imageCursor = cr.query(item, IMG_PROJECTION, null, null, null)) {
            if (imageCursor != null && imageCursor.moveToFirst()) {
                image = getImageFromCursor(cr, imageCursor);
            }
        }
        return image;
    }

    /**
     * The cursor must sit on a row laid out as IMG_PROJECTION.
     */
    private static MediaItem getImageFromCursor(ContentResolver cr, Cursor cur) {
        // The content URI is rebuilt from IMG_URI and the row id rather than taken from the query,
        // so any cursor on an image row yields the same canonical URI.
        MediaItem image = new MediaItem(MediaItem.TYPE_IMAGE);
        long id = cur.getLong(IMG_IDX_ID);
        image.setId(id);
        image.setTitle(cur.getString(IMG_IDX_TITLE));
        image.setFilePath(cur.getString(IMG_IDX_PATH));
        image.setFileSize(cur.getLong(IMG_IDX_SIZE));
        image.setDateModified(cur.getLong(IMG_IDX_DATE_MODIFIED));
        image.setDateCreated(cur.getLong(IMG_IDX_DATE_CREATED));
        image.setOrientation(cur.getInt(IMG_IDX_ORIENTATION));
        image.setWidth(cur.getInt(IMG_IDX_WIDTH));
        image.setHeight(cur.getInt(IMG_IDX_HEIGHT));
        image.setLatitude(cur.getDouble(IMG_IDX_LATITUDE));
        image.setLongitude(cur.getDouble(IMG_IDX_LONGITUDE));
        image.setMimeType(cur.getString(IMG_IDX_MIME_TYPE));
        Uri mediaUri = ContentUris.withAppendedId(IMG_URI, id);
        image.setUri(mediaUri);

        // this bit forces the generation of any necessary thumbnails
        // and sets the thumbnail id and path
        Bitmap bitmap = getImageThumbnail(cr, image);
        // Only the side effect on the item is needed, so the bitmap's pixels are released at once.
        if (null != bitmap) {
            bitmap.recycle();
        }

        return image;
    }

    @Nullable
    static Bitmap getImageThumbnail(ContentResolver cr, MediaItem image) {
        // getThumbnail may block while the provider generates the mini thumbnail.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, image.getId(), IMG_THUMB_KIND, null);
        // A missing bitmap or a missing image file makes the method log the item's URI and return
        // null without touching its thumbnail fields.
        if (null != bitmap && new File(image.getFilePath()).exists()) {
            try (Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, image.getId(), IMG_THUMB_KIND, IMG_THUMB_PROJECTION)) {
                if (thumbCursor != null) {
                    int cnt = thumbCursor.getCount();
                    // Exactly one row is required; with zero or several rows only an error is
                    // logged, and thumbId and thumbPath keep whatever values the item already had.
                    if (cnt != 1) {
                        Log.e(TAG, "Image thumbnail query returned " + cnt + "  entries.");
                    } else {
                        thumbCursor.moveToFirst();
                        long id = thumbCursor.getLong(IMG_THUMB_IDX_ID);
                        String path = thumbCursor.getString(IMG_THUMB_IDX_PATH);
                        image.setThumbId(id);
                        image.setThumbPath(path);
                    }
                }
            }
        } else {
            Log.w(TAG, "Found bad image -> " + image.getUri());
            bitmap = null;
        }
        return bitmap;
    }

    @Nullable
    static MediaItem getItem(int itemType, ContentResolver cr, long id) {
        // Unknown types give null, as do a missing row and, for videos, a missing file.
        switch (itemType) {
            case MediaItem.TYPE_IMAGE:
                return getImageForId(cr, id);
            case MediaItem.TYPE_VIDEO:
                return getVideoForId(cr, id);
            default:
                return null;
        }
    }

    @Nullable
    private static MediaItem getItemFromCursor(int itemType, ContentResolver cr, Cursor cur) {
        // The cursor must sit on a row laid out as the projection for itemType.
        // getMediaItemFromUri keeps this by choosing the projection with the same switch on type.
        switch (itemType) {
            case MediaItem.TYPE_IMAGE:
                return getImageFromCursor(cr, cur);
            case MediaItem.TYPE_VIDEO:
                return getVideoFromCursor(cr, cur);
            default:
                return null;
        }
    }

    @Nullable
    static MediaId getMediaIdFromCursor(@NonNull Cursor cur) {
        // Reads a row of the folder cursor, which is laid out as FILE_PROJECTION.
        int id = cur.getInt(FILE_IDX_ID);
        String filePath = cur.getString(FILE_IDX_PATH);

        // safety check to make sure the file exists!
        File file = new File(filePath);
        // Returns null for rows whose file is gone from disk, so a caller walking the folder
        // cursor can skip them.
        if (!file.exists()) {
            if (LOGGING) Log.d(TAG, "Dangling pointer missing file " + id + "->" + filePath);
            return null;
        }

        int type;
        // Any type other than video is treated as an image; the folder query only selects these
        // two.
        switch (cur.getInt(FILE_IDX_TYPE)) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                type = MediaItem.TYPE_VIDEO;
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            default:
                type = MediaItem.TYPE_IMAGE;
        }
        return new MediaId(id, type);
    }

    @Nullable
    static MediaItem getMediaItemFromUri(ContentResolver cr, int mediaType, @NonNull Uri uri) {
        MediaItem mediaItem = null;

        String schema = uri.getScheme();
        Uri baseUri;
        String[] projection;
        // An unknown media type returns null before the URI is examined.
        switch (mediaType) {
            case MediaItem.TYPE_IMAGE:
                baseUri = IMG_URI;
                projection = IMG_PROJECTION;
                break;
            case MediaItem.TYPE_VIDEO:
                baseUri = VID_URI;
                projection = VID_PROJECTION;
                break;
            default:
                return null;
        }
        if (schema.equals(ContentResolver.SCHEME_FILE)) {
            try {
                File file = new File(uri.getPath());
                String canonicalPath = file.getCanonicalPath();
                String mediaSelection = MediaStore.MediaColumns.DATA + " = ?";
                String[] args = {canonicalPath,};
                try (Cursor cursor = cr.query(baseUri, projection, mediaSelection, args, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        mediaItem = getItemFromCursor(mediaType, cr, cursor);
                    } else {
                        // The file is not indexed, so only the path and the caller's URI are
                        // known; the id and the thumbnail fields are left as MediaItem sets them.
                        mediaItem = new MediaItem(mediaType);
                        mediaItem.setFilePath(canonicalPath);
                        mediaItem.setUri(uri);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (schema.equals(ContentResolver.SCHEME_CONTENT)) {
            if (uri.getHost().equals(baseUri.getHost())) {
                try (Cursor cursor = cr.query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        mediaItem = getItemFromCursor(mediaType, cr, cursor);
                    }
                }
            } else {
                mediaItem = new MediaItem(mediaType);
                mediaItem.setUri(uri);
                try (Cursor cursor = cr.query(uri, OPENABLE_PROJECTION, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        mediaItem.setTitle(cursor.getString(OPENABLE_IDX_TITLE));
                        // Providers may report a null size; the item's size is then left unset.
                        if (!cursor.isNull(OPENABLE_IDX_SIZE)) {
                            mediaItem.setFileSize(Long.valueOf(cursor.getString(OPENABLE_IDX_SIZE)));
                        }
                    }
                }
            }
        } else {
            // No lookup is done for other schemes; only the type and URI are set.
            mediaItem = new MediaItem(mediaType);
            mediaItem.setUri(uri);
        }
        return mediaItem;
    }

    @Nullable
    private static MediaItem getVideoForId(ContentResolver cr, long id) {
        MediaItem video = null;
        // Same pattern as getImageForId; a missing row, or a missing file caught by
        // getVideoFromCursor, gives null.
        Uri item = ContentUris.withAppendedId(VID_URI, id);
        try (Cursor videoCursor = cr.query(item, VID_PROJECTION, null, null, null)) {
            if (videoCursor != null && videoCursor.moveToFirst()) {
                video = getVideoFromCursor(cr, videoCursor);
            }
        }
        return video;
    }

    @Nullable
    private static MediaItem getVideoFromCursor(ContentResolver cr, Cursor cur) {
        // Expects a row laid out as VID_PROJECTION. Unlike the image reader it can return null,
        // when the video file no longer exists.
        MediaItem video = new MediaItem(MediaItem.TYPE_VIDEO);
        long id = cur.getLong(VID_IDX_ID);
        video.setId(id);
        video.setTitle(cur.getString(VID_IDX_TITLE));
        video.setFilePath(cur.getString(VID_IDX_PATH));
        video.setFileSize(cur.getLong(VID_IDX_SIZE));
        video.setDateModified(cur.getLong(VID_IDX_DATE_MODIFIED));
        video.setDateCreated(cur.getLong(VID_IDX_DATE_CREATED));
        video.setWidth(cur.getInt(VID_IDX_WIDTH));
        video.setHeight(cur.getInt(VID_IDX_HEIGHT));
        video.setLatitude(cur.getDouble(VID_IDX_LATITUDE));
        video.setLongitude(cur.getDouble(VID_IDX_LONGITUDE));
        video.setMimeType(cur.getString(VID_IDX_MIME_TYPE));
        video.setVideoLengthMs(cur.getLong(VID_IDX_DURATION));
        Uri mediaUri = ContentUris.withAppendedId(VID_URI, id);
        video.setUri(mediaUri);

        // The existence check runs after all fields are read, so a missing file discards the whole
        // item and no thumbnail is generated for it.
        File file = new File(video.getFilePath());
        if (!file.exists()) {
            return null;
        }

        // This does 2 things, it forces the generation of a thumbnail (for videos)
        // and sets the thumbnail id and path
        Bitmap bitmap = getVideoThumbnail(cr, video);
        if (null != bitmap) {
            bitmap.recycle();
        }

        return video;
    }

    @Nullable
    static Bitmap getVideoThumbnail(ContentResolver cr, MediaItem video) {
        // Unlike getImageThumbnail, there is no file existence check here; getVideoFromCursor
        // checks the file before calling.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, video.getId(), VID_THUMB_KIND, null);
        if (null != bitmap) {
            // The thumbnail row is queried by video id and kind in the thumbnails table.
            String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?" + " AND " + MediaStore.Video.Thumbnails.KIND + "=?";
            String[] selectionArgs = {
                    String.valueOf(video.getId()),
                    String.valueOf(VID_THUMB_KIND),
            };
            try (Cursor thumbCursor = cr.query(VID_THUMB_URI, VID_THUMB_PROJECTION, selection, selectionArgs, null)) {
                if (thumbCursor != null) {
                    int cnt = thumbCursor.getCount();
                    // Exactly one row is required; otherwise only an error is logged and the
                    // item's thumbnail fields keep their previous values.
                    if (cnt != 1) {
                        Log.e(TAG, "Video thumbnail query returned " + cnt + "  entries.");
                    } else {
                        thumbCursor.moveToFirst();
                        long id = thumbCursor.getLong(VID_THUMB_IDX_ID);
                        String path = thumbCursor.getString(VID_THUMB_IDX_PATH);
                        video.setThumbId(id);
                        video.setThumbPath(path);
                    }
                }
            }
        } else {
            // Here bitmap is already null, so the method returns null after logging.
            Log.w(TAG, "Found bad video -> " + video.getUri());
        }

        return bitmap;
    }

    static void registerContentObserver(ContentResolver cr, ContentObserver observer) {
        // With notifyForDescendants false, the observer only hears notifications sent for these
        // exact collection URIs, not ones sent only for an item URI beneath them. One observer
        // covers both the video and the image collections.
        cr.registerContentObserver(VID_URI, false, observer);
        cr.registerContentObserver(IMG_URI, false, observer);
    }
}
