// Stand-in for the accessory HAL's HIDL interface vendor.essential.hardware.sidecar@1.0::ISidecar
// (the generated Java binding, a system/vendor library not available off the phone). Its service
// talks to the simulated accessory of com.brivodor.score.lib.SimulatedAccessory.
package vendor.essential.hardware.sidecar.V1_0;

import android.os.RemoteException;

import com.brivodor.score.lib.SimulatedAccessory;

/**
 * Sidecar HAL: attached accessory, power, thermal readings, firmware version, OTA flags and text
 * commands to the accessory.
 */
public interface ISidecar {

    /** Returns the default sidecar service. */
    static ISidecar getService() throws RemoteException {
        return Proxy.INSTANCE;
    }

    int getAttached() throws RemoteException;

    int getCurrentAccessory() throws RemoteException;

    boolean getMandatoryFlag() throws RemoteException;

    int[] getThermal() throws RemoteException;

    boolean getUpdateFlag() throws RemoteException;

    String getVersion() throws RemoteException;

    int sendCmd(String cmd) throws RemoteException;

    int setPower(boolean isOn) throws RemoteException;

    /** The service end, answered by the simulated accessory. */
    final class Proxy implements ISidecar {
        static final Proxy INSTANCE = new Proxy();

        private Proxy() {
        }

        @Override
        public int getAttached() {
            return SimulatedAccessory.getAttached();
        }

        @Override
        public int getCurrentAccessory() {
            return SimulatedAccessory.getCurrentAccessory();
        }

        @Override
        public boolean getMandatoryFlag() {
            return SimulatedAccessory.getMandatoryFlag();
        }

        @Override
        public int[] getThermal() {
            return SimulatedAccessory.getThermal();
        }

        @Override
        public boolean getUpdateFlag() {
            return SimulatedAccessory.getUpdateFlag();
        }

        @Override
        public String getVersion() {
            return SimulatedAccessory.getVersion();
        }

        @Override
        public int sendCmd(String cmd) {
            return SimulatedAccessory.sendCmd(cmd);
        }

        @Override
        public int setPower(boolean isOn) {
            return SimulatedAccessory.setPower(isOn);
        }
    }
}
