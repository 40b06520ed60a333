/*
 * Turns each OtaListener callback into a dialog built by NekoDialog. Every callback except
 * download progress first calls releaseDialog, so a new status closes both earlier dialogs.
 * Progress closes only the status dialog and reuses a single progress dialog across calls. The
 * update-available dialog passes the user's accept back through startUpdate, while the recovery
 * dialog resends the update request broadcast directly.
 */
package com.brivodor.klik.neko.ota;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import com.brivodor.klik.R;
import com.brivodor.klik.neko.NekoDialog;

/**
 * Handles UI for ota events.
 */
public class NekoOtaDisplayer implements NekoOtaCoordinator.OtaListener {
    private static final String TAG = "NekoOtaDisplayer";

    private final Context mContext;
    private Dialog mDialog;
    private ProgressBar mProgressBar;
    private Dialog mProgressDialog;

    public NekoOtaDisplayer(@NonNull Context context) {
        mContext = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onDownloadProgress(@NonNull final NekoOtaCoordinator coordinator,
            final int progress) {
        // The status dialog is dismissed here but its reference is kept. The progress dialog is
        // built on the first call only, and later calls just move the bar.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mProgressDialog == null) {
            // Inflated with a null parent, because the dialog supplies its own container; the lint
            // warning is suppressed on the method.
            mProgressBar = (ProgressBar) LayoutInflater.from(mContext).inflate(
                    R.layout.ota_progress_bar, null);
            mProgressBar.setIndeterminate(false);
            mProgressDialog = NekoDialog.getOtaDownloadProgress(mContext, mProgressBar).show();
        }
        // Values arriving here are 0 when downloading starts, or positive status values other than
        // 100. A value of 100 goes to onUpdateInProgress instead, which closes this dialog.
        mProgressBar.setProgress(progress);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onRecovery(@NonNull final NekoOtaCoordinator coordinator) {
        releaseDialog();
        mDialog = NekoDialog.getOtaRecovery(mContext)
                .setPositiveButton(R.string.neko_update_retry_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the request directly instead of calling startUpdate, so
                                // the coordinator's state check and Wi-Fi check do not run.
                                mContext.sendBroadcast(new Intent(
                                        NekoOtaCoordinator.REQUEST_NEKO_UPDATE));
                                dialog.dismiss();
                            }
                        })
                .show();
        mDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onUpdateAvailable(@NonNull final NekoOtaCoordinator coordinator) {
        releaseDialog();
        mDialog = NekoDialog.getOtaUpdateAvailable(mContext)
                .setPositiveButton(mContext.getString(R.string.neko_update_accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // startUpdate checks for UPDATE_AVAILABLE and Wi-Fi, then calls
                                // back into this displayer with progress or with the Wi-Fi dialog.
                                coordinator.startUpdate(mContext);
                                dialog.dismiss();
                            }
                        })
                .show();
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onUpdateComplete(@NonNull final NekoOtaCoordinator coordinator) {
        releaseDialog();
        mDialog = NekoDialog.getOtaUpdateComplete(mContext).show();
        mDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onUpdateFailed(@NonNull final NekoOtaCoordinator coordinator) {
        releaseDialog();
        mDialog = NekoDialog.getOtaUpdateFailed(mContext).show();
        mDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onUpdateInProgress(@NonNull final NekoOtaCoordinator coordinator) {
        Log.v(TAG, "update in progress");
        releaseDialog();
        mDialog = NekoDialog.getOtaUpdateInProgress(mContext).show();
        // While an update runs, this dialog cannot be cancelled by an outside touch, the same as
        // the update-available and progress dialogs.
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onWifiRequired(@NonNull final NekoOtaCoordinator coordinator) {
        releaseDialog();
        mDialog = NekoDialog.getNoWifiDialog(mContext).show();
        mDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Dismisses and clears both dialogs, so the next callback starts with no OTA UI showing.
     */
    public void releaseDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
