/*
 * Holds one local image or video as a set of metadata fields filled through setters, with unset
 * numeric fields marked by the INVALID_* sentinels. Identity for equals and hashCode comes only
 * from type, id and modification date, so a re-scanned file with a new modification time counts as
 * a different item. The Uri drives data access: getInputStream, isLocal and getShareableUri all
 * branch on its scheme. The file path feeds isInCameraRoll, which MediaProviderManager uses to
 * decide whether an item belongs to its camera roll provider.
 */
package com.brivodor.klik.mediaprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.ArraySet;

import com.brivodor.klik.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a local image or video.
 */
public class MediaItem {
    /**
     * Marks an unset double value (NaN).
     */
    public static final double INVALID_DOUBLE = 0.0 / 0.0;
    /**
     * Sentinel for unset long fields such as id, size, dates, dimensions, thumb id and video
     * length; MediaProviderManager.scanFile treats a thumb id of -1 as a failed scan.
     */
    public static final long INVALID_LONG = -1L;
    /**
     * These two values are the only ones the Type annotation allows.
     */
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_IMAGE = 1;
    private static final boolean LOGGING = false;
    private static final String TAG = "KLIK>" + MediaItem.class.getSimpleName();
    /**
     * The set of schemes read through the ContentResolver rather than java.net.URL.
     */
    private static final Set<String> LOCAL_SCHEMES;

    static {
        // The set is wrapped as unmodifiable once filled, so getInputStream and isLocal test
        // against the same fixed set and always agree on what is local.
        Set<String> localSchemes = new ArraySet<>();
        localSchemes.add("file");
        localSchemes.add("content");
        LOCAL_SCHEMES = Collections.unmodifiableSet(localSchemes);
    }

    public boolean mTransitionPerspectiveOnItemClick = false;
    public int mStartedRecordingTs;
    private long mId = INVALID_LONG;
    private String mTitle;
    private String mFilePath;
    private long mFileSize = INVALID_LONG;
    private long mDateModified = INVALID_LONG;
    private long mDateCreated = INVALID_LONG;
    private long mWidth = INVALID_LONG;
    private long mHeight = INVALID_LONG;
    /**
     * Latitude and longitude start as NaN, and NaN never compares equal, so mLatitude ==
     * INVALID_DOUBLE is always false; test with Double.isNaN instead.
     */
    private double mLatitude = INVALID_DOUBLE;
    private double mLongitude = INVALID_DOUBLE;
    private String mMimeType;
    private long mThumbId = INVALID_LONG;
    private String mThumbPath;
    private Uri mUri;
    /**
     * Zero means no rotation is needed, which is also the value for videos.
     */
    private int mOrientation = 0;
    private long mVideoLengthMs = INVALID_LONG;
    /**
     * Set only in the constructor; there is no setter, so an item cannot change between image and
     * video.
     */
    @Type
    private int mType;

    public MediaItem(@Type int type) {
        mType = type;
    }

    /**
     * Used only by toString; any value outside the Type annotation prints as TYPE_UNKNOWN.
     */
    private String getTypeName() {
        switch (mType) {
            case TYPE_IMAGE:
                return "TYPE_IMAGE";
            case TYPE_VIDEO:
                return "TYPE_VIDEO";
            default:
                return "TYPE_UNKNOWN";
        }
    }

