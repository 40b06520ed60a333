/*
 * Builds and drives a bottom-sheet dialog where the user picks a streaming service, logs in,
 * enters a description and, for YouTube, a title, then starts a stream. The constructor creates
 * one helper per enabled service, and initializeBottomSheet puts them into a ViewPager linked to a
 * TabLayout. The page on screen is the current service, and every later call delegates to it.
 * showSetupDialog wires the sheet for one attempt and hands the stream URL request to the shared
 * ExecutorService, keeping the Future so stopStreaming can cancel it. Helpers call back into
 * invalidate, getTooltip and getExecutorService, and mResolution stays null until setResolution is
 * called.
 */
package com.brivodor.klik.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.R;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.livestreaming.EngagementCallback;
import com.brivodor.livestreaming.model.StreamConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * This class encapsulates setting up dialogs related to stream setup.
 */

public class LiveStreamProvider {

    /**
     * Delay given to DebouncingOnClickListener for the stream button, so repeated taps within this
     * window do not each start a request.
     */
    private static final int DEBOUNCE_SERVICE_DELAY_MS = 1000; // 1 second

    /**
     * Pending stream URL request from the last accepted stream-button tap. stopStreaming cancels
     * it with interruption.
     */
    private Future<?> mFuture;
    private final Activity mActivity;
    private final ExecutorService mExecutorService;

    /**
     * Each helper stays null when its service is disabled. invalidate and the title watcher find
     * YouTube by comparing the current service to mYouTubeHelper by identity.
     */
    @Nullable
    private BaseServiceHelper mFacebookHelper;
    @Nullable
    private BaseServiceHelper mYouTubeHelper;
    @Nullable
    private BaseServiceHelper mPeriscopeHelper;

    /**
     * One sheet is reused by every showSetupDialog call, which replaces its dismiss and cancel
     * listeners each time.
     */
    private final BottomSheetDialog mDialog;
    /**
     * Single shared tooltip. getTooltip reconfigures and returns this same instance, and both a
     * tab change and dismissal of the sheet close it.
     */
    private final Dialog mTooltip;

    private OnServiceChangeListener mListener;
    private BaseServiceHelper.Resolution mResolution;
    private ViewPager mViewPager;
    private ServiceTabAdapter mAdapter;
    private ImageView mStreamButton;
    private EditText mDescription;
    private EditText mTitle;
    private TextWatcher mTitleWatcher;

    public LiveStreamProvider(@NonNull MainActivity activity, @NonNull ExecutorService service,
            boolean enableFacebook, boolean enablePeriscope, boolean enableYouTube,
            @NonNull EngagementCallback engagementCallback){

        mActivity = activity;
        mExecutorService = service;
        activity.initCallbackManager();

        if (enableFacebook) {
            mFacebookHelper = new FacebookHelper(activity, this, engagementCallback);
        }

        if (enablePeriscope) {
            mPeriscopeHelper = new PeriscopeHelper(activity, this, engagementCallback);
        }

        if (enableYouTube) {
            mYouTubeHelper = new YouTubeHelper(activity, this, engagementCallback);
        }

        mDialog = new BottomSheetDialog(mActivity, R.style.Theme_LiveStream_BottomSheetDialog);
        mTooltip = new Dialog(mActivity);

        // Must run after the helper fields are assigned, because it reads them to build the tabs.
        initializeBottomSheet();
    }

