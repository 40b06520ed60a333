/*
 * Builds and fills the info card shown for a MediaItem. createInfoView inflates the card and seeds
 * a MediaInfo from the item's provider fields. For local items it hands a MediaInfoRetriever to
 * the activity executor, which fills gaps from EXIF (images) or MediaMetadataRetriever (videos).
 * The retriever then posts an InfoViewPopulator through the activity UI helper, and when
 * coordinates are known it also submits ReverseGeocodeRunnable, which may post a second populator
 * with a resolved address. Each populator clears the rows below the title before adding rows from
 * the shared MediaInfo, so repeated runs replace rows instead of stacking them.
 */
package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivodor.klik.exif.ExifInterface;
import com.brivodor.klik.exif.ExifTag;
import com.brivodor.klik.exif.Rational;
import com.brivodor.klik.mediaprovider.MediaItem;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with static methods for building and populating info view card for {@link MediaItem}.
 */
public class InfoView {

    private static final String TAG = "KLIK>" + InfoView.class.getSimpleName();

    /**
     * Rows fill the container width and share one fixed height from the info_row_height dimension;
     * every addView call in populateUi pairs a row with a fresh instance from here.
     */
    private static LinearLayout.LayoutParams createLP(MainActivity activity) {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.info_row_height));
    }

    /**
     * Inflates a row with no parent, so its layout params come from createLP when populateUi adds
     * it to the container.
     */
    private static View createRow(
            MainActivity activity, int iconRes, String text1, String text2) {
        View rowView = LayoutInflater
                .from(activity)
                .inflate(R.layout.info_row, null);
        ((ImageView) rowView.findViewById(R.id.info_icon)).setImageResource(iconRes);
        TextView t1 = rowView.findViewById(R.id.info_text1);
        TextView t2 = rowView.findViewById(R.id.info_text2);
        t1.setText(text1);
        t2.setText(text2);
        // Selecting the TextViews is what lets marquee ellipsizing scroll, if the row layout
        // enables it.
        t1.setSelected(true);
        t2.setSelected(true);
        return rowView;
    }

    /**
     * Mutable snapshot of what the card shows. It is seeded from provider fields, then written by
     * the retriever and geocoder and read by each populator. Sentinels mark missing data: a null
     * date, -1 or 0 sizes, NaN coordinates and a null address.
     */
    private static class MediaInfo {
        private MediaItem mediaItem;
        private Date date;
        private String title;
        private long width;
        private long height;
        private long fileSize;
        private String cameraSettings;
        private long durationMs;
        private double latitude;
        private double longitude;
        private String address;

        private MediaInfo(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
            // The provider reports -1 for an unknown creation time; null here lets the retriever
            // fall back to EXIF or container metadata.
            date = (mediaItem.getDateCreated() != -1) ? new Date(mediaItem.getDateCreated()) : null;
            title = mediaItem.getTitle();
            if (title == null) {
                title = mediaItem.getUri().toString();
            }
            // Stored dimensions are pre-rotation, so a quarter-turn swaps them: orientation 90
            // with width 4000 and height 3000 gives a displayed width of 3000 and height of 4000.
            switch (mediaItem.getOrientation()) {
                case 90:
                case 270:
                    width = mediaItem.getHeight();
                    height = mediaItem.getWidth();
                    break;
                default:
                    width = mediaItem.getWidth();
                    height = mediaItem.getHeight();
            }
            fileSize = mediaItem.getFileSize();
            durationMs = mediaItem.getVideoLengthMs();
            // Starting with an empty string lets populateUi test the length without a null check
            // for videos and remote items.
            cameraSettings = "";
            latitude = mediaItem.getLatitude();
            longitude = mediaItem.getLongitude();
            // A 0,0 pair is treated as no location. NaN is the marker the retriever checks before
            // reading coordinates from the file.
            if (Double.compare(latitude, 0) == 0 && Double.compare(longitude, 0) == 0) {
                latitude = Double.NaN;
                longitude = Double.NaN;
            }
        }
    }

    /**
     * Release failures are logged and swallowed so that cleanup cannot abort the worker task that
     * calls this.
     */
    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception ex) {
            Log.w(TAG, "Could not release metadata retriever", ex);
        }
    }

    /**
     * Maps a missing tag or unreadable value to -1, the same unknown marker MediaInfo uses, so
     * populateUi's positive-size check skips it.
     */
    private static long getLongFromExif(ExifTag tag) {
        return (tag != null) ? tag.getValueAsLong(-1) : -1;
    }

    /**
     * Runs on the executor after coordinates are known. It turns them into an address line and
     * then posts a repopulation of the card.
     */
    private final static class ReverseGeocodeRunnable implements Runnable {

        private final MainActivity activity;
        private final MediaInfo mediaInfo;
        private final View infoView;

        ReverseGeocodeRunnable(MainActivity activity, MediaInfo mediaInfo, View infoView) {
            this.activity = activity;
            this.mediaInfo = mediaInfo;
            this.infoView = infoView;
        }

        @Override
        public void run() {
            Geocoder geocoder = new Geocoder(this.activity);
            try {
                // At most one result is requested; only the first address is used.
                List<Address> addresses = geocoder.getFromLocation(
                        this.mediaInfo.latitude, this.mediaInfo.longitude, 1);
                if (addresses.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    Address address = addresses.get(0);
                    String houseNumber = address.getSubThoroughfare();
                    String street = address.getThoroughfare();
                    String city = address.getLocality();
                    String state = address.getAdminArea();
                    String country = address.getCountryName();
                    // Present parts are joined most-specific first: house number, street,
                    // locality, admin area, country. Each part except the country is followed by
                    // ", ".
                    if (houseNumber != null) sb.append(houseNumber).append(", ");
                    if (street != null) sb.append(street).append(", ");
                    if (city != null) sb.append(city).append(", ");
                    if (state != null) sb.append(state).append(", ");
                    if (country != null) sb.append(country);
                    // If no part is present, the coordinate text set by the retriever stays as the
                    // address.
                    if (sb.length() > 0) {
                        this.mediaInfo.address = sb.toString();
                    }
                }
                // The UI update is posted only on success; when the geocoder throws, the card
                // keeps the coordinate display posted earlier.
                this.activity.getUi()
                        .runOnUi(new InfoViewPopulator(this.activity, this.mediaInfo, this.infoView));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Retrieves information about a MediaItem.
     */
    private static class MediaInfoRetriever implements Runnable {

        /**
         * The media item is cached from the MediaInfo so the branches below can read it without
         * going through mInfo.
         */
        private final MainActivity mActivity;
        private final MediaInfo mInfo;
        private final MediaItem mMediaItem;
        private final View mInfoView;

        private MediaInfoRetriever(MainActivity activity, MediaInfo mediaInfo, View infoView) {
            mActivity = activity;
            mInfo = mediaInfo;
            mMediaItem = mediaInfo.mediaItem;
            mInfoView = infoView;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void run() {
            // Images are read through EXIF and videos through MediaMetadataRetriever. Any other
            // type skips extraction but is still populated from provider fields.
            switch (mMediaItem.getType()) {
                case MediaItem.TYPE_IMAGE:
                    ExifInterface exif = new ExifInterface();
                    // The stream is closed by try-with-resources even when parsing throws.
                    try (InputStream input = mMediaItem.getInputStream(mActivity)) {
                        exif.readExif(input);
                    } catch (IOException | IllegalArgumentException ex) {
                        // On a read failure the EXIF data is cleared and extraction continues, so
                        // provider fields still reach the card.
                        exif.clearExif();
                        ex.printStackTrace();
                    }

                    // EXIF dates are read only when the provider gave none. Tags are tried in
                    // order: DATE_TIME, then DIGITIZED, then ORIGINAL.
                    if (mInfo.date == null) {
                        ExifTag tag = exif.getTag(ExifInterface.TAG_DATE_TIME);
                        if (tag == null) {
                            tag = exif.getTag(ExifInterface.TAG_DATE_TIME_DIGITIZED);
                        }
                        if (tag == null) {
                            tag = exif.getTag(ExifInterface.TAG_DATE_TIME_ORIGINAL);
                        }
                        if (tag != null) {
                            String value = tag.getValueAsString();
                            try {
                                // EXIF stores local time as colon-separated date and time. It is
                                // parsed in the default zone, and a parse failure leaves the date
                                // null, so no date row appears.
                                mInfo.date = (new SimpleDateFormat("yyyy:MM:dd kk:mm:ss")).parse(value);
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // EXIF pixel dimensions are pre-rotation; a 90 or 270 orientation routes each
                    // one to the opposite displayed axis.
                    int orientation = ExifUtil.getOrientation(exif);
                    boolean flipped = orientation == 90 || orientation == 270;

                    // Both flags are taken before any write. With a flipped orientation the width
                    // step writes mInfo.height, and rechecking afterwards would skip the height
                    // step and leave the width at -1.
                    boolean widthUnknown = mInfo.width == -1;
                    boolean heightUnknown = mInfo.height == -1;
                    if (widthUnknown) {
                        // PixelXDimension is preferred over ImageWidth; a flipped image with
                        // PixelX 4000 stores 4000 as the displayed height.
                        ExifTag tag = exif.getTag(ExifInterface.TAG_PIXEL_X_DIMENSION);
                        if (tag == null) {
                            tag = exif.getTag(ExifInterface.TAG_IMAGE_WIDTH);
                        }
                        if (flipped) {
                            mInfo.height = getLongFromExif(tag);
                        } else {
                            mInfo.width = getLongFromExif(tag);
                        }
                    }

                    if (heightUnknown) {
                        ExifTag tag = exif.getTag(ExifInterface.TAG_PIXEL_Y_DIMENSION);
                        if (tag == null) {
                            tag = exif.getTag(ExifInterface.TAG_IMAGE_LENGTH);
                        }
                        if (flipped) {
                            mInfo.width = getLongFromExif(tag);
                        } else {
                            mInfo.height = getLongFromExif(tag);
                        }
                    }

                    // Each camera setting present is formatted through its string resource and
                    // followed by the delimiter. Flash comes last and adds none.
                    String delimiter = mActivity.getString(R.string.info_delimiter);
                    StringBuilder sb = new StringBuilder();
                    ExifTag exifTag = exif.getTag(ExifInterface.TAG_F_NUMBER);
                    if (exifTag != null) {
                        sb.append(String.format(mActivity.getString(R.string.info_aperture_format),
                                exifTag.getValueAsRational(1).toDouble()))
                                .append(delimiter);
                    }
                    exifTag = exif.getTag(ExifInterface.TAG_EXPOSURE_TIME);
                    if (exifTag != null) {
                        // Exposure time is shown as the reciprocal denominator: 1/250 s is 0.004
                        // s, and 1 / 0.004 rounds to 250.
                        double shutterSpeed = 1.0 / exifTag.getValueAsRational(1).toDouble();
                        sb.append(String.format(mActivity.getString(R.string.info_shutter_speed_format),
                                Math.round(shutterSpeed)))
                                .append(delimiter);
                    }
                    exifTag = exif.getTag(ExifInterface.TAG_FOCAL_LENGTH);
                    if (exifTag != null) {
                        sb.append(String.format(mActivity.getString(R.string.info_focal_length_format),
                                exifTag.getValueAsRational(1).toDouble()))
                                .append(delimiter);
                    }
                    // ISO and white balance read the first integer value, with 0 as the default if
                    // it can't be read.
                    exifTag = exif.getTag(ExifInterface.TAG_ISO_SPEED_RATINGS);
                    if (exifTag != null) {
                        sb.append(String.format(mActivity.getString(R.string.info_iso_format),
                                exifTag.getValueAsInt(0))).append(delimiter);
                    }
                    exifTag = exif.getTag(ExifInterface.TAG_WHITE_BALANCE);
                    if (exifTag != null) {
                        // A white balance value of 0 is shown as auto; any other value is shown as
                        // manual.
                        sb.append(String.format(mActivity.getString(R.string.info_wb_format),
                                (exifTag.getValueAsInt(0) == 0) ?
                                        mActivity.getString(R.string.info_wb_auto) :
                                        mActivity.getString(R.string.info_wb_manual)))
                                .append(delimiter);
                    }
                    exifTag = exif.getTag(ExifInterface.TAG_FLASH);
                    if (exifTag != null) {
                        // Only bit 0 of the flash value, whether the flash fired, is shown: 9
                        // gives yes (9 & 1 = 1), 16 gives no.
                        sb.append(String.format(mActivity.getString(R.string.info_flash_format),
                                ((exifTag.getValueAsInt(0) & 1) == 1) ?
                                        mActivity.getString(R.string.yes) :
                                        mActivity.getString(R.string.no)));
                    }
                    mInfo.cameraSettings = sb.toString();

                    // EXIF GPS is used only when the provider supplied no coordinates.
                    if (Double.isNaN(mInfo.latitude)) {
                        exifTag = exif.getTag(ExifInterface.TAG_GPS_LATITUDE);
                        if (exifTag != null) {
                            Rational[] r = exifTag.getValueAsRationals();
                            // Degrees, minutes and seconds are summed into decimal degrees: 37,
                            // 46, 30 gives 37 + 0.7667 + 0.0083 = 37.775.
                            mInfo.latitude = r[0].toDouble() + r[1].toDouble() / 60 + r[2].toDouble() / 3600;
                            if ((exifTag = exif.getTag(ExifInterface.TAG_GPS_LATITUDE_REF)) != null) {
                                // A reference containing S (or W for longitude below) flips the
                                // sign, since EXIF stores magnitudes only.
                                if (exifTag.forceGetValueAsString().contains("S")) {
                                    mInfo.latitude = -1.0 * mInfo.latitude;
                                }
                            }
                        }
                    }
                    if (Double.isNaN(mInfo.longitude)) {
                        exifTag = exif.getTag(ExifInterface.TAG_GPS_LONGITUDE);
                        if (exifTag != null) {
                            Rational[] r = exifTag.getValueAsRationals();
                            mInfo.longitude = r[0].toDouble() + r[1].toDouble() / 60 + r[2].toDouble() / 3600;
                            if ((exifTag = exif.getTag(ExifInterface.TAG_GPS_LONGITUDE_REF)) != null) {
                                if (exifTag.forceGetValueAsString().contains("W")) {
                                    mInfo.longitude = -1.0 * mInfo.longitude;
                                }
                            }
                        }
                    }
                    break;

                case MediaItem.TYPE_VIDEO:
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        // An unreadable source releases the retriever and ends the task here, so
                        // the populate step below is not reached.
                        mmr.setDataSource(mActivity, mMediaItem.getUri());
                    } catch (Exception ex) {
                        Log.e(TAG, "Bad video file - " + mMediaItem,  ex);
                        releaseRetriever(mmr);
                        return;
                    }
                    // Container dates take the compact ISO form: date, a literal T, time, a
                    // fraction after a literal dot, and a zone offset X.
                    if (mInfo.date == null) {
                        String timestamp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                        if (timestamp != null) {
                            try {
                                mInfo.date = (new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSSX"))
                                        .parse(timestamp);
                            } catch (ParseException ex) {
                                Log.w(TAG, "Could not parse video timestamp: " + timestamp);
                            }
                        }
                    }
                    if (mInfo.title == null) {
                        mInfo.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    }
                    // Both dimensions are replaced together, and only when both strings are
                    // present.
                    if (mInfo.width <= 0 || mInfo.height <= 0) {
                        String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        if (widthStr != null && heightStr != null) {
                            mInfo.width = Long.valueOf(widthStr);
                            mInfo.height = Long.valueOf(heightStr);
                        }
                    }
                    if (mInfo.fileSize <= 0) {
                        // If the provider size is missing, the size is measured by reading the
                        // whole stream in 8 KiB chunks and summing byte counts, so the cost grows
                        // with the file size.
                        try (InputStream input = mMediaItem.getInputStream(mActivity)) {
                            long size = 0;
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = input.read(buf)) != -1) {
                                size += n;
                            }
                            mInfo.fileSize = size;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The container duration string is in milliseconds, the same unit as the
                    // provider value.
                    if (mInfo.durationMs <= 0) {
                        String videoDurationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (videoDurationMs != null) {
                            mInfo.durationMs = Long.valueOf(videoDurationMs);
                        }
                    }
                    if (Double.isNaN(mInfo.latitude) || Double.isNaN(mInfo.longitude)) {
                        String locationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                        if (locationStr != null) {
                            // Only two signed decimals, with or without the ISO 6709 closing
                            // '/', match. For example, "+37.7750-122.4183/" gives 37.775 and
                            // -122.4183. Any other shape leaves the location as NaN.
                            Pattern p = Pattern.compile("([+-]\\d+\\.\\d+)([+-]\\d+\\.\\d+)/?");
                            Matcher m = p.matcher(locationStr);
                            if (m.matches()) {
                                mInfo.latitude = Float.valueOf(m.group(1));
                                mInfo.longitude = Float.valueOf(m.group(2));
                            }
                        }
                    }
                    releaseRetriever(mmr);
                    break;
            }

            // Exactly one initial populator is posted: the coordinate branch posts its own and
            // sets this flag so the fallback below is skipped.
            boolean multUiUpdate = false;
            if (!Double.isNaN(mInfo.latitude) && !Double.isNaN(mInfo.longitude)) {
                // The coordinate text is stored as the address first, so the card shows a location
                // at once and keeps it if geocoding finds nothing.
                mInfo.address = String.format(mActivity.getString(R.string.info_location_format),
                        mInfo.latitude, mInfo.longitude);
                multUiUpdate = true;
                // The populator is posted before geocoding is submitted, so the coordinate display
                // can appear while the lookup is still running.
                mActivity.getUi().runOnUi(new InfoViewPopulator(mActivity, mInfo, mInfoView));
                mActivity.getExecutor().submit(new ReverseGeocodeRunnable(mActivity, mInfo, mInfoView));
            }

            if (!multUiUpdate) {
                mActivity.getUi().runOnUi(new InfoViewPopulator(mActivity, mInfo, mInfoView));
            }
        }
    }

    /**
     * Rebuilds the card rows from the MediaInfo's current state; it may run twice for one card,
     * once with coordinates and once with an address.
     */
    private static class InfoViewPopulator implements Runnable {
        private final MainActivity mActivity;
        private final MediaInfo mInfo;
        private final View mView;

        InfoViewPopulator(MainActivity activity, MediaInfo info, View view) {
            mActivity = activity;
            mInfo = info;
            mView = view;
        }

        @Override
        public void run() {
            // Clearing first keeps a second populator run from duplicating rows.
            clearInfo(mView);
            populateUi(mInfo, mView, mActivity);
        }
    }

    /**
     * Removes every child after the title view; the loop stays at one index because each removal
     * shifts later children down. If the title is not a direct child, indexOfChild gives -1 and
     * every row is removed.
     */
    private static void clearInfo(View view) {
        ViewGroup container = (ViewGroup) view.findViewById(R.id.info_rows_container);
        int pos = container.indexOfChild(container.findViewById(R.id.title)) + 1;
        while (pos < container.getChildCount()) {
            container.removeViewAt(pos);
        }
    }

    /**
     * Appends rows below the title in a fixed order: date, title with size, camera settings,
     * duration, location. Every row except title and size is added only when its data is present.
     */
    private static void populateUi(MediaInfo info, View view, MainActivity activity) {
        LinearLayout container = (LinearLayout) view.findViewById(R.id.info_rows_container);
        if (info.date != null) {
            // Dates use the first configured locale so month and day names follow the device
            // language.
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            String date = (new SimpleDateFormat(activity.getString(R.string.info_date_format),
                    locale)).format(info.date);
            String time = (new SimpleDateFormat(activity.getString(R.string.info_time_format),
                    locale)).format(info.date);
            container.addView(createRow(activity, R.drawable.ic_info_date, date, time),
                    createLP(activity));
        }

        String delimiter = activity.getString(R.string.info_delimiter);
        StringBuilder sb = new StringBuilder();
        // Size text is "dimensions, delimiter, file size"; dimensions need both sides positive,
        // while a file size of 0 is still shown.
        if (info.width > 0 && info.height > 0) {
            sb.append(String.format(activity.getString(R.string.info_image_size_format),
                    info.width, info.height)).append(delimiter);
        }
        if (info.fileSize >= 0) {
            sb.append(Formatter.formatFileSize(activity, info.fileSize));
        }
        container.addView(createRow(activity, (info.mediaItem.isVideo() ?
                R.drawable.ic_info_video : R.drawable.ic_info_image), info.title,
                (sb.length() > 0) ? sb.toString() : ""), createLP(activity));

        // The camera row is shown only for images whose retriever found at least one setting.
        if (info.mediaItem.isImage() && info.cameraSettings.length() != 0) {
            container.addView(createRow(activity, R.drawable.ic_info_camera_settings,
                    activity.getResources().getString(R.string.info_camera),
                    info.cameraSettings), createLP(activity));
        }

        if (info.durationMs > 0) {
            container.addView(createRow(activity, R.drawable.ic_info_duration,
                    activity.getResources().getString(R.string.info_video_duration),
                    Utils.getFormattedDuration(activity, info.durationMs)),
                    createLP(activity));
        }
        // A location row appears for an address alone, or for two valid coordinates formatted on
        // the fly.
        if (info.address != null || ((!Double.isNaN(info.latitude)) && (!Double.isNaN(info.longitude)))) {
            String location = (info.address != null) ? info.address :
                    String.format(activity.getString(R.string.info_location_format),
                            info.latitude, info.longitude);
            View row = createRow(activity, R.drawable.ic_info_location,
                    activity.getResources().getString(R.string.info_location), location);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.US keeps a dot as the decimal mark in the URI; 37.775, -122.4183
                    // becomes "geo:37.775000,-122.418300".
                    Uri gmmIntentUri = Uri.parse(String.format(Locale.US,
                            "geo:%f,%f", info.latitude, info.longitude));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // The intent is bound to the single package named here rather than any app
                    // that handles geo URIs.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    activity.startActivity(mapIntent);
                }
            });
            container.addView(row, createLP(activity));
        }
    }

    /**
     * Returns a card inflated for the given orientation without attaching it to the parent; the
     * caller adds it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static View createInfoView(final MainActivity activity, ViewGroup parent,
                                      final MediaItem mediaItem, boolean landscape) {
        View infoView = LayoutInflater
                .from(activity)
                .inflate((landscape ? R.layout.info_media_land : R.layout.info_media), parent, false);

        // Ensure that taps on background for info card do nothing.
        infoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The close button reuses the activity's back handling instead of removing the card
        // itself.
        infoView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Provider fields are captured on the calling thread before any background work starts.
        MediaInfo info = new MediaInfo(mediaItem);
        if (mediaItem.isLocal()) {
            // Local items get extraction on the executor; it posts the populator itself, so
            // nothing is drawn here.
            activity.getExecutor().execute(new MediaInfoRetriever(activity, info, infoView));
        } else {
            // Non-local items are populated at once from provider fields alone, with no file
            // reading and no reverse geocoding.
            populateUi(info, infoView, activity);
        }

        return infoView;
    }
}