    /**
     * Other fields are ignored, so two items with id 42 and the same type compare equal only if
     * mDateModified matches too; a file re-saved with a newer time stops matching its old item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItem mediaItem = (MediaItem) o;
        return mType == mediaItem.mType &&
                mId == mediaItem.mId &&
                mDateModified == mediaItem.mDateModified;
    }

    public long getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(long dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setDateModified(long dateModified) {
        mDateModified = dateModified;
    }

    public long getHeight() {
        return mHeight;
    }

    public void setHeight(long height) {
        mHeight = height;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Get a InputStream which will not lock up resources.
     *
     * @param context The Context which issued the request.
     * @return A {@link InputStream} of the MediaItem data.
     * @throws IOException An error occured during the opening.
     */
    @NonNull
    public InputStream getInputStream(@NonNull Context context) throws IOException {
        try {
            // A missing Uri is reported as IOException, so callers handle a single failure type.
            if (mUri == null) {
                throw new IOException("Uri is null");
            }
            // file and content Uris go through the ContentResolver; any other scheme, such as
            // http, is opened by java.net.URL.
            if (LOCAL_SCHEMES.contains(mUri.getScheme())) {
                InputStream stream;
                ContentResolver contentResolver = context.getContentResolver();
                stream = contentResolver.openInputStream(mUri);
                // ContentResolver.openInputStream can return null, and that case is turned into an
                // exception so the @NonNull return holds.
                if (stream == null) {
                    throw new IOException("Content Resolver could not find data");
                }
                return stream;
            } else {
                // An unknown scheme makes the URL constructor throw MalformedURLException, which
                // is an IOException.
                return (new URL(mUri.toString())).openStream();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Orientation is only useful for {@link MediaItem#TYPE_IMAGE MediaItem.TYPE_IMAGE} yet
     * included here at top level to avoid duplicating members.
     *
     * @return Degrees to rotate the image such that it appears upright.
     */
    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public Uri getShareableUri(Context context) {
        Uri uri = getUri();
        if ("file".equals(uri.getScheme())) {
            return FileProvider.getUriForFile(context, context.getString(R.string.fileprovider),
                    new File(uri.getPath()));
        }
        return uri;
    }

    public long getThumbId() {
        return mThumbId;
    }

    public void setThumbId(long thumbId) {
        mThumbId = thumbId;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public void setThumbPath(String thumbPath) {
        mThumbPath = thumbPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Type
    public int getType() {
        return mType;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    // Returns the length of the video in milliseconds. Only valid for TYPE_VIDEO media items.
    public long getVideoLengthMs() {
        return mVideoLengthMs;
    }

    public void setVideoLengthMs(long videoLengthMs) {
        mVideoLengthMs = videoLengthMs;
    }

    public long getWidth() {
        return mWidth;
    }

    public void setWidth(long width) {
        mWidth = width;
    }

    /**
     * Built from the same three fields as equals; change both together or hash-based collections
     * will misbehave.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mType, mId, mDateModified);
    }

    /**
     * The frame must be twice as wide as it is high and have nonzero width: 4000x2000 gives true,
     * while unset dimensions (-1 and -1) give false because -1 is not -2.
     */
    public boolean is360() {
        return mWidth != 0 && mWidth == mHeight * 2;
    }

    public boolean isImage() {
        return mType == TYPE_IMAGE;
    }

    /**
     * This is a plain prefix test of the stored path against the canonical form of CAMERA_DIR. If
     * the canonical path cannot be resolved, the item is reported as outside the camera roll.
     */
    public boolean isInCameraRoll() {
        try {
            return mFilePath != null && mFilePath.startsWith(new File(MediaProviderManager.CAMERA_DIR)
                    .getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns whether the uri uses a local scheme.
     *
     * @return true if {@link #getInputStream(Context)} reads through the content resolver.
     */
    public boolean isLocal() {
        return mUri != null && LOCAL_SCHEMES.contains(mUri.getScheme());
    }

    public boolean isVideo() {
        return mType == TYPE_VIDEO;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MediaItem{");
        sb.append("mType='").append(getTypeName()).append('\'');
        sb.append(", mId=").append(mId);
        sb.append(", mTitle='").append(mTitle).append('\'');
        sb.append(", mFilePath='").append(mFilePath).append('\'');
        sb.append(", mFileSize=").append(mFileSize);
        sb.append(", mDateModified=").append(mDateModified);
        sb.append(", mDateCreated=").append(mDateCreated);
        sb.append(", mWidth=").append(mWidth);
        sb.append(", mHeight=").append(mHeight);
        sb.append(", mLatitude=").append(mLatitude);
        sb.append(", mLongitude=").append(mLongitude);
        sb.append(", mMimeType='").append(mMimeType).append('\'');
        sb.append(", mThumbId=").append(mThumbId);
        sb.append(", mThumbPath='").append(mThumbPath).append('\'');
        // Orientation is printed only for images and video length only for videos, since each
        // field means nothing for the other type.
        if (mType == TYPE_IMAGE) {
            sb.append(", mOrientation=").append(mOrientation);
        }
        if (mType == TYPE_VIDEO) {
            sb.append(", mVideoLengthMs=").append(mVideoLengthMs);
        }
        sb.append(", mUri=").append(mUri);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Source retention means this annotation exists only for lint checks at build time; at runtime
     * mType is a plain int.
     */
    @IntDef({TYPE_IMAGE, TYPE_VIDEO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
