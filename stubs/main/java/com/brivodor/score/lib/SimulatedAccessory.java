// Stand-in for the 360 camera accessory ("Neko") that clips onto the phone: the one simulated
// device behind both sidecar HAL stand-ins (vendor ISidecar over HIDL and the pre-O SidecarManager)
// and behind the UVC stand-in of libview360 used in Robolectric runs.
package com.brivodor.score.lib;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * A simulated accessory. It is not attached until a test or try calls {@link #attach()}; attaching
 * powers it up from its defaults (power off, stereo audio, bitrate 0, key-frame interval 1 s, fan
 * off, not recording); once powered, its camera boots for {@link #CAMERA_BOOT_MS}. It answers the
 * sidecar HAL calls (accessory id, power, thermal readings, firmware version, OTA flags) and keeps
 * the state set by the text commands. Requests that make the camera send data (a still after
 * {@code image W H 1}, the parameter sets after {@code spspps start}) are handed to the UVC side
 * through {@link #takeJpegRequest()} and {@link #takeSpsPpsRequest()}.
 */
public final class SimulatedAccessory {
    private static final String TAG = "SimulatedNeko";

    /** Accessory id the sidecar reports for the Neko camera (NekoConstants.NEKO_ID). */
    public static final int NEKO_ID = 34950;

    /** Number of temperature readings: 21 thermal zones and 2 cameras (see ThermalData). */
    public static final int NUM_THERMAL_SENSORS = 23;

    /** Reading of every sensor until {@link #setTemperatures} is called, in degrees Celsius. */
    public static final int DEFAULT_TEMPERATURE = 35;

    /** Firmware version string as the sidecar reports it; NekoManager shows characters 5-10. */
    public static final String FIRMWARE_VERSION = "NEKO-1.0.14-sim";

    /** Time the camera takes to boot after power-up before it can be opened, in ms. */
    public static final long CAMERA_BOOT_MS = 300;

    private static final int ERROR_NO_DEVICE = -19; // -ENODEV
    private static final int ERROR_INVALID = -22; // -EINVAL

    private static boolean sAttached;
    private static boolean sPowered;
    private static long sPoweredAt;
    private static int[] sTemperatures = defaultTemperatures();
    private static boolean sMandatoryFlag;
    private static boolean sUpdateFlag;

    private static String sAudioMode = "stereo";
    private static int sVideoBitrate = 0;
    private static int sIFrameInterval = 1;
    private static boolean sFanOn;
    private static boolean sSpsPpsPending;
    private static int[] sJpegRequest;

    private SimulatedAccessory() {
    }

    private static int[] defaultTemperatures() {
        int[] temps = new int[NUM_THERMAL_SENSORS];
        Arrays.fill(temps, DEFAULT_TEMPERATURE);
        return temps;
    }

    /** Clips the accessory onto the phone; it starts powered off with its default settings. */
    public static synchronized void attach() {
        sAttached = true;
        sPowered = false;
        sAudioMode = "stereo";
        sVideoBitrate = 0;
        sIFrameInterval = 1;
        sFanOn = false;
        sSpsPpsPending = false;
        sJpegRequest = null;
        Log.i(TAG, "attached");
    }

    /** Removes the accessory; it loses power and pending requests. */
    public static synchronized void detach() {
        sAttached = false;
        sPowered = false;
        sSpsPpsPending = false;
        sJpegRequest = null;
        Log.i(TAG, "detached");
    }

    public static synchronized boolean isAttached() {
        return sAttached;
    }

    public static synchronized boolean isPowered() {
        return sAttached && sPowered;
    }

    /** Whether the camera has booted: powered for {@link #CAMERA_BOOT_MS} of the phone's uptime. */
    public static synchronized boolean isCameraBooted() {
        return isPowered() && SystemClock.uptimeMillis() - sPoweredAt >= CAMERA_BOOT_MS;
    }

    /**
     * Sets the readings reported by the thermal sensors, indexed as in ThermalData (0-20 zones,
     * 21 and 22 cameras). Fewer values leave the remaining sensors at their current reading.
     */
    public static synchronized void setTemperatures(int... temperatures) {
        System.arraycopy(temperatures, 0, sTemperatures, 0,
                Math.min(temperatures.length, NUM_THERMAL_SENSORS));
    }

    /** Sets every thermal sensor to the same reading. */
    public static synchronized void setAllTemperatures(int temperature) {
        Arrays.fill(sTemperatures, temperature);
    }

    /** Sets the firmware-update flags the OTA updater left on the accessory. */
    public static synchronized void setUpdateFlags(boolean mandatory, boolean update) {
        sMandatoryFlag = mandatory;
        sUpdateFlag = update;
    }

    public static synchronized int getCurrentAccessory() {
        return sAttached ? NEKO_ID : 0;
    }

    public static synchronized int getAttached() {
        return sAttached ? 1 : 0;
    }

    public static synchronized int[] getThermal() {
        return sTemperatures.clone();
    }

    public static synchronized boolean getMandatoryFlag() {
        return sMandatoryFlag;
    }

    public static synchronized boolean getUpdateFlag() {
        return sUpdateFlag;
    }

    /** Returns the firmware version, or an empty string when nothing is attached. */
    public static synchronized String getVersion() {
        return sAttached ? FIRMWARE_VERSION : "";
    }

    public static synchronized int setPower(boolean on) {
        if (!sAttached) {
            return ERROR_NO_DEVICE;
        }
        if (on && !sPowered) {
            sPoweredAt = SystemClock.uptimeMillis();
        }
        sPowered = on;
        if (!on) {
            sSpsPpsPending = false;
            sJpegRequest = null;
        }
        Log.i(TAG, "power " + (on ? "on" : "off"));
        return 0;
    }

    /**
     * Runs one text command. Returns 0 when it was accepted, -ENODEV when the accessory is not
     * attached and powered, -EINVAL for an unknown or malformed command.
     */
    public static synchronized int sendCmd(String cmd) {
        if (!sAttached || !sPowered) {
            Log.w(TAG, "command ignored, accessory not powered: " + cmd);
            return ERROR_NO_DEVICE;
        }
        String[] args = cmd.trim().split("\\s+");
        try {
            switch (args[0]) {
                case "image":
                    sJpegRequest = new int[]{Integer.parseInt(args[1]), Integer.parseInt(args[2])};
                    break;
                case "spspps":
                    sSpsPpsPending = onOff(args[1]);
                    break;
                case "record":
                    onOff(args[1]);
                    break;
                case "fan":
                    if (!"set".equals(args[1]) || !"fan_on".equals(args[2])) {
                        return invalid(cmd);
                    }
                    sFanOn = Integer.parseInt(args[3]) != 0;
                    break;
                case "audio_mode":
                    if (!"stereo".equals(args[1]) && !"tetrasimp".equals(args[1])) {
                        return invalid(cmd);
                    }
                    sAudioMode = args[1];
                    break;
                case "video_bitrate":
                    sVideoBitrate = Integer.parseInt(args[1]);
                    break;
                case "iframe_interval":
                    sIFrameInterval = Integer.parseInt(args[1]);
                    break;
                default:
                    return invalid(cmd);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return invalid(cmd);
        }
        Log.i(TAG, "command: " + cmd);
        return 0;
    }

    private static boolean onOff(String arg) {
        if ("start".equals(arg)) {
            return true;
        } else if ("stop".equals(arg)) {
            return false;
        }
        throw new IllegalArgumentException(arg);
    }

    private static int invalid(String cmd) {
        Log.w(TAG, "unknown command: " + cmd);
        return ERROR_INVALID;
    }

    /** Returns {width, height} of the still requested by the last {@code image} command, once. */
    public static synchronized int[] takeJpegRequest() {
        int[] request = sJpegRequest;
        sJpegRequest = null;
        return request;
    }

    /** Returns true once after each {@code spspps start}: the parameter sets are to be sent. */
    public static synchronized boolean takeSpsPpsRequest() {
        boolean pending = sSpsPpsPending;
        sSpsPpsPending = false;
        return pending;
    }

    /** "stereo" (2 channels) or "tetrasimp" (4 channels). */
    public static synchronized String getAudioMode() {
        return sAudioMode;
    }

    /** Video bitrate in bit/s set by {@code video_bitrate}; 0 means the camera's own default. */
    public static synchronized int getVideoBitrate() {
        return sVideoBitrate;
    }

    /** Seconds between key frames set by {@code iframe_interval}. */
    public static synchronized int getIFrameInterval() {
        return sIFrameInterval;
    }

    public static synchronized boolean isFanOn() {
        return sFanOn;
    }
}
