/*
 * Inert SidecarController that the factory returns when no backend can be created; every query
 * returns 0, false or an empty array, and commands do nothing.
 */
package com.brivodor.klik.neko.sidecar;

public class StubController implements SidecarController {

    @Override
    public int getAttached() {
        return 0;
    }

    @Override
    public int getCurrentAccessory() {
        return 0;
    }

    @Override
    public boolean getMandatoryFlag() {
        return false;
    }

    @Override
    public int[] getThermal() {
        return new int[0];
    }

    @Override
    public boolean getUpdateFlag() {
        return false;
    }

    @Override
    public String getVersion() {
        // Returns null, unlike the HIDL controller's empty-string fallback, so getVersion callers
        // must handle null.
        return null;
    }

    @Override
    public int sendCmd(String cmd) {
        return 0;
    }

    @Override
    public int setPower(boolean isOn) {
        return 0;
    }
}
