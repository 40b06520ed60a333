// Stands in for the phone's media provider (MediaStore, authority "media") and its media scanner
// under Robolectric, which has neither: the external volume's files table with its image and
// video collections and their mini thumbnails. Tests that use the media store register it
// (Phone.mediaStore()); it knows the files that are scanned into it, as on the phone.
package com.brivodor.klik.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The provider keeps one row per scanned file and per folder above it (folders have media type
 * 0, and a row's parent is its folder's row). The "scan_file" call (MediaStore.scanFile, which
 * MediaScannerConnection uses) reads what the scanner reads from the file: size, modification
 * time (also taken as the capture time), mime type, image bounds, EXIF orientation and location,
 * video size and duration; scanning a file that is gone removes its row. A thumbnail is made the
 * first time it is asked for (ContentResolver.EXTRA_SIZE) and gets its row in the image or video
 * thumbnails table. Scans and thumbnails are made one at a time. Every change is reported on the
 * changed collection's URI.
 */
public class PhoneMediaStore extends ContentProvider {
    private static final int FILES = 1;
    private static final int IMAGES = 2;
    private static final int VIDEOS = 3;
    private static final int IMAGE_THUMBS = 4;
    private static final int VIDEO_THUMBS = 5;
    /** Added to a collection's code for the URI of one row in it. */
    private static final int ROW = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"file", "images/media", "video/media", "images/thumbnails",
                "video/thumbnails"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i], FILES + i);
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i] + "/#", FILES + i + ROW);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " parent INTEGER, media_type INTEGER, _size INTEGER, title TEXT, mime_type TEXT,"
                + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                + " latitude REAL, longitude REAL, orientation INTEGER, duration INTEGER)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " image_id INTEGER, kind INTEGER)");
        mDb.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, video_id INTEGER, kind INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        Cursor cursor = mDb.query(table(match), projection, where(match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mDb.delete(table(match), where(match, selection),
                args(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(collection(match % ROW));
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        return match < ROW || match % ROW > VIDEOS ? null
                : column("files", "mime_type", FileColumns._ID, ContentUris.parseId(uri));
    }

    /** Only the scanner adds rows. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Rows are added by scanning: " + uri);
    }

    /** Only the scanner changes rows. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are changed by scanning: " + uri);
    }

    /** MediaStore.SCAN_FILE_CALL scans the file at arg; the result holds its URI, if any. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        String path = match < ROW ? null
                : column(table(match), FileColumns.DATA, FileColumns._ID, ContentUris.parseId(uri));
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** With ContentResolver.EXTRA_SIZE in opts, the image's or video's thumbnail is opened. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
        int match = match(uri);
        if (size == null || (match != IMAGES + ROW && match != VIDEOS + ROW)) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        File thumb = thumbnail(match == VIDEOS + ROW, ContentUris.parseId(uri), size);
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        switch (match % ROW) {
            case IMAGE_THUMBS:
                return "thumbnails";
            case VIDEO_THUMBS:
                return "videothumbnails";
            default:
                return "files";
        }
    }

    private static Uri collection(int match) {
        switch (match) {
            case IMAGES:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case VIDEOS:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case IMAGE_THUMBS:
                return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            case VIDEO_THUMBS:
                return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /** The URI's own restriction (collection type, row id) joined to the caller's selection. */
    private static String where(int match, String selection) {
        String own = match % ROW == IMAGES || match % ROW == VIDEOS
                ? FileColumns.MEDIA_TYPE + " = ?" : null;
        if (match >= ROW) {
            own = DatabaseUtils.concatenateWhere(own, FileColumns._ID + " = ?");
        }
        return DatabaseUtils.concatenateWhere(own, selection);
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        String[] own = {};
        if (match % ROW == IMAGES) {
            own = new String[] {String.valueOf(FileColumns.MEDIA_TYPE_IMAGE)};
        } else if (match % ROW == VIDEOS) {
            own = new String[] {String.valueOf(FileColumns.MEDIA_TYPE_VIDEO)};
        }
        if (match >= ROW) {
            own = DatabaseUtils.appendSelectionArgs(own,
                    new String[] {String.valueOf(ContentUris.parseId(uri))});
        }
        return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** The column of the table's row whose key column holds the value, or null. */
    private String column(String table, String column, String key, Object value) {
        return DatabaseUtils.stringForQuery(mDb, "SELECT MAX(" + column + ") FROM " + table
                + " WHERE " + key + " = ?", new String[] {String.valueOf(value)});
    }

    /** The row id for the path, or -1. */
    private long idOf(String path) {
        String id = column("files", FileColumns._ID, FileColumns.DATA, path);
        return id == null ? -1 : Long.parseLong(id);
    }

    /** The folder's row, added with the rows of the folders above it when missing. */
    private long folder(File dir) {
        if (dir == null) {
            return -1;
        }
        long id = idOf(dir.getPath());
        if (id < 0) {
            ContentValues values = new ContentValues();
            values.put(FileColumns.DATA, dir.getPath());
            values.put(FileColumns.PARENT, folder(dir.getParentFile()));
            values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_NONE);
            values.put(FileColumns.TITLE, dir.getName());
            values.put(FileColumns.DATE_MODIFIED, dir.lastModified() / 1000);
            id = mDb.insert("files", null, values);
        }
        return id;
    }

    /**
     * Adds or refreshes the file's row and returns its URI; a file that is gone loses its row and
     * gives null.
     */
    private synchronized Uri scan(File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        long id = idOf(path);
        if (!file.isFile()) {
            if (id >= 0) {
                String type = column("files", FileColumns.MEDIA_TYPE, FileColumns._ID, id);
                mDb.delete("files", "_id = ?", new String[] {String.valueOf(id)});
                notifyChange(collection(collectionOf(Integer.parseInt(type))));
            }
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
        int type = FileColumns.MEDIA_TYPE_NONE;
        if (mimeType != null && mimeType.startsWith("image/")) {
            type = FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            type = FileColumns.MEDIA_TYPE_VIDEO;
        }
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, path);
        values.put(FileColumns.PARENT, folder(file.getParentFile()));
        values.put(FileColumns.MEDIA_TYPE, type);
        values.put(FileColumns.SIZE, file.length());
        values.put(FileColumns.TITLE, dot < 0 ? name : name.substring(0, dot));
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (type == FileColumns.MEDIA_TYPE_IMAGE) {
            readImage(path, values);
        } else if (type == FileColumns.MEDIA_TYPE_VIDEO) {
            readVideo(path, values);
        }
        if (id >= 0) {
            mDb.update("files", values, "_id = ?", new String[] {String.valueOf(id)});
        } else {
            id = mDb.insert("files", null, values);
        }
        Uri collection = collection(collectionOf(type));
        notifyChange(collection);
        return ContentUris.withAppendedId(collection, id);
    }

    /** The collection a row of the media type belongs to. */
    private static int collectionOf(int mediaType) {
        return mediaType == FileColumns.MEDIA_TYPE_IMAGE ? IMAGES
                : mediaType == FileColumns.MEDIA_TYPE_VIDEO ? VIDEOS : FILES;
    }

    private static void readImage(String path, ContentValues values) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
        values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    values.put(MediaStore.MediaColumns.ORIENTATION, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    values.put(MediaStore.MediaColumns.ORIENTATION, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    values.put(MediaStore.MediaColumns.ORIENTATION, 270);
                    break;
                default:
                    values.put(MediaStore.MediaColumns.ORIENTATION, 0);
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, latLong[0]);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, latLong[1]);
            }
        } catch (IOException e) {
            values.put(MediaStore.MediaColumns.ORIENTATION, 0);
        }
    }

    private static void readVideo(String path, ContentValues values) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            values.put(MediaStore.MediaColumns.WIDTH, retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            values.put(MediaStore.MediaColumns.HEIGHT, retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            values.put(MediaStore.MediaColumns.DURATION, retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IOException | RuntimeException e) {
            // Not a readable video: it keeps the file's own columns only.
        }
    }

    /** The media row's thumbnail file, made and recorded the first time it is asked for. */
    private synchronized File thumbnail(boolean video, long mediaId, Point size)
            throws FileNotFoundException {
        String table = video ? "videothumbnails" : "thumbnails";
        String idColumn = video ? MediaStore.Video.Thumbnails.VIDEO_ID
                : MediaStore.Images.Thumbnails.IMAGE_ID;
        String made = column(table, FileColumns.DATA, idColumn, mediaId);
        if (made != null && new File(made).exists()) {
            return new File(made);
        }
        String source = column("files", FileColumns.DATA, FileColumns._ID, mediaId);
        Bitmap bitmap = source == null ? null
                : video ? videoFrame(source) : scaledImage(source, size);
        if (bitmap == null) {
            throw new FileNotFoundException("No thumbnail for " + source);
        }
        File thumb = new File(new File(getContext().getCacheDir(), "thumbnails"),
                mediaId + ".jpg");
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            bitmap.recycle();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Thumbnails.DATA, thumb.getPath());
        values.put(idColumn, mediaId);
        values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        mDb.insert(table, null, values);
        notifyChange(collection(video ? VIDEO_THUMBS : IMAGE_THUMBS));
        return thumb;
    }

    /** The image sampled down to fit the size. */
    private static Bitmap scaledImage(String path, Point size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1,
                Math.max(options.outWidth / size.x, options.outHeight / size.y));
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
