/*
 * Common interface over the sidecar hardware, implemented by HIDL-backed, SidecarManager-backed
 * and stub controllers.
 */
package com.brivodor.klik.neko.sidecar;

public interface SidecarController {

    int getAttached();

    int getCurrentAccessory();

    boolean getMandatoryFlag();

    int[] getThermal();

    boolean getUpdateFlag();

    String getVersion();

    int sendCmd(String cmd);

    int setPower(boolean isOn);

}
