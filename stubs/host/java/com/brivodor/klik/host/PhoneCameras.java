// Stands in for the phone's camera hardware under Robolectric: what the camera service reports
// of the phone's three cameras, "0" rear colour, "1" front and "2" rear mono.
package com.brivodor.klik.host;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The characteristics of the phone's cameras. The rear pair is a 12 MP colour and a 12 MP mono
 * sensor sharing a dual-camera calibration, with private and YUV reprocessing; the colour camera
 * has the flash and 120 fps video. The front camera is a 5 MP fixed-focus sensor.
 */
final class PhoneCameras {
    static final String[] IDS = {"0", "1", "2"};

    private static final CameraCharacteristics.Key<byte[]> DUALCAM_CALIBRATION =
            new CameraCharacteristics.Key<>(
                    "org.quateza.qcamera3.dualcam_calib_meta_data.dualcam_calib_meta_data_blob",
                    byte[].class);

    // The HAL's pixel formats in stream configurations.
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;
    private static final int HAL_YCBCR_420_888 = 0x23;

    private static final Size REAR_SENSOR = new Size(4000, 3000);
    private static final Size FRONT_SENSOR = new Size(2592, 1944);
    private static final Size[] REAR_SIZES = {REAR_SENSOR, new Size(3840, 2160),
            new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(1280, 720),
            new Size(640, 480), new Size(320, 240), new Size(176, 144)};
    private static final Size[] FRONT_SIZES = {FRONT_SENSOR, new Size(2560, 1440),
            new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720), new Size(640, 480),
            new Size(320, 240), new Size(176, 144)};

    private PhoneCameras() {
    }

    static CameraCharacteristics characteristics(String id) {
        boolean front = "1".equals(id);
        boolean colour = "0".equals(id);
        Size sensor = front ? FRONT_SENSOR : REAR_SENSOR;
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, front
                ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, sensor);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, sensor.getWidth(), sensor.getHeight()));
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES,
                new float[] {front ? 2.2f : 2.0f});
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                new float[] {front ? 2.9f : 4.4f});
        // A minimum focus distance of 0 marks a fixed-focus lens in camera2, which fits the front
        // camera's AF modes offering only OFF.
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, front ? 0f : 10f);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, colour);
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, front ? 4f : 8f);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                streamConfigurations(front ? FRONT_SIZES : REAR_SIZES, colour));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, colour
                ? new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                        CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                        CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[] {CameraMetadata.CONTROL_AE_MODE_OFF,
                        CameraMetadata.CONTROL_AE_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, front
                ? new Range[] {new Range<>(15, 30), new Range<>(30, 30)}
                : new Range[] {new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, front
                ? new int[] {CameraMetadata.CONTROL_AF_MODE_OFF}
                : new int[] {CameraMetadata.CONTROL_AF_MODE_OFF,
                        CameraMetadata.CONTROL_AF_MODE_AUTO,
                        CameraMetadata.CONTROL_AF_MODE_MACRO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, front ? 0 : 1);
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, front
                ? new int[] {CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF}
                : new int[] {CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                        CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        c.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                new int[] {CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF,
                        CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        c.set(CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS, front ? 0 : 1);
        // The last rear capability tells the pair apart: camera "0" reports constrained high-speed
        // video and camera "2" reports monochrome. Both keep reprocessing and one input stream.
        int rearCapability = colour
                ? CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO
                : CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME;
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, front
                ? new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE}
                : new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING,
                        rearCapability});
        if (!front) {
            c.set(DUALCAM_CALIBRATION, dualCameraCalibration());
        }
        return characteristics;
    }

    /**
     * JPEG, YUV and preview (SurfaceTexture) outputs at every size; 720p at 120 fps for
     * constrained high-speed video on the colour camera.
     */
    private static StreamConfigurationMap streamConfigurations(Size[] sizes, boolean highSpeed) {
        List<StreamConfiguration> outputs = new ArrayList<>();
        for (Size size : sizes) {
            // 0x21 is the HAL blob (JPEG), 0x22 is implementation-defined (SurfaceTexture and
            // other private outputs) and 0x23 is YUV_420_888. Each size gets all three, so the 9
            // rear sizes give 27 entries and the 8 front sizes give 24.
            for (int format : new int[] {HAL_BLOB, HAL_IMPLEMENTATION_DEFINED,
                    HAL_YCBCR_420_888}) {
                outputs.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(),
                        false));
            }
        }
        HighSpeedVideoConfiguration[] highSpeedConfigurations = highSpeed
                ? new HighSpeedVideoConfiguration[] {
                        new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                        new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4)}
                : new HighSpeedVideoConfiguration[0];
        // Only the output configurations and the high-speed entries are filled. The
        // min-frame-duration and stall-duration lists are empty, so unlike a real device no
        // per-size durations are reported.
        return new StreamConfigurationMap(outputs.toArray(new StreamConfiguration[0]),
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null,
                highSpeedConfigurations, null, false);
    }

    /**
     * The dual-camera calibration kept in the camera module's OTP memory, little-endian:
     * version, the colour and mono sensor sizes, their focal lengths in pixels, then the mono
     * camera's rotation (3x3) and translation (mm) relative to the colour camera.
     */
    private static byte[] dualCameraCalibration() {
        // The 76 bytes match what follows exactly: 4 for the version, 2 x 8 for the sizes, 2 x 4
        // for the focal lengths, 9 x 4 for the rotation and 3 x 4 for the translation.
        ByteBuffer blob = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        blob.putInt(1);
        for (int camera = 0; camera < 2; camera++) {
            // Both entries write REAR_SENSOR because the colour and mono sensors have the same
            // 4000 x 3000 size.
            blob.putInt(REAR_SENSOR.getWidth()).putInt(REAR_SENSOR.getHeight());
        }
        blob.putFloat(3520f).putFloat(3520f);
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        for (float value : identity) {
            blob.putFloat(value);
        }
        // The translation is -10 mm on the first axis and 0 on the other two, and it pairs with
        // the identity rotation written above.
        blob.putFloat(-10f).putFloat(0f).putFloat(0f);
        return blob.array();
    }
}
