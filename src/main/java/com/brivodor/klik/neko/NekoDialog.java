/*
 * Builds preconfigured alert dialogs for lost connections, stopped video or streams, full storage,
 * missing Wi-Fi and update states. Each static factory returns a Builder whose custom title view
 * carries a hero image, a title and a message, with the buttons set on the base
 * AlertDialog.Builder. Callers still need to create or show the result. Builder overrides the
 * setters so chained calls keep the Builder type, and it routes setTitle and setMessage into its
 * own text views instead of the base dialog's.
 */
package com.brivodor.klik.neko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.R;

public final class NekoDialog {

    /**
     * The dialog has only a dismiss button. A null listener lets the dialog close on tap with no
     * other action.
     */
    public static Builder getBadConnectionDialog(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(R.string.stream_lost_connection_title)
                .setMessage(R.string.stream_stopped_connection_description)
                .setNegativeButton(android.R.string.ok, null);
    }

    public static Builder getLivestreamStoppedDialog(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(R.string.livestream_stopped_title)
                .setMessage(R.string.livestream_stopped_message)
                .setNegativeButton(android.R.string.ok, null);
    }

    /**
     * This takes an Activity rather than a Context because the positive button calls
     * startActivityForResult, which only an Activity has.
     */
    public static Builder getMemoryFullDialog(@NonNull final Activity activity) {
        return new Builder(activity)
                .setHeroImage(R.drawable.neko_hero_memory_full)
                .setTitle(R.string.neko_storage_full_title)
                .setMessage(R.string.neko_storage_full_message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.phone_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // It uses request code 0, so the result comes back to this activity's
                        // onActivityResult.
                        activity.startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0);
                    }
                });
    }

    public static Builder getNoWifiDialog(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(R.string.neko_update_no_wifi_title)
                .setMessage(R.string.neko_update_no_wifi_message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.phone_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // No result is needed here, so a plain startActivity on the Context is
                        // enough.
                        context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    }
                });
    }

    /**
     * No button is set here. The caller's view goes into the content area below the custom title.
     */
    public static Builder getOtaDownloadProgress(@NonNull Context context, @NonNull View view) {
        return new Builder(context).setHeroImage(R.drawable.neko_update_hero)
                .setTitle(R.string.neko_update_downloading_title)
                .setMessage(R.string.neko_update_in_progress_body)
                .setView(view);
    }

    public static Builder getOtaRecovery(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_cooldown_hero)
                .setTitle(R.string.neko_update_recovery_title)
                .setMessage(R.string.neko_update_recovery_body)
                .setNegativeButton(R.string.close, null);
    }

    public static Builder getOtaUpdateAvailable(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_update_hero)
                .setTitle(R.string.neko_update_available_title)
                .setMessage(R.string.neko_update_available_body)
                .setNegativeButton(R.string.neko_update_dismiss, null);
    }

    /**
     * No message is set, so the message view keeps whatever text its layout gives it. This dialog
     * uses a positive button where most others use a negative one.
     */
    public static Builder getOtaUpdateComplete(@NonNull Context context) {
        return new Builder(context).setHeroImage(R.drawable.neko_update_hero)
                .setTitle(R.string.neko_update_complete_title)
                .setPositiveButton(R.string.neko_update_dismiss, null);
    }

    public static Builder getOtaUpdateFailed(@NonNull Context context) {
        return new Builder(context).setHeroImage(R.drawable.neko_cooldown_hero)
                .setTitle(R.string.neko_update_failed_title)
                .setMessage(R.string.neko_update_failed_body)
                .setPositiveButton(R.string.neko_update_dismiss, null);
    }

    /**
     * The progress layout is inflated from its resource id when the dialog is created, rather than
     * taking a ready view as getOtaDownloadProgress does.
     */
    public static Builder getOtaUpdateInProgress(@NonNull Context context) {
        return new Builder(context).setHeroImage(R.drawable.neko_update_hero)
                .setTitle(R.string.neko_update_in_progress_title)
                .setMessage(R.string.neko_update_in_progress_body)
                .setNegativeButton(R.string.neko_update_dismiss, null)
                .setView(R.layout.ota_progress_bar);
    }

    public static Builder getVideoStoppedDialog(@NonNull final Context context) {
        return new Builder(context)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(R.string.neko_video_stopped_title)
                .setMessage(R.string.neko_video_stopped_message)
                .setNegativeButton(android.R.string.ok, null);
    }

    /**
     * The Builder swaps the stock title area for an inflated layout that holds a hero image, a
     * title and a message.
     */
    public static class Builder extends AlertDialog.Builder {

        /**
         * These fields hold views from the custom title layout. They are set once in the
         * constructor and then written by the setters.
         */
        @NonNull
        private ImageView mImage;
        @NonNull
        private TextView mTitle;
        @NonNull
        private TextView mMessage;

        public Builder(final Context context) {
            // Every dialog built here uses the AppCompat light alert theme.
            super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            // The view is inflated with a null parent because none exists yet. Passing it to
            // setCustomTitle puts the image, title and message above any setView content and the
            // buttons.
            final View view = LayoutInflater.from(context).inflate(R.layout.neko_dialog_layout, null);
            setCustomTitle(view);
            // If the layout lacks one of these ids, the field stays null and the matching setter
            // throws a NullPointerException.
            mImage = view.findViewById(R.id.neko_hero_image);
            mTitle = view.findViewById(R.id.dialog_title);
            mMessage = view.findViewById(R.id.dialog_message);
        }

        public Builder setHeroImage(@DrawableRes int resourceId) {
            mImage.setImageResource(resourceId);
            return this;
        }

        /**
         * This writes into the custom message view instead of calling super, so the base dialog's
         * own message area stays empty.
         */
        @Override
        public Builder setMessage(@StringRes int messageId) {
            mMessage.setText(messageId);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            return this;
        }

        @Override
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            super.setOnDismissListener(listener);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setTitle(@StringRes int titleId) {
            mTitle.setText(titleId);
            return this;
        }

        @Override
        public Builder setView(@LayoutRes int layoutResId) {
            super.setView(layoutResId);
            return this;
        }

        @Override
        public Builder setView(@NonNull View view) {
            super.setView(view);
            return this;
        }
    }
}
