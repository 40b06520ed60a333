/*
 * Writes one captured frame to storage on a worker thread and builds the filenames used for camera
 * output. run() asks the SavedFrame for its bytes and, if set up for it, decodes a rotated JPEG
 * thumbnail for the listener first. It then uses a caller-set Uri or builds a file path, writes
 * the bytes raw or through the frame's EXIF writer, adds XMP if present, and asks
 * MediaProviderManager to scan the result. The setters must be called before run(), which reads
 * their fields; run() also stores a generated Uri in mUri, so a later run reuses that file. The
 * static helpers join "_"-delimited name parts and format dates through one shared, lock-guarded
 * SimpleDateFormat.
 */
package com.brivodor.klik;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Size;

import com.brivodor.klik.exif.XmpUtil;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageSaver implements Runnable {
    private static final String TAG = "KLIK>" + ImageSaver.class.getSimpleName();
    /**
     * Cap returned by getMaxFilesize: 4,000,000,000 bytes, a little under 4 GiB (4,294,967,296
     * bytes).
     */
    private static final long   FILE_SIZE_LIMIT_BYTES = 4000000000L;

    private final ContentResolver mContentResolver;
    private final BitmapManager mBitmapManager;
    private final MediaProviderManager mMediaProviderManager;

    @NonNull
    private final SavedFrame frame;

    private static final String FILENAME_DELIMITER = "_";
    /**
     * SimpleDateFormat is not thread-safe, so formatDate locks on this instance. It is
     * package-visible, so other callers must take the same lock. The pattern gives eight date
     * digits, an underscore, then six time digits.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private static final String BURST_SUFFIX = "BURST";
    /**
     * Boot time in wall-clock milliseconds, fixed once at class load as the current time minus the
     * uptime since boot.
     */
    private static final long SYSTEM_BOOT_TS = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * With mWriteToFile false, run() stops after the thumbnail step and reports no save or
     * failure. A null mUri makes run() build its own path.
     */
    private boolean mAddToMediaStore = true;
    private boolean mWriteToFile = true;
    private Size mScaledBitmapSize;
    private Uri mUri;
    @Nullable private Listener mListener;

    /**
     * Every callback is null-guarded at the call site, so the listener is optional.
     */
    public interface Listener {
        /**
         * This method runs on a worker thread.
         */
        @WorkerThread
        void onImageSaved(Uri uri);

        /**
         * Called from the media scan callback, only after a successful write and only while
         * mAddToMediaStore is true.
         */
        @WorkerThread
        void onImageAddedToMediaStore(MediaItem mediaItem);

        /**
         * This method runs on a worker thread.
         */
        @WorkerThread
        void onThumbnailAvailable(Bitmap bitmap, long timestamp);

        /**
         * This method may run on a UI thread or a worker thread.
         */
        @AnyThread
        void onImageSaveFailed();
    }

    public ImageSaver(@NonNull ContentResolver contentResolver,
                      @NonNull BitmapManager bitmapManager,
                      @NonNull MediaProviderManager mediaProviderManager,
                      @NonNull SavedFrame frame,
                      @Nullable Listener listener) {
        mContentResolver = contentResolver;
        this.frame = frame;
        mListener = listener;
        mBitmapManager = bitmapManager;
        mMediaProviderManager = mediaProviderManager;
    }

    @NonNull
    public static String generateFilepath(String title, String format) {
        return generateFilepath(title, format, "/mnt/sdcard/DCIM/Camera");
    }

    @NonNull
    public static String generateFilepath(String title, String format, String folder) {
        // A null or "jpeg" format gives ".jpg", "mpeg4" gives ".mp4" and "nv21" gives ".nv21", all
        // case-insensitive. Any other format gives ".raw". For example, ("IMG_1", "NV21", "/d")
        // gives "/d/IMG_1.nv21".
        String suffix = ".jpg";
        if (format != null && !format.equalsIgnoreCase("jpeg")) {
            if (format.equalsIgnoreCase("mpeg4")) {
                suffix = ".mp4";
            } else if (format.equalsIgnoreCase("nv21")) {
                suffix = ".nv21";
            } else {
                suffix = ".raw";
            }
        }
        return folder + '/' + title + suffix;
    }

    /**
     * No delimiter is added after the camera ID prefix because getCameraIdPrefix already ends with
     * "_". For example, prefix "0_" and suffix "_b" give "IMG_0_" + date + "_b.jpg".
     */
    public static String generateImageFilename(String cameraIdPrefix, String cameraTypeSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append("IMG");
        sb.append(FILENAME_DELIMITER).append(cameraIdPrefix);
        sb.append(formatDate(new Date()));
        sb.append(cameraTypeSuffix);
        sb.append(".jpg");

        return sb.toString();
    }

    public static String generateName(long tsSeconds) {
        // The argument is in seconds and is multiplied by 1000 for Date's milliseconds. The long
        // arithmetic keeps this from overflowing.
        return "IMG" + FILENAME_DELIMITER + formatDate(new Date(tsSeconds * 1000));
    }

    static String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    public static String generateVideoFilename(String cameraIdPrefix, String cameraTypeSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append("VID");
        sb.append(FILENAME_DELIMITER).append(cameraIdPrefix);
        sb.append(formatDate(new Date()));
        sb.append(cameraTypeSuffix);
        sb.append(".mp4");

        return sb.toString();
    }

    /**
     * Reads the digits between the last "BURST" and the next '.'. "IMG_x_BURST03.jpg" gives 3. It
     * returns -1 when there is no marker, no dot after it, or the text between them is not an
     * integer, including when it is empty, as in "BURST.jpg". A null filename throws
     * NullPointerException.
     */
    public static int getBurstCountFromFilename(String filename) {
        int lastBurstFrom = filename.lastIndexOf(BURST_SUFFIX);
        if (lastBurstFrom < 0) {
            return -1;
        } else {
            int countBegin = lastBurstFrom + BURST_SUFFIX.length();
            int countEnd = filename.indexOf('.', countBegin);
            if (countEnd < 0) {
                return -1;
            }
            try {
                return Integer.valueOf(filename.substring(countBegin, countEnd));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    static String getBurstSuffix(int number) {
        // The number is zero-padded to at least two digits, so 3 gives "_BURST03". Values of 100
        // or more print in full, and getBurstCountFromFilename still parses them.
        return String.format(Locale.US, "%s%s%02d", FILENAME_DELIMITER, BURST_SUFFIX, number);
    }

    public static String getCameraIdPrefix(String cameraId) {
        return cameraId + FILENAME_DELIMITER;
    }

    public static String getCameraTypeSuffix(boolean isRear) {
        // Gives "_b" for the rear camera and "_m" otherwise.
        return FILENAME_DELIMITER + (isRear? "b" : "m");
    }

    public static String getCounterSuffix(int counter) {
        // 7 gives "_07".
        return String.format(Locale.US, "%s%02d", FILENAME_DELIMITER, counter);
    }

    public static String getImageSizeSuffix(int width, int height) {
        // (1920, 1080) gives "_1920x1080".
        return String.format(Locale.US, "%s%dx%d", FILENAME_DELIMITER, width, height);
    }

    public static long getMaxFilesize() {
        File myFile = new File("/mnt/sdcard/DCIM/Camera");
        // The folder is created first so StatFs has an existing path to query. The mkdirs result
        // is not checked.
        myFile.mkdirs();
        StatFs stat = new StatFs("/mnt/sdcard/DCIM/Camera");
        long freeSpace = stat.getAvailableBytes();
        // Returns whichever is smaller, the free bytes or the 4,000,000,000-byte cap.
        return Math.min(freeSpace, FILE_SIZE_LIMIT_BYTES);
    }

    public static String getNv21DumpSuffix(boolean isRear, int width, int height) {
        // (true, 640, 480) gives "_b_640x480".
        return getCameraTypeSuffix(isRear) + getImageSizeSuffix(width, height);
    }

    @WorkerThread
    @Override public void run() {
        // Passed to onThumbnailAvailable as the thumbnail's timestamp.
        final long startMs = System.currentTimeMillis();
        ImageBytes bytes;
        try {
            // An IllegalStateException from the conversion or thumbnail step is caught below. It
            // is reported only when a file write was requested.
            bytes = frame.getImageBytes(mBitmapManager);
            // Generate thumbnail first
            if (mScaledBitmapSize != null && mListener != null && bytes.imageFormat == ImageFormat.JPEG) {
                Bitmap thumbnail = Utils.decodeThumbnail(bytes.buffer, bytes.byteCount, mScaledBitmapSize.getWidth(), mScaledBitmapSize.getHeight());
                if (thumbnail != null) {
                    thumbnail = Utils.rotateBitmap(thumbnail, frame.getRotation());
                    mListener.onThumbnailAvailable(thumbnail, startMs);
                }
            }

            if (!mWriteToFile) {
                return;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error trying to convert and save frame");
            e.printStackTrace();
            if (mListener != null && mWriteToFile) {
                mListener.onImageSaveFailed();
            }
            return;
        }

        try {
            OutputStream output = null;
            String filePath = null;
            boolean writeFailed = false;
            try {
                if (mUri == null) {
                    // Without a frame title, the name comes from the current second. Two untitled
                    // frames with the same prefix and suffix saved in the same second get the same
                    // path.
                    String title = frame.getTitle() == null ? generateName(System.currentTimeMillis() / 1000) : frame.getTitle();
                    String prefix = frame.getTitlePrefix() == null ? "" : frame.getTitlePrefix();
                    String suffix = frame.getTitleSuffix() == null ? "" : frame.getTitleSuffix();

                    title = prefix + title + suffix;

                    String dumpFormat = "jpeg";
                    switch (bytes.imageFormat) {
                        case ImageFormat.JPEG:
                            break;
                        case ImageFormat.NV21:
                            dumpFormat = "nv21";
                            break;
                        default:
                            Log.w(TAG, "Image bytes format of " + bytes.imageFormat + " is not JPEG or NV21");
                            // Formats other than JPEG and NV21 end the run with no file; the
                            // finally block reports the failure.
                            return;
                    }

                    // Debug dumps go to a separate folder. A failed mkdirs is only logged, and the
                    // open below then likely fails and is reported.
                    if (frame.isDebugDump()) {
                        String dirPath = "/mnt/sdcard/CameraDump";
                        File dir = new File(dirPath);
                        if (!dir.exists()) {
                            if (!dir.mkdirs()) {
                                Log.w(TAG, "Cannot create folder: " + dir.getAbsolutePath());
                            }
                        }
                        filePath = generateFilepath(title, dumpFormat, dirPath);
                    } else {
                        filePath = generateFilepath(title, dumpFormat);
                    }

                    // Kept in mUri so that the finally block, the callbacks and the scan all use
                    // the same target.
                    mUri = Uri.fromFile(new File(filePath));
                } else {
                    filePath = mUri.getPath();
                }
                // If opening throws, output stays null and the finally block reports the failure.
                output = mContentResolver.openOutputStream(mUri);

                // YUV dumps and bytes that already carry EXIF are written unchanged. Otherwise the
                // bytes go through the frame's EXIF object, which writes them to the output.
                if (frame.isYuvDump() || frame.isExifEncoded()) {
                    output.write(bytes.buffer, 0, bytes.byteCount);
                } else {
                    ByteArrayInputStream in = new ByteArrayInputStream(bytes.buffer, 0, bytes.byteCount);
                    frame.getExif().writeExif(in, output);
                }
            } catch (IOException e) {
                e.printStackTrace();
                writeFailed = true;
            } finally {
                // Callbacks, XMP and scanning happen only if a stream was opened. They are skipped,
                // and the failure is reported, when no stream was opened or writing or closing
                // threw IOException.
                if (output == null) {
                    if (mListener != null) {
                        mListener.onImageSaveFailed();
                    }
                } else {
                    try {
                        output.close();
                        // The stream is closed first, and only then is a write failure rethrown.
                        // The catch below then reports it once.
                        if (writeFailed) {
                            throw new IOException("Image bytes were not fully written");
                        }
                        // XMP is added by path after the stream is closed, so it works on the
                        // complete file. Its result is only logged.
                        if (frame.getXmpMeta()!=null) {
                            Log.i(TAG,"inject xmp meta");
                            boolean b = XmpUtil.writeXMPMeta(filePath, frame.getXmpMeta());
                            Log.i(TAG,"writing xmp returned: "+b);
                        }
                        Log.i(TAG, "file written to " + mUri);
                        // onImageSaved fires before the media scan, so onImageAddedToMediaStore,
                        // if it comes, arrives later.
                        if (mListener != null) {
                            mListener.onImageSaved(mUri);
                        }
                        if (mAddToMediaStore) {
                            mMediaProviderManager.scanFile(MediaItem.TYPE_IMAGE, mUri.getPath(), new MediaProviderManager.MediaScanListener() {
                                @Override
                                public void onMediaItemAvailable(@NonNull MediaItem mediaItem) {
                                    if (mListener != null) {
                                        mListener.onImageAddedToMediaStore(mediaItem);
                                    }
                                }

                                @Override
                                public void onMediaItemCorrupt(@NonNull String mediaPath) {

                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.onImageSaveFailed();
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the write stage is only logged. No failure callback is
            // made for it.
            Log.e(TAG, "Error trying to convert and save frame");
            e.printStackTrace();
        }
    }

    public void setAddToMediaStore(boolean addToMediaStore) {
        mAddToMediaStore = addToMediaStore;
    }

    public void setThumbnailSize(int width, int height) {
        // Only has an effect if set before run() and a listener is present.
        mScaledBitmapSize = new Size(width, height);
    }

    public void setUri(Uri uri) {
        // A Uri set here is written as given, and the generated name and folder are skipped.
        mUri = uri;
    }

    public void setWriteToFile(boolean writeToFile) {
        mWriteToFile = writeToFile;
    }
}
