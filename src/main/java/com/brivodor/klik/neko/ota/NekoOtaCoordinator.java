/*
 * Tracks the OTA state of the Neko device as a small state machine held in mOtaState, and reports
 * transitions to one optional OtaListener. Broadcast actions reach handleOtaBroadcast either
 * through the receiver registered in the constructor or through direct calls.
 * updateOtaStateFromAction maps them to states, while queryOtaState derives the state from
 * NekoManager's update flag. startUpdate sends the update request broadcast, and release must be
 * called to unregister the receiver.
 */
package com.brivodor.klik.neko.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brivodor.klik.neko.NekoManager;

public class NekoOtaCoordinator {
    private static final String TAG = "NekoOta";

    /**
     * Boolean extra key in status intents. Every read defaults to true, so a missing key counts as
     * success.
     */
    private static final String NEKO_OTA_UPDATE_SUCCESS = "success";
    private static final String NEKO_OTA_INTENT =
            "essential.intent.action.MANDATORY_INTENT_NEKO";
    private static final String NEKO_OTA_STATUS =
            "essential.intent.action.UPDATE_STATUS_NEKO";
    static final String REQUEST_NEKO_UPDATE =
            "essential.intent.action.UPDATE_NEKO";
    private static final String NEKO_OTA_RETRY =
            "essential.intent.action.UPDATE_RETRY_NEKO";
    private static final String NEKO_OTA_RECOVERY =
            "essential.intent.action.RECOVERY_NEKO";
    /**
     * Int extra key for download progress. It is read with a default of -1, which matches no
     * progress branch.
     */
    private static final String NEKO_DOWNLOAD_PROGRESS = "progress";

    private static final int UP_TO_DATE = 0;
    private static final int UPDATE_AVAILABLE = 1;
    private static final int DOWNLOADING = 2;
    private static final int UPDATE_IN_PROGRESS = 3;
    private static final int UPDATE_COMPLETE = 4;
    private static final int RECOVERY_REQUIRED = 5;

    /**
     * The state of the Neko device OTA.
     */
    @IntDef({UP_TO_DATE, UPDATE_AVAILABLE, DOWNLOADING, UPDATE_IN_PROGRESS, UPDATE_COMPLETE,
            RECOVERY_REQUIRED})
    @interface State {}

    /**
     * Interface to notify the user while updating Neko.
     */
    public interface OtaListener {

        /**
         * Updates running on the device required wifi connectivity.
         */
        void onWifiRequired(@NonNull NekoOtaCoordinator coordinator);

        /**
         * Status of Neko update and download progress.
         */
        void onDownloadProgress(@NonNull NekoOtaCoordinator coordinator, final int progress);

        /**
         * Recovery required to update Neko.
         */
        void onRecovery(@NonNull NekoOtaCoordinator coordinator);

        /**
         * An update to Neko is available the user intervention is required to update.
         */
        void onUpdateAvailable(@NonNull NekoOtaCoordinator coordinator);

        /**
         * The update completed.
         */
        void onUpdateComplete(@NonNull NekoOtaCoordinator coordinator);

        /**
         * The update failed.
         */
        void onUpdateFailed(@NonNull NekoOtaCoordinator coordinator);

        /**
         * Updating of Neko is in progress.
         */
        void onUpdateInProgress(@NonNull NekoOtaCoordinator coordinator);
    }

    private final Context mContext;
    private final NekoManager mNekoManager;

    /**
     * The state shared by all transition methods. It starts as UP_TO_DATE and returns to it
     * through reset.
     */
    @State private int mOtaState = UP_TO_DATE;

    /**
     * Optional. When it is null, transitions still update mOtaState and only the callback is
     * skipped. Progress handling in updateOtaStateFromAction is skipped entirely.
     */
    private OtaListener mListener = null;
    private final BroadcastReceiver mReceiver;

