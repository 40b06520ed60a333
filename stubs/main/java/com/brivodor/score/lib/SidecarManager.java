// Stand-in for com.brivodor.score.lib.SidecarManager, the pre-O system library that reaches the
// accessory HAL (not available off the phone). It talks to the simulated accessory of
// SimulatedAccessory.
package com.brivodor.score.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sidecar access for Android N and older. Thermal readings come as raw bytes, one little-endian
 * int per sensor.
 */
public class SidecarManager {
    private static final SidecarManager INSTANCE = new SidecarManager();

    private SidecarManager() {
    }

    public static SidecarManager getInstance() {
        return INSTANCE;
    }

    public int getAttached() {
        return SimulatedAccessory.getAttached();
    }

    public int getCurrentAccessory() {
        return SimulatedAccessory.getCurrentAccessory();
    }

    public boolean getMandatoryFlag() {
        return SimulatedAccessory.getMandatoryFlag();
    }

    /** Returns the 23 sensor readings as 92 bytes, each int little-endian. */
    public byte[] getThermal() {
        int[] temperatures = SimulatedAccessory.getThermal();
        ByteBuffer buffer = ByteBuffer.allocate(temperatures.length * Integer.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int temperature : temperatures) {
            buffer.putInt(temperature);
        }
        return buffer.array();
    }

    public String getVersion() {
        return SimulatedAccessory.getVersion();
    }

    public int sendCmd(String cmd) {
        return SimulatedAccessory.sendCmd(cmd);
    }

    public int setPower(boolean isOn) {
        return SimulatedAccessory.setPower(isOn);
    }
}
