/*
 * Adapts the ISidecar HIDL service to SidecarController by forwarding each call and absorbing any
 * RemoteException. Every method is synchronized on the instance, so calls from different threads
 * reach the service one at a time. When a call fails, getAttached returns 0 without logging. Every
 * other method logs a warning under TAG and then returns a fixed fallback: 0, false, an empty
 * array or an empty string.
 */
package com.brivodor.klik.neko.sidecar;

import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import vendor.essential.hardware.sidecar.V1_0.ISidecar;

/**
 * A {@link SidecarController} implementation using a {@link ISidecar} for handling interactions
 * with HW API.
 */
class HidlSidecarController implements SidecarController {
    private static final String TAG = "HidlController";

    private final ISidecar mSidecar;

    /**
     * The handle is kept for the controller's whole lifetime and is not checked beyond the NonNull
     * annotation.
     */
    HidlSidecarController(@NonNull ISidecar sidecarApi) {
        mSidecar = sidecarApi;
    }

    @Override
    public synchronized int getAttached() {
        try {
            // A failed call yields 0, which callers cannot tell apart from a real 0 reported by
            // the service.
            return mSidecar.getAttached();
        } catch (RemoteException e) {
            // Unknown, in case of crashed HAL, broken binder, etc., assume not attached
            return 0;
        }
    }

    @Override
    public synchronized int getCurrentAccessory() {
        try {
            return mSidecar.getCurrentAccessory();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking getCurrentAccessory");
        }

        return 0;
    }

    @Override
    public synchronized boolean getMandatoryFlag() {
        try {
            return mSidecar.getMandatoryFlag();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking getMandatoryFlag");
        }

        return false;
    }

    @Override
    public synchronized int[] getThermal() {
        try {
            return mSidecar.getThermal();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking getThermal");
        }

        // An empty array rather than null, so callers can iterate the result without a null check.
        return new int[0];
    }

    @Override
    public synchronized boolean getUpdateFlag() {
        try {
            return mSidecar.getUpdateFlag();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking getUpdateFlag");
        }

        return false;
    }

    @Override
    public synchronized String getVersion() {
        try {
            return mSidecar.getVersion();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking getVersion");
        }

        // Returns an empty string on failure, whereas StubController returns null from getVersion.
        return "";
    }

    @Override
    public synchronized int sendCmd(String cmd) {
        try {
            return mSidecar.sendCmd(cmd);
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking sendCmd");
        }

        return 0;
    }

    @Override
    public synchronized int setPower(boolean isOn) {
        try {
            return mSidecar.setPower(isOn);
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException invoking setPower");
        }

        return 0;
    }
}