    public NekoOtaCoordinator(@NonNull Context context, @NonNull NekoManager nekoManager) {
        mContext = context;
        // reset only writes mOtaState, so it can run before mNekoManager is assigned.
        reset();
        mNekoManager = nekoManager;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleOtaBroadcast(intent);
            }
        };
        // Only the status action is filtered. Mandatory, retry, recovery and start actions
        // therefore arrive only through direct handleOtaBroadcast calls. The registration lasts
        // until release.
        context.registerReceiver(mReceiver, new IntentFilter(NEKO_OTA_STATUS));
    }

    /**
     * Gives a readable name for log lines. It returns UNKNOWN only for values outside the State
     * set.
     */
    @NonNull
    private String getOtaState() {
        switch (mOtaState) {
            case UP_TO_DATE:
                return "UP_TO_DATE";
            case UPDATE_AVAILABLE:
                return "UPDATE_AVAILABLE";
            case DOWNLOADING:
                return "DOWNLOADING";
            case UPDATE_IN_PROGRESS:
                return "UPDATE_IN_PROGRESS";
            case UPDATE_COMPLETE:
                return "UPDATE_COMPLETE";
            case RECOVERY_REQUIRED:
                return "RECOVERY_REQUIRED";
            default:
                return "UNKNOWN";
        }
    }

    private boolean isConnectedToWifi(@NonNull Context context) {
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Returns true only for a status action whose extras explicitly carry success=false. A null
     * bundle or a missing key counts as not failed.
     */
    private boolean isUpdateFailure(final String action, @Nullable final Bundle extras) {
        boolean updateFailed = false;
        if (NEKO_OTA_STATUS.equals(action) && extras != null) {
            if (!extras.getBoolean(NEKO_OTA_UPDATE_SUCCESS, true)) {
                updateFailed = true;
            }
        }
        return updateFailed;
    }

    /**
     * UPDATE_COMPLETE holds only while the listener runs. The state then drops back to UP_TO_DATE,
     * so a later mandatory broadcast can offer another update.
     */
    private void transitionToCompleteState() {
        mOtaState = UPDATE_COMPLETE;
        if (mListener != null) {
            mListener.onUpdateComplete(NekoOtaCoordinator.this);
        }
        mOtaState = UP_TO_DATE;
    }

    /**
     * Reports progress 0 so a listener can show its progress UI before any status broadcast
     * arrives.
     */
    private void transitionToDownloading() {
        mOtaState = DOWNLOADING;
        if (mListener != null) {
            mListener.onDownloadProgress(NekoOtaCoordinator.this, 0);
        }
    }

    private void transitionToFailedState() {
        mOtaState = RECOVERY_REQUIRED;
        if (mListener != null) {
            mListener.onUpdateFailed(NekoOtaCoordinator.this);
        }
    }

    /**
     * Failure and recovery both set RECOVERY_REQUIRED. They differ only in the callback:
     * onUpdateFailed versus onRecovery.
     */
    private void transitionToRecoveryState() {
        mOtaState = RECOVERY_REQUIRED;
        if (mListener != null) {
            mListener.onRecovery(NekoOtaCoordinator.this);
        }
    }

    private void transitionToUpdateAvailable() {
        mOtaState = UPDATE_AVAILABLE;
        if (mListener != null) {
            mListener.onUpdateAvailable(NekoOtaCoordinator.this);
        }
    }

    private void transitionToUpdateInProgressState() {
        mOtaState = UPDATE_IN_PROGRESS;
        if (mListener != null) {
            mListener.onUpdateInProgress(NekoOtaCoordinator.this);
        }
    }

    private void updateOtaState(@Nullable final String action, @Nullable Bundle extras) {
        if (action != null) {
            Log.v(TAG, "Updating ota state from action: " + action);
            updateOtaStateFromAction(action, extras);
        }
    }

    private void updateOtaStateFromAction(@NonNull String action,
            @Nullable Bundle extras) {
        // Both flags are used only in the log line. None of the transitions below depend on them.
        final boolean mandatory = mNekoManager.getMandatoryFlag();
        final boolean update = mNekoManager.getUpdateFlag();
        Log.v(TAG, "updating ota state from action: " + action + " current state: " + getOtaState()
                + " mandatory: " + mandatory + " update: " + update);
        boolean handled = false;
        // Progress handling works in every state but needs a listener. Without one, a status
        // broadcast falls through to the state switch below.
        if (NEKO_OTA_STATUS.equals(action) && extras != null && mListener != null) {
            // Example: progress 100 moves to UPDATE_IN_PROGRESS, and 42 reports 42 without
            // changing state. A value of 0, a negative value or a missing key (-1) leaves handled
            // false, so the switch below decides.
            int progress = extras.getInt(NEKO_DOWNLOAD_PROGRESS, -1);
            if (progress == 100) {
                transitionToUpdateInProgressState();
                handled = true;
            } else if (progress > 0) {
                Log.d(TAG, "Updating progress...");
                mListener.onDownloadProgress(NekoOtaCoordinator.this, progress);
                handled = true;
            }
        } else if (NEKO_OTA_RETRY.equals(action)) {
            transitionToFailedState();
            handled = true;
        } else if (NEKO_OTA_RECOVERY.equals(action)) {
            transitionToRecoveryState();
            handled = true;
        }

        // In RECOVERY_REQUIRED nothing in this switch applies. Only the retry, recovery or
        // progress branches above, or reset, move the state on.
        if (!handled) {
            switch (mOtaState) {
                case UP_TO_DATE:
                case DOWNLOADING:
                case UPDATE_COMPLETE:
                    // The mandatory action offers the update, and a status broadcast with
                    // success=false marks a failure. Any other action changes nothing here.
                    if (NEKO_OTA_INTENT.equals(action)) {
                        Log.v(TAG,
                                "Transitioning to update available state from action: " + action
                                        + " and state: " + getOtaState());
                        transitionToUpdateAvailable();
                    } else if (isUpdateFailure(action, extras)) {
                        Log.v(TAG,
                                "Transitioning to recovery required from action: " + action
                                        + " and state: " + getOtaState());
                        transitionToFailedState();
                    }
                    break;
                case UPDATE_AVAILABLE:
                case UPDATE_IN_PROGRESS:
                    if (NEKO_OTA_STATUS.equals(action)
                            || "essential.intent.action.START_NEKO".equals(action)) {
                        Log.v(TAG,
                                "Transitioning to finished state from action: " + action);
                        // Success defaults to true when the extras or the key are missing. For
                        // example, a start action with no extras completes the update.
                        boolean success =
                                extras != null ? extras.getBoolean(NEKO_OTA_UPDATE_SUCCESS, true)
                                        : true;
                        if (success) {
                            Log.v(TAG, "Neko status with success extra is null: "
                                    + (extras == null) + " flag: " + success);
                            transitionToCompleteState();
                        } else {
                            Log.v(TAG, "Neko status with failure extra is null: "
                                    + (extras == null) + " flag: " + success);
                            transitionToFailedState();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A true flag moves UP_TO_DATE, UPDATE_AVAILABLE, DOWNLOADING or UPDATE_COMPLETE into
     * UPDATE_IN_PROGRESS. A false flag while in progress is taken as finished and reports
     * completion. RECOVERY_REQUIRED is left unchanged.
     */
    private void updateOtaStateFromUpdateFlag(final boolean update) {
        switch (mOtaState) {
            case UP_TO_DATE:
            case UPDATE_AVAILABLE:
            case DOWNLOADING:
            case UPDATE_COMPLETE:
                if (update) {
                    Log.v(TAG,
                            "Transitioning to in progress state from: " + getOtaState());
                    transitionToUpdateInProgressState();
                }
                break;
            case UPDATE_IN_PROGRESS:
                if (!update) {
                    Log.v(TAG,
                            "Transitioning to update complete from state: " + getOtaState());
                    transitionToCompleteState();
                }
                break;
            default:
                break;
        }
    }

    public void handleOtaBroadcast(@Nullable final Intent intent) {
        // Starting from an empty string lets a null intent and a null action share the isEmpty
        // check below.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        if (!TextUtils.isEmpty(action)) {
            Log.v(TAG, "Handling OTA broadcast from action: " + action);
            updateOtaState(action, intent != null ? intent.getExtras() : null);
        }
    }

    public boolean isUpdateInProgress() {
        return mOtaState == UPDATE_IN_PROGRESS;
    }

    /**
     * Read live from NekoManager on each call; it is not cached here.
     */
    public boolean isUpdateMandatory() {
        return mNekoManager.getMandatoryFlag();
    }

    /**
     * Updates the ota state from the Neko update flag.
     */
    public void queryOtaState() {
        Log.v(TAG, "Querying OTA state...");
        updateOtaStateFromUpdateFlag(mNekoManager.getUpdateFlag());
    }

    /**
     * Pairs with the registration in the constructor. A second call makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void release() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Clears only the state. The listener and the receiver stay in place.
     */
    public void reset() {
        mOtaState = UP_TO_DATE;
    }

    public void setOtaListener(@Nullable OtaListener listener) {
        mListener = listener;
    }

    /**
     * Sends a request to Neko to update it to any of its available updates.
     */
    void startUpdate(@NonNull Context context) {
        Log.v(TAG, "starting OTA update from OTA state: " + getOtaState());
        try {
            // A request is sent only from UPDATE_AVAILABLE. From any other state the call only
            // logs.
            if (mOtaState == UPDATE_AVAILABLE) {
                Intent requestUpdateIntent = new Intent(REQUEST_NEKO_UPDATE);
                context.sendBroadcast(requestUpdateIntent);
                Log.v(TAG, "sending broadcast to update and transitioning to in "
                        + "progress state");
                // The broadcast has already been sent at this point. Without Wi-Fi the state stays
                // UPDATE_AVAILABLE and the listener is asked for Wi-Fi; with Wi-Fi the state moves
                // to DOWNLOADING.
                if (!isConnectedToWifi(context)) {
                    if (mListener != null) {
                        mListener.onWifiRequired(this);
                    }
                } else {
                    transitionToDownloading();
                }
            } else {
                Log.v(TAG, "No update available ignoring request to broadcast Neko OTA");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Unable to send broadcast to start update: " + e);
            transitionToFailedState();
        }
    }
}