    private void initializeBottomSheet() {
        View bottomSheet = View.inflate(mActivity, R.layout.livestream_dialog, null);
        mDialog.setContentView(bottomSheet);

        TabLayout tabLayout = bottomSheet.findViewById(R.id.service_tab);
        mStreamButton = bottomSheet.findViewById(R.id.stream_button);
        mDescription = bottomSheet.findViewById(R.id.stream_description);
        mTitle = bottomSheet.findViewById(R.id.stream_title);

        // Helpers are collected in a fixed order (Facebook, Periscope, YouTube), and that order
        // sets the tab positions. For example, with only Periscope and YouTube enabled, Periscope
        // is tab 0 and YouTube is tab 1.
        List<BaseServiceHelper> helpers = new ArrayList<>();

        if (mFacebookHelper != null) {
            helpers.add(mFacebookHelper);
        }

        if (mPeriscopeHelper != null) {
            helpers.add(mPeriscopeHelper);
        }

        if (mYouTubeHelper != null) {
            helpers.add(mYouTubeHelper);
        }

        // With no enabled service, the adapter and pager stay null and no tab listener is
        // installed.
        if (helpers.isEmpty()) {
            return;
        }

        mAdapter = new ServiceTabAdapter(mDialog, helpers.toArray(new BaseServiceHelper[]{}));

        mViewPager = bottomSheet.findViewById(R.id.service_viewpager);
        mViewPager.setAdapter(mAdapter);

        // setupWithViewPager rebuilds the tabs from the adapter, so the icons below can only be
        // set after this call.
        tabLayout.setupWithViewPager(mViewPager);

        // Tab i gets the icon of adapter item i, which relies on tabs and pages sharing one order.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(
                    ContextCompat.getDrawable(mActivity, mAdapter.getItem(i).getDrawableResId()));
        }

        // Extends the pager listener so the super call still moves the pager. The overrides add
        // icon tinting, a form refresh and the service-change notification.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                if (mTooltip != null) {
                    mTooltip.dismiss();
                }

                BaseServiceHelper helper = mAdapter.getItem(tab.getPosition());
                int selectedColor = ContextCompat.getColor(mActivity, helper.getSelectedColor());
                // Tints the selected tab's icon with the service color. onTabUnselected clears the
                // filter again, so only the selected tab is colored.
                tab.setIcon(helper.getDrawableResId());
                tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                // Refreshes the form for the new service before the listener is told about the
                // change.
                invalidate();

                if (mListener != null) {
                    mListener.onServiceChanged(helper);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(null);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting runs the full selection path again, which rechecks login state and
                // notifies the listener again.
                onTabSelected(tab);
            }
        });

        if (mAdapter.getCount() == 1) {
            tabLayout.setSelectedTabIndicatorHeight(0);
        }

        // Whether tab 0 counts as newly selected or reselected here, both paths run onTabSelected,
        // so the first service is tinted and invalidated when the sheet is built.
        tabLayout.getTabAt(0).select();
    }

    /**
     * Dismissing first runs any dismiss listener set by showSetupDialog. The current helper then
     * closes its own dialogs.
     */
    public void close() {
        mDialog.dismiss();
        getCurrentService().tearDown();
    }

    /**
     * Returns the helper whose page the pager shows. Callers need at least one enabled service,
     * because the adapter and pager exist only then.
     */
    public BaseServiceHelper getCurrentService() {
        return mAdapter.getItem(mViewPager.getCurrentItem());
    }

    /**
     * Passes the resolution from the last setResolution call, or null before any call.
     */
    public StreamConfiguration getCurrentStreamConfig() {
        return getCurrentService().getStreamConfiguration(mResolution);
    }

    ExecutorService getExecutorService() {
        return mExecutorService;
    }

    /**
     * Reconfigures the shared tooltip. It gets a transparent background, no dim, and
     * FLAG_NOT_TOUCH_MODAL so touches outside it reach the windows behind. It is placed by gravity
     * with x and y offsets and its content is replaced. The caller shows it.
     */
    Dialog getTooltip(View customView, int gravity, int x, int y) {

        Window window = mTooltip.getWindow();

        // Set a transparent backgound
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Set the position
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = gravity;
        lp.x = x;
        lp.y = y;
        window.setAttributes(lp);

        // Dismiss the tooltip when touched outside
        mTooltip.setCanceledOnTouchOutside(true);

        mTooltip.setContentView(customView);

        return mTooltip;
    }

    /**
     * Matches the sheet's fields and stream button to the current service's login state, then lets
     * the helper refresh its own page. Runs on tab selection, when the sheet opens, and when
     * helpers report a login or logout.
     */
    void invalidate() {
        boolean isYouTube = getCurrentService() == mYouTubeHelper;

        // Reloads the YouTube tokens before isLoggedIn is asked below, so that check reads the
        // freshly loaded tokens.
        if (isYouTube) {
            ((YouTubeHelper) mYouTubeHelper).reloadTokens();
        }

        if (getCurrentService().isLoggedIn()) {
            mDescription.setVisibility(View.VISIBLE);
            mTitle.setVisibility(isYouTube ? View.VISIBLE : View.GONE);
            // YouTube requires a title, and the other services need only a login. For example,
            // logged into YouTube with an empty title gives a disabled button, while logged into
            // Periscope gives an enabled one.
            mStreamButton.setEnabled(!isYouTube || mTitle.getText().length() > 0);
            if (isYouTube) {
                mTitle.requestFocus();
                mTitle.setFocusable(true);
            }
        } else {
            mDescription.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mStreamButton.setEnabled(false);
        }

        getCurrentService().invalidate();
    }

    public void setOnServiceChangeListener(OnServiceChangeListener listener) {
        mListener = listener;
    }

    public void setResolution(@NonNull BaseServiceHelper.Resolution resolution) {
        mResolution = resolution;
    }

    /**
     * Prepares the sheet for one streaming attempt. The listeners are replaced on each call, so
     * only the latest callback, listener and launch button are used. The button is the caller's
     * control that opened the sheet.
     */
    public void showSetupDialog(final BaseServiceHelper.StreamUrlCallback callback,
            final BaseServiceHelper.OnStreamClickedListener listener, final View button) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mTooltip != null) {
                    mTooltip.dismiss();
                }
                button.setEnabled(true);
                button.setSelected(false);
            }
        });

        mDialog.show();

        // A tap always calls the caller's listener first. Without publishing permission, the
        // helper asks for it and the sheet stays open. Otherwise the sheet closes, the typed text
        // is copied to the helper, and the URL request runs on the executor.
        mStreamButton.setOnClickListener(new DebouncingOnClickListener(DEBOUNCE_SERVICE_DELAY_MS) {
            @Override
            public void doClick(View v) {
                listener.onClick();
                if (!getCurrentService().hasPublishingPermissions()) {
                    getCurrentService().requestPublishingPermissions();
                } else {
                    mDialog.dismiss();
                    button.setEnabled(false);
                    button.setSelected(true);
                    getCurrentService().setDescription(mDescription.getText().toString());
                    getCurrentService().setTitle(mTitle.getText().toString());

                    // Periscope's getStreamUrl is marked as worker-thread code, so it runs on the
                    // executor. The Future is kept for stopStreaming.
                    mFuture = mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getCurrentService().getStreamUrl(mResolution, callback);
                            } catch (final LiveStreamingException e) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure();
                                        if (e.getMessage() != null) {
                                            Toast.makeText(mActivity,
                                                    R.string.failed_to_generate_stream_url_message,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // Removing the previous watcher first leaves exactly one watcher on the title across
        // repeated calls.
        mTitle.removeTextChangedListener(mTitleWatcher);
        mTitleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Title edits gate the button only while YouTube is selected. For the other
                // services the title field is hidden and ignored.
                if (getCurrentService() == mYouTubeHelper) {
                    mStreamButton.setEnabled(s.length() > 0);
                }
            }
        };
        mTitle.addTextChangedListener(mTitleWatcher);

        // Cancelling also dismisses the dialog, so the dismiss listener above runs as well.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                button.setEnabled(true);
            }
        });

        // Matches the form to the current service now that the sheet is showing.
        invalidate();
    }

    /**
     * Cancels any pending URL request with interruption, then stops the service on the tab that is
     * current at this moment.
     */
    public void stopStreaming() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        getCurrentService().stopStreaming();
    }

    public interface OnServiceChangeListener {
        void onServiceChanged(BaseServiceHelper helper);
    }
}
