/*
 * Holds one integer temperature per sensor: 21 thermal zones at indices 0 to 20 and two camera
 * sensors at 21 and 22. from parses a raw byte array into such an int array, which callers then
 * pass to the constructor. getTemperature reads one entry with bounds checks, and
 * sensorNameFromIndex turns an index into a readable label. The TempSensor annotation lists the 23
 * valid indices so lint can check callers.
 */
package com.brivodor.klik.thermal;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents temperatures of the thermal zones and camera sensors.
 */
public class ThermalData {

    public static final int ZONE_0 = 0;
    public static final int ZONE_1 = 1;
    public static final int ZONE_2 = 2;
    public static final int ZONE_3 = 3;
    public static final int ZONE_4 = 4;
    public static final int ZONE_5 = 5;
    public static final int ZONE_6 = 6;
    public static final int ZONE_7 = 7;
    public static final int ZONE_8 = 8;
    public static final int ZONE_9 = 9;
    public static final int ZONE_10 = 10;
    public static final int ZONE_11 = 11;
    public static final int ZONE_12 = 12;
    public static final int ZONE_13 = 13;
    public static final int ZONE_14 = 14;
    public static final int ZONE_15 = 15;
    public static final int ZONE_16 = 16;
    public static final int ZONE_17 = 17;
    public static final int ZONE_18 = 18;
    public static final int ZONE_19 = 19;
    public static final int ZONE_20 = 20;
    /**
     * Camera indices follow straight after the last zone, so the zone count and these two values
     * must change together.
     */
    public static final int CAMERA_0 = 21;
    public static final int CAMERA_1 = 22;

    private static final int NUM_THERMAL_ZONES_TEMPS = 21;
    private static final int NUM_CAMERA_TEMPS = 2;

    /**
     * 21 + 2 = 23 sensors, so a valid raw record is 23 * 4 = 92 bytes.
     */
    private static final int TOTAL_TEMP_SENSORS = NUM_THERMAL_ZONES_TEMPS + NUM_CAMERA_TEMPS;

    /**
     * Kept as handed in, so later changes to the caller's array show through; it may be null or
     * shorter than 23 entries, which getTemperature tolerates.
     */
    private final int[] mTempSensorValues;

    /** Construct thermal data with an array of temperatures indexed by {@link TempSensor} */
    public ThermalData(int[] sensorValues) {
        mTempSensorValues = sensorValues;
    }

    /** Parses the sensor temperatures from raw bytes holding one native-order int per sensor. */
    @NonNull
    public static int[] from(byte[] thermalTemps) throws InvalidThermalDataException {
        // Any length other than exactly 92 bytes is rejected, so a short or padded record never
        // yields partial values; a null array fails here with NullPointerException.
        if (thermalTemps.length != TOTAL_TEMP_SENSORS * Integer.BYTES) {
            throw new InvalidThermalDataException();
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(thermalTemps)
                .order(ByteOrder.nativeOrder());

        int i = 0;
        int[] sensorValues = new int[TOTAL_TEMP_SENSORS];

        // Because the length was checked, this loop always fills all 23 entries.
        while (i < TOTAL_TEMP_SENSORS && byteBuffer.hasRemaining()) {
            sensorValues[i] = parseIntFromByte(byteBuffer);
            i++;
        }

        return sensorValues;
    }

    private static int parseIntFromByte(@NonNull ByteBuffer buffer) {
        // Builds the int from four successive bytes with the first byte lowest: bytes 0x2C, 0x01,
        // 0x00, 0x00 give 0x012C = 300. Each mask strips the sign extension that get() brings, so
        // a byte 0xFF adds 255 and not -1; only the top byte can make the result negative.
        return  (buffer.get() & 0xff) |
                (buffer.get() << 8 & 0xff00) |
                (buffer.get() << 16 & 0xff0000) |
                (buffer.get() << 24 & 0xff000000);
    }

    @NonNull
    public static String sensorNameFromIndex(@TempSensor int sensor) {
        // Every case returns, so case order does not matter; any index outside 0 to 22 yields
        // "UNKNOWN_SENSOR".
        switch (sensor) {
            case CAMERA_0:
                return "CAMERA_0";
            case CAMERA_1:
                return "CAMERA_1";
            case ZONE_0:
                return "ZONE_0";
            case ZONE_1:
                return "ZONE_1";
            case ZONE_2:
                return "ZONE_2";
            case ZONE_3:
                return "ZONE_3";
            case ZONE_4:
                return "ZONE_4";
            case ZONE_5:
                return "ZONE_5";
            case ZONE_6:
                return "ZONE_6";
            case ZONE_7:
                return "ZONE_7";
            case ZONE_8:
                return "ZONE_8";
            case ZONE_9:
                return "ZONE_9";
            case ZONE_10:
                return "ZONE_10";
            case ZONE_11:
                return "ZONE_11";
            case ZONE_12:
                return "ZONE_12";
            case ZONE_13:
                return "ZONE_13";
            case ZONE_14:
                return "ZONE_14";
            case ZONE_15:
                return "ZONE_15";
            case ZONE_16:
                return "ZONE_16";
            case ZONE_17:
                return "ZONE_17";
            case ZONE_18:
                return "ZONE_18";
            case ZONE_19:
                return "ZONE_19";
            case ZONE_20:
                return "ZONE_20";
            default:
                return "UNKNOWN_SENSOR";
        }
    }

    /** Retrieves a temperature value for the given sensor. If the sensor is invalid an error
     *  temperature is returned. */
    public int getTemperature(@TempSensor int sensor) {
        int tempSensorValuesLength = mTempSensorValues != null ? mTempSensorValues.length : 0;
        // A read succeeds only when the index is within 0 to 22 and within the stored array; for
        // example, index 15 on a 10-entry array, or any index when the array is null, falls
        // through.
        if (sensor >= 0 && sensor <= CAMERA_1 && sensor < tempSensorValuesLength) {
            return mTempSensorValues[sensor];
        }

        // Integer.MIN_VALUE is the error temperature, so callers must test for it before treating
        // the result as a reading.
        return Integer.MIN_VALUE;
    }

    /**
     * This list must stay in step with the ZONE and CAMERA constants above.
     */
    @IntDef({
            ZONE_0,
            ZONE_1,
            ZONE_2,
            ZONE_3,
            ZONE_4,
            ZONE_5,
            ZONE_6,
            ZONE_7,
            ZONE_8,
            ZONE_9,
            ZONE_10,
            ZONE_11,
            ZONE_12,
            ZONE_13,
            ZONE_14,
            ZONE_15,
            ZONE_16,
            ZONE_17,
            ZONE_18,
            ZONE_19,
            ZONE_20,
            CAMERA_0,
            CAMERA_1,
    })
    public @interface TempSensor {
    }

    /** Thrown when raw thermal data can't be parsed. */
    public static class InvalidThermalDataException extends Exception {

        /**
         * Fixed serial id for the Serializable contract inherited from Exception.
         */
        private static final long serialVersionUID = 2300504047761913535L;

        @Override
        public String getMessage() {
            // The message is constant, so no detail about the rejected input is carried.
            return "Unable to parse thermal data";
        }
    }

}
