package com.brivodor.klik.neko.sidecar;

import android.support.annotation.NonNull;

import com.brivodor.klik.thermal.ThermalData;
import com.brivodor.score.lib.SidecarManager;

/**
 * A {@link SidecarController} implementation using the {@link SidecarManager} as a backing.
 */
class DefaultSidecarController implements SidecarController {

    private final SidecarManager mSidecar;

    /**
     * @param sidecar The sidecar manager to use for interacting with HW Board Sidecar
     */
    DefaultSidecarController(@NonNull SidecarManager sidecar) {
        mSidecar = sidecar;
    }

    @Override
    public synchronized int getAttached() {
        return mSidecar.getAttached();
    }

    @Override
    public synchronized int getCurrentAccessory() {
        return mSidecar.getCurrentAccessory();
    }

    @Override
    public synchronized boolean getMandatoryFlag() {
        return mSidecar.getMandatoryFlag();
    }

    @Override
    public synchronized int[] getThermal() {
        try {
            // Missing or invalid readings become an empty array, which is also what the other
            // controllers return when no data is available.
            return ThermalData.from(mSidecar.getThermal());
        } catch (ThermalData.InvalidThermalDataException e) {
            // Thermal data is missing or invalid
            return new int[0];
        }
    }

    @Override
    public synchronized boolean getUpdateFlag() {
        // No-op
        return false;
    }

    @Override
    public synchronized String getVersion() {
        return mSidecar.getVersion();
    }

    @Override
    public synchronized int sendCmd(String cmd) {
        return mSidecar.sendCmd(cmd);
    }

    @Override
    public synchronized int setPower(boolean isOn) {
        return mSidecar.setPower(isOn);
    }
}
