package com.brivodor.klik;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.exif.ExifInterface;
import com.brivodor.klik.exif.ExifTag;
import com.brivodor.klik.exif.Rational;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fills an {@link ExifInterface} from what is known about a capture, and reads values back.
 */
class ExifUtil {
    /** EXIF flash bits: fired, and the mode in bits 3-4 */
    private static final int FLASH_FIRED = 0x01;
    private static final int FLASH_COMPULSORY = 0x08;
    private static final int FLASH_SUPPRESSED = 0x10;
    private static final int FLASH_AUTO = 0x18;
    private static final int FLASH_NO_FUNCTION = 0x20;

    private final ExifInterface mExif;

    ExifUtil(@NonNull ExifInterface exif) {
        mExif = exif;
    }

    /**
     * @return the rotation in degrees (0, 90, 180 or 270) that the orientation tag asks for;
     * 0 without the tag
     */
    static int getOrientation(@NonNull ExifInterface exif) {
        ExifTag tag = exif.getTag(ExifInterface.TAG_ORIENTATION);
        switch (tag != null ? tag.getValueAsInt(1) : 1) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @param width image width, before rotation
     * @param height image height, before rotation
     * @param rotation clockwise rotation in degrees needed to show the image upright
     * @param location where the image was taken; no GPS tags without it
     * @param result the capture's result, for the exposure tags; none without it
     */
    void populateExif(int width, int height, int rotation, @Nullable Location location,
            @Nullable TotalCaptureResult result) {
        mExif.setTagValue(ExifInterface.TAG_IMAGE_WIDTH, width);
        mExif.setTagValue(ExifInterface.TAG_IMAGE_LENGTH, height);
        mExif.setTagValue(ExifInterface.TAG_PIXEL_X_DIMENSION, width);
        mExif.setTagValue(ExifInterface.TAG_PIXEL_Y_DIMENSION, height);
        mExif.setTagValue(ExifInterface.TAG_ORIENTATION, getOrientationValue(rotation));

        String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
        mExif.setTagValue(ExifInterface.TAG_DATE_TIME, now);
        mExif.setTagValue(ExifInterface.TAG_DATE_TIME_ORIGINAL, now);
        mExif.setTagValue(ExifInterface.TAG_DATE_TIME_DIGITIZED, now);
        mExif.setTagValue(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
        mExif.setTagValue(ExifInterface.TAG_MODEL, Build.MODEL);

        if (result != null) {
            Long exposureNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureNs != null) {
                // In microseconds, which keeps the denominator within 32 bits
                mExif.setTagValue(ExifInterface.TAG_EXPOSURE_TIME,
                        new Rational(exposureNs / 1000, 1000000));
            }
            Float aperture = result.get(CaptureResult.LENS_APERTURE);
            if (aperture != null) {
                mExif.setTagValue(ExifInterface.TAG_F_NUMBER,
                        new Rational(Math.round(aperture * 100), 100));
            }
            Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            if (focalLength != null) {
                mExif.setTagValue(ExifInterface.TAG_FOCAL_LENGTH,
                        new Rational(Math.round(focalLength * 1000), 1000));
            }
            int iso = Utils.getEffectiveIso(result);
            if (iso > 0) {
                mExif.setTagValue(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);
            }
            Integer awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
            if (awbMode != null) {
                // 0 is auto, 1 manual
                mExif.setTagValue(ExifInterface.TAG_WHITE_BALANCE,
                        awbMode == CaptureResult.CONTROL_AWB_MODE_AUTO ? 0 : 1);
            }
            mExif.setTagValue(ExifInterface.TAG_FLASH, getFlashValue(result));
        }

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mExif.setTagValue(ExifInterface.TAG_GPS_LATITUDE, toDegreesMinutesSeconds(latitude));
            mExif.setTagValue(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            mExif.setTagValue(ExifInterface.TAG_GPS_LONGITUDE, toDegreesMinutesSeconds(longitude));
            mExif.setTagValue(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        }
    }

    /** @return the EXIF orientation value for a clockwise rotation in degrees */
    private static int getOrientationValue(int rotation) {
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 1;
        }
    }

    private static int getFlashValue(@NonNull TotalCaptureResult result) {
        Integer state = result.get(CaptureResult.FLASH_STATE);
        if (state != null && state == CaptureResult.FLASH_STATE_UNAVAILABLE) {
            return FLASH_NO_FUNCTION;
        }
        int flash = state != null && (state == CaptureResult.FLASH_STATE_FIRED
                || state == CaptureResult.FLASH_STATE_PARTIAL) ? FLASH_FIRED : 0;
        Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
        if (aeMode != null && aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
            flash |= FLASH_COMPULSORY;
        } else if (aeMode != null && (aeMode == CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH
                || aeMode == CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)) {
            flash |= FLASH_AUTO;
        } else {
            flash |= FLASH_SUPPRESSED;
        }
        return flash;
    }

    /**
     * @return the absolute value of a coordinate as degrees, minutes and seconds (to a
     * thousandth of a second)
     */
    private static Rational[] toDegreesMinutesSeconds(double coordinate) {
        long thousandths = Math.round(Math.abs(coordinate) * 3600 * 1000);
        return new Rational[]{
                new Rational(thousandths / 3600000, 1),
                new Rational(thousandths / 60000 % 60, 1),
                new Rational(thousandths % 60000, 1000)
        };
    }
}
