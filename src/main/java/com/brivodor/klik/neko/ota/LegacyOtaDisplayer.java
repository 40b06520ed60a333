/*
 * Reacts to OTA events from a NekoOtaCoordinator only when an update becomes available, by showing
 * a long toast through the host MainActivity. Every other callback is left empty, so no dialogs,
 * progress or retry paths are shown.
 */
package com.brivodor.klik.neko.ota;

import android.support.annotation.NonNull;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.R;

public class LegacyOtaDisplayer implements NekoOtaCoordinator.OtaListener {
    private final MainActivity mActivity;

    public LegacyOtaDisplayer(@NonNull MainActivity activity) { mActivity = activity; }

    @Override
    public void onDownloadProgress(@NonNull NekoOtaCoordinator nekoOtaCoordinator,
            int progress) {
        // No op.
    }

    @Override
    public void onRecovery(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // No op.
    }

    @Override
    public void onUpdateAvailable(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // This is the only callback with an effect. The message is a fixed string resource, and
        // the coordinator passed in is not read.
        mActivity.showLongToast(R.string.neko_unavailable);
    }

    @Override
    public void onUpdateComplete(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // No op.
    }

    @Override
    public void onUpdateFailed(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // No op.
    }

    @Override
    public void onUpdateInProgress(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // No op.
    }

    @Override
    public void onWifiRequired(@NonNull NekoOtaCoordinator nekoOtaCoordinator) {
        // No op.
    }
}
