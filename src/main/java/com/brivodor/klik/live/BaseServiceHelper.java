package com.brivodor.klik.live;

import android.app.Dialog;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.brivodor.livestreaming.model.StreamConfiguration;

/**
 * One live streaming service (Facebook, YouTube, Periscope) as seen by LiveStreamProvider: its tab
 * view, account state and the stream it creates.
 */
public abstract class BaseServiceHelper {

    /**
     * Title and description typed in the setup sheet. LiveStreamProvider copies them in before
     * getStreamUrl runs.
     */
    protected String mTitle;
    protected String mDescription;

    public enum Resolution {
        RES_2K,
        RES_4K
    }

    /**
     * onResult gets the RTMP URL to push to, onStart follows once the broadcast is live, and
     * onFailure reports a stream that could not be set up.
     */
    public interface StreamUrlCallback {
        void onResult(String url);

        void onStart();

        void onFailure();
    }

    public interface ViewCountCallback {
        void onResult(String count);
    }

    /**
     * Called when the stream button of the setup sheet is clicked.
     */
    public interface OnStreamClickedListener {
        void onClick();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Services that need no separate publish permission are always allowed to stream.
     */
    public boolean hasPublishingPermissions() {
        return true;
    }

    /**
     * Does nothing for services that need no separate publish permission.
     */
    public void requestPublishingPermissions() {
    }

    /**
     * Builds this service's page of the setup sheet. mainDialog is the sheet itself.
     */
    public abstract View createView(Dialog mainDialog, ViewGroup parent);

    @DrawableRes
    public abstract int getDrawableResId();

    @DrawableRes
    public abstract int getLiveDrawableResId();

    public abstract String getName();

    /**
     * Returns a color resource id, used to tint the tab icon when selected.
     */
    @ColorRes
    public abstract int getSelectedColor();

    public abstract StreamConfiguration getStreamConfiguration(Resolution resolution);

    /**
     * Creates the broadcast and reports its URL to callback. Runs off the UI thread and may throw
     * LiveStreamingException.
     */
    public abstract void getStreamUrl(@NonNull Resolution resolution,
            @NonNull StreamUrlCallback callback);

    public abstract void getViewCount(@NonNull ViewCountCallback callback);

    /**
     * Refreshes the view made by createView to the current account state.
     */
    public abstract void invalidate();

    public abstract boolean isLoggedIn();

    public abstract void login();

    public abstract void logout();

    public abstract void stopStreaming();

    /**
     * Dismisses any dialog this service still shows.
     */
    public abstract void tearDown();
}
