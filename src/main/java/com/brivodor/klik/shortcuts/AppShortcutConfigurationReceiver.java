/*
 * Rebuilds the app's dynamic launcher shortcuts when the system reports that the app was replaced
 * or that the device finished booting. onReceive filters on those two actions and calls
 * configureShortcuts. configureShortcuts wipes the current dynamic set and publishes three new
 * shortcuts built by createShortcut. Each shortcut pairs an id and an intent action from
 * KlikShortcutConstants with a localized label and a mipmap icon, and every intent targets
 * MainActivity.
 */
package com.brivodor.klik.shortcuts;

import static com.brivodor.klik.shortcuts.KlikShortcutConstants.ACTION_MONO;
import static com.brivodor.klik.shortcuts.KlikShortcutConstants.ACTION_PORTRAIT;
import static com.brivodor.klik.shortcuts.KlikShortcutConstants.ACTION_SELFIE;
import static com.brivodor.klik.shortcuts.KlikShortcutConstants.MONO_ID;
import static com.brivodor.klik.shortcuts.KlikShortcutConstants.PORTRAIT_ID;
import static com.brivodor.klik.shortcuts.KlikShortcutConstants.SELFIE_ID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.R;

import java.util.Arrays;

/**
 * Handles {@link Intent#ACTION_MY_PACKAGE_REPLACED} and {@link Intent#ACTION_BOOT_COMPLETED} so that
 * the application can reconfigure app shortcuts upon application updates / device boot.
 */
public class AppShortcutConfigurationReceiver extends BroadcastReceiver {

    /**
     * Log tag for the verbose trace of each received action.
     */
    private static final String TAG = "KLIK>ShortcutConfig";

    private void configureShortcuts(@NonNull Context context) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Clearing first means that after each run the published dynamic set is exactly the three
        // entries below, whatever was there before.
        shortcutManager.removeAllDynamicShortcuts();

        // All three shortcuts go in one call, in the order portrait, mono, selfie.
        shortcutManager.addDynamicShortcuts(Arrays.asList(
                createShortcut(
                        context,
                        PORTRAIT_ID,
                        ACTION_PORTRAIT,
                        context.getResources().getString(R.string.camera_mode_portrait),
                        R.mipmap.ic_shortcuts_portraitmode),
                createShortcut(
                        context,
                        MONO_ID,
                        ACTION_MONO,
                        context.getResources().getString(R.string.camera_mode_mono),
                        R.mipmap.ic_shortcuts_mono),
                createShortcut(
                        context,
                        SELFIE_ID,
                        ACTION_SELFIE,
                        context.getResources().getString(R.string.camera_mode_selfie),
                        R.mipmap.ic_shortcuts_selfie)
        ));
    }

    @NonNull
    private ShortcutInfo createShortcut(@NonNull Context context,
                                        @NonNull String id,
                                        @NonNull String action,
                                        @NonNull String shortLabel,
                                        @DrawableRes int iconResId) {
        // The action is the only field that differs between the three shortcut intents, so it is
        // what tells the modes apart once MainActivity is launched.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // setClass makes the intent explicit, so the shortcut opens MainActivity and not some
        // other component that declares the same action.
        intent.setClass(context, MainActivity.class);

        return new ShortcutInfo.Builder(context, id)
                .setIcon(Icon.createWithResource(context, iconResId))
                .setShortLabel(shortLabel)
                .setIntent(intent)
                .build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is mapped to an empty action, and getAction itself may return null;
        // neither matches either system action, so the receiver then only logs.
        String action = intent == null ? "" : intent.getAction();

        Log.v(TAG, "app shortcut intent action: " + action);

        // Any other broadcast delivered here is logged and ignored.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
                Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            configureShortcuts(context);
        }
    }
}
