/*
 * Connects the live-streaming screen to YouTube Live. It builds the sign-in and privacy controls,
 * opens the sign-in web page, and on a worker thread creates a broadcast and an ingest stream,
 * binds them, and polls until the broadcast can be tested and published. getStreamUrl gives the
 * caller the ingest URL before publishing finishes, then starts live-chat polling that sends
 * comments to the engagement callback. While publishing runs, a full-screen blocking dialog shows
 * rotating wait messages, and it is dismissed on every exit. getStreamUrl sets mBroadcastId and
 * mLiveChatId, which the chat poller, getViewCount and stopStreaming then read. createView must
 * run before setPrivacy uses the views.
 */
package com.brivodor.klik.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brivodor.klik.R;
import com.brivodor.klik.neko.NekoDialog;
import com.brivodor.klik.ui.CircleTransform;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.livestreaming.CallbackAdapter;
import com.brivodor.livestreaming.EngagementCallback;
import com.brivodor.livestreaming.ResponseUtils;
import com.brivodor.livestreaming.YouTubeManager;
import com.brivodor.livestreaming.model.Comment;
import com.brivodor.livestreaming.model.StreamConfiguration;
import com.brivodor.livestreaming.response.CreateBroadcastRx;
import com.brivodor.livestreaming.response.CreateStreamResponse;
import com.brivodor.livestreaming.response.LiveChatMessages;
import com.brivodor.livestreaming.response.ProfileResponse;
import com.brivodor.livestreaming.response.StreamResponse;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import retrofit2.Call;
import retrofit2.Response;

/**
 * YouTubeHelper object for handling YouTube Live streaming.
 */
class YouTubeHelper extends BaseServiceHelper {
    private static final String TAG = YouTubeHelper.class.getSimpleName();

    static final String ENABLE_LIVE_STREAM_URL = "https://m.youtube.com/live_streaming_signup";
    /**
     * Sent as redirect_uri in the sign-in URL that login builds.
     */
    static final String APP_CALLBACK_URI = "com.example.klik:/oauth2redirect";
    /**
     * login joins both scopes with one space into a single scope parameter.
     */
    private static final String SCOPE_YOUTUBE = "https://www.googleapis.com/auth/youtube.force-ssl";
    private static final String SCOPE_PROFILE = "profile";
    /**
     * setPrivacy stores the chosen level's enum name in mParameters under this key, for example
     * "UNLISTED".
     */
    private static final String KEY_PRIVACY = "privacy";

    /**
     * Values for default resolution.
     */
    private static final int RECOMMENDED_2K_BITRATE = 5 * 1000 * 1000;
    /**
     * For each size the recommended and maximum bitrates are equal: 5,000,000 bps for 2K and
     * 10,000,000 bps for 4K.
     */
    private static final int RECOMMENDED_4K_BITRATE = 10 * 1000 * 1000;
    private static final int MAX_2K_BITRATE = 5 * 1000 * 1000;
    private static final int MAX_4K_BITRATE = 10 * 1000 * 1000;

    /**
     * Serves both as the chat polling period and as the window that fetchEngagements uses to
     * compute per-comment delays.
     */
    private static final int ENGAGEMENT_UPDATE_INTERVAL_MS = 5000;
    /**
     * Each of the two waiting loops in getStreamUrl tries at most 10 times, with 2 s sleeps, so
     * each loop waits about 20 s plus request time.
     */
    private static final int MAX_TRANSITION_RETRIES = 10;

    private static final int TEXT_ROTATION_DURATION_MS = 5000;
    /**
     * The Z pattern gives a numeric zone offset such as +0000. This one shared instance formats
     * the time passed to createBroadcast.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * These static configs are shared, and getStreamConfiguration returns the same instance on
     * every call, so a change made by any caller is seen by all.
     */
    private static final StreamConfiguration STREAM_CONFIG_4K = new StreamConfiguration();
    private static final StreamConfiguration STREAM_CONFIG_2K = new StreamConfiguration();
    /**
     * mRotateIndex cycles through these three messages modulo 3.
     */
    private static final int[] ROTATING_TEXT_RES_IDS = new int[] {
        R.string.publishing_wait_message_1,
        R.string.publishing_wait_message_2,
        R.string.publishing_wait_message_3
    };

    static {
        // Both configs use the same audio: 96,000 bps, two channels, 48,000 Hz, and a keyframe
        // interval of 1.
        STREAM_CONFIG_4K.audioBitrate = 96000;
        STREAM_CONFIG_4K.audioNumChannels = 2;
        STREAM_CONFIG_4K.audioSamplingRate = 48000;
        STREAM_CONFIG_4K.keyframeInterval = 1;
        // The 4K frame is 3840 by 1920, a 2:1 ratio. The 2K frame below keeps that ratio at half
        // the size on each side.
        STREAM_CONFIG_4K.width = 3840;
        STREAM_CONFIG_4K.height = 1920;
        STREAM_CONFIG_4K.videoBitrate = RECOMMENDED_4K_BITRATE;
        STREAM_CONFIG_4K.maxBitrate = MAX_4K_BITRATE;

        STREAM_CONFIG_2K.audioBitrate = 96000;
        STREAM_CONFIG_2K.audioNumChannels = 2;
        STREAM_CONFIG_2K.audioSamplingRate = 48000;
        STREAM_CONFIG_2K.keyframeInterval = 1;
        STREAM_CONFIG_2K.width = 1920;
        STREAM_CONFIG_2K.height = 960;
        STREAM_CONFIG_2K.videoBitrate = RECOMMENDED_2K_BITRATE;
        STREAM_CONFIG_2K.maxBitrate = MAX_2K_BITRATE;
    }

    /**
     * Links each privacy choice to its label, its icon and its radio button. getStreamUrl
     * lowercases the enum name for createBroadcast, so PUBLIC is sent as "public".
     */
    private enum PrivacyLevel {
        PRIVATE(R.string.privacy_mode_private, R.drawable.ic_lock_24dp, R.id.privacy_private),
        UNLISTED(R.string.privacy_mode_unlisted, R.drawable.ic_friends_of_friends_24dp, R.id.privacy_unlisted),
        PUBLIC(R.string.privacy_mode_public, R.drawable.ic_public_24dp, R.id.privacy_public);

        final int mNameResId;
        final int mIconResId;
        final int mRadioButtonResId;

        PrivacyLevel(@StringRes int nameResId, @DrawableRes int iconResId, @IdRes int radioButtonResId) {
            mNameResId = nameResId;
            mIconResId = iconResId;
            mRadioButtonResId = radioButtonResId;
        }

        /**
         * Does a linear search over the three levels. Any id that matches none of them falls back
         * to PRIVATE, including -1, which RadioGroup reports when its check is cleared.
         */
        static PrivacyLevel getById(@IdRes int radioButtonResId) {
            for (PrivacyLevel level : PrivacyLevel.values()) {
                if (level.mRadioButtonResId == radioButtonResId) {
                    return level;
                }
            }
            return PRIVATE;
        }
    }

    private final YouTubeManager mYouTubeManager;
    private final Activity mActivity;
    private final EngagementCallback mCallback;

    private Button mLoginButton;
    private View mLoggedInContainer;
    private ImageView mProfilePicture;
    private TextView mProfileName;
    private TextView mPrivacyLabel;
    private TextSwitcher mRotatingText;

    /**
     * Holds the chosen privacy under KEY_PRIVACY. setPrivacy is what writes it here.
     */
    private final Bundle mParameters;
    /**
     * Comes from the broadcast created in getStreamUrl, and every chat poll reads it.
     */
    private String mLiveChatId;
    /**
     * Starts as null, so the first chat poll asks for the first page. Each successful poll
     * replaces it with nextPageToken, so the next poll continues from where the last one ended.
     */
    private String mPageToken;
    /**
     * Set by getStreamUrl, then used by getViewCount and stopStreaming.
     */
    private String mBroadcastId;
    /**
     * Stays PRIVATE until the user picks another level. It decides the broadcast privacy and which
     * radio button is preselected.
     */
    private PrivacyLevel mCurrentLevel = PrivacyLevel.PRIVATE;
    /**
     * Both handlers come from the constructor and use the looper of the thread that built the
     * helper. mHandler runs chat polling, and mTextHandler runs the rotating wait text.
     */
    private final Handler mHandler;
    private final Handler mTextHandler;
    /**
     * Reposts itself after each fetch, so once posted it repeats every 5 s until removeCallbacks
     * is called in stopStreaming or on getStreamUrl's error path. The fetch is asynchronous, so a
     * poll does not wait for the previous reply.
     */
    private final Runnable mEngagementUpdater = new Runnable() {
        @Override
        public void run() {
            fetchEngagements();
            mHandler.postDelayed(this, ENGAGEMENT_UPDATE_INTERVAL_MS);
        }
    };

    private final Runnable mRotatingTextUpdater = new Runnable() {
        @Override
        public void run() {
            // mRotateIndex++ modulo 3 gives the indices 0, 1, 2, 0 and so on. The first run
            // happens right away, so the first message appears as soon as the dialog opens.
            mRotatingText.setText(mActivity.getString(ROTATING_TEXT_RES_IDS[mRotateIndex++ % ROTATING_TEXT_RES_IDS.length]));
            mTextHandler.postDelayed(this, TEXT_ROTATION_DURATION_MS);
        }
    };

    private LiveStreamProvider mProvider;
    private final ExecutorService mExecutor;
    private Dialog mDialog;
    private Dialog mBlockingDialog;
    private int mRotateIndex;

    /**
     * The constructor takes its executor from the provider. The handlers it creates are bound to
     * the calling thread's looper.
     */
    YouTubeHelper(Activity activity, LiveStreamProvider provider, EngagementCallback callback) {
        mYouTubeManager = new YouTubeManager(activity);
        mActivity = activity;
        mCallback = callback;
        mParameters = new Bundle();
        mProvider = provider;
        mHandler = new Handler();
        mTextHandler = new Handler();
        mExecutor = provider.getExecutorService();
    }

    /**
     * Logs the response and returns it unchanged on success. If the account has no live streaming
     * enabled, it posts the channel-creation dialog to the UI thread and throws an exception with
     * no message. Any other failure throws with the HTTP message. getStreamUrl uses it for the
     * create and bind steps only, while a failed polling step just counts as a retry.
     */
    private <T> Response<T> checkResponse(Response<T> response) {
        Log.d(TAG, response.toString());
        if (!ResponseUtils.isSuccessful(response)) {
            if (ResponseUtils.isLiveStreamNotEnabled(response)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestLiveStreamFeatureEnabled();
                    }
                });
                throw new LiveStreamingException();
            } else {
                throw new LiveStreamingException(response.message());
            }
        }
        return response;
    }

    private void fetchEngagements() {
        // The request carries the current page token, so only messages after the previous page are
        // returned.
        mYouTubeManager.getLiveChatMessages(mLiveChatId, mPageToken, new CallbackAdapter<LiveChatMessages>() {
            @Override
            public void onResponse(Call<LiveChatMessages> call, Response<LiveChatMessages> response) {
                // A failed poll is ignored and the token stays the same, so the next tick asks for
                // the same page again.
                if (ResponseUtils.isSuccessful(response)) {
                    mPageToken = response.body().nextPageToken;
                    Iterable<Comment> comments = response.body().items;
                    // For example, with now at 10,000 ms the threshold is 5,000. A comment stamped
                    // 8,000 gets a delay of 3,000 ms, and one stamped 4,000 is clamped to 0.
                    long threshold = System.currentTimeMillis() - ENGAGEMENT_UPDATE_INTERVAL_MS;
                    if (comments != null) {
                        for (Comment c : comments) {
                            // Delay each comment by its offset within the last polling interval.
                            mCallback.onComment(c, Math.max(c.getTimestamp() - threshold, 0));
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts YouTubeWebViewActivity in a new task. The start URL and the OAuth flag are passed as
     * the "webview-start-url" and "webview-oauth" extras.
     */
    private void openWebView(@NonNull String urlStr, boolean oauthFlow) {
        Intent intent = new Intent(mActivity, YouTubeWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("webview-oauth", oauthFlow);
        intent.putExtra("webview-start-url", urlStr);
        mActivity.startActivity(intent);
    }

    /**
     * Called from checkResponse on the UI thread. The dialog's positive button opens
     * ENABLE_LIVE_STREAM_URL in the web view with the OAuth flag off.
     */
    private void requestLiveStreamFeatureEnabled() {
        showErrorDialog(R.string.youtube_create_channel_title, R.string.youtube_create_channel_message,
                R.string.dialog_create_channel_button);
    }

    /**
     * The level set here is used by the next createBroadcast and by the radio button that
     * showPrivacyDialog preselects. mPrivacyLabel must already be bound by createView.
     */
    private void setPrivacy(PrivacyLevel level) {
        mCurrentLevel = level;
        mParameters.putString(KEY_PRIVACY, level.name());
        mPrivacyLabel.setText(level.mNameResId);
        mPrivacyLabel.setCompoundDrawablesWithIntrinsicBounds(level.mIconResId, 0, 0, 0);
    }

    /**
     * The early return stops a second blocking dialog from being stacked if one is already
     * showing.
     */
    private void showBlockingDialog() {
        if (mBlockingDialog != null && mBlockingDialog.isShowing()) {
            return;
        }

        mBlockingDialog = new Dialog(mActivity, R.style.Theme_AppCompat_NoActionBar_FullScreen);
        mBlockingDialog.setCancelable(false);
        mBlockingDialog.setContentView(R.layout.youtube_publishing_dialog_layout);
        mBlockingDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_background_light);
        mBlockingDialog.show();
        mBlockingDialog.setCanceledOnTouchOutside(false);
        // The stop button stops and closes the provider. The dialog itself is dismissed by
        // getStreamUrl's finally block.
        View stopButton = mBlockingDialog.findViewById(R.id.stop_streaming);
        stopButton.setSelected(true);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProvider.stopStreaming();
                mProvider.close();
            }
        });

        mRotatingText = (TextSwitcher) mBlockingDialog.findViewById(R.id.rotating_message);
        // The factory builds both child views of the TextSwitcher: centered text, 18sp, bold and
        // white.
        mRotatingText.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(mActivity);
                t.setGravity(Gravity.CENTER);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                t.setTypeface(null, Typeface.BOLD);
                t.setTextColor(Color.WHITE);
                return t;
            }
        });
        Animation in = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
        mRotatingText.setInAnimation(in);
        mRotatingText.setOutAnimation(out);
        // Resetting the index makes each showing start at the first message. Removing the callback
        // before posting keeps two rotation chains from running at once.
        mRotateIndex = 0;
        mTextHandler.removeCallbacks(mRotatingTextUpdater);
        mTextHandler.post(mRotatingTextUpdater);

        // Dismissing the dialog in any way also stops the text rotation.
        mBlockingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTextHandler.removeCallbacks(mRotatingTextUpdater);
            }
        });
    }

    private void showErrorDialog(@StringRes int titleResId, @StringRes int messageResId,
                                 @StringRes int okResId) {
        // mDialog holds only the latest dialog from showErrorDialog, showLogoutDialog or
        // showPrivacyDialog, and it is what tearDown dismisses.
        mDialog = new NekoDialog.Builder(mActivity)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openWebView(ENABLE_LIVE_STREAM_URL, false);
                    }
                })
                .show();
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * On OK, the main stream dialog is closed before logout, and logout in turn invalidates the
     * provider.
     */
    private void showLogoutDialog(final Dialog mainDialog) {
        mDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog)
                .setMessage(R.string.youtube_logout_confirmation_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainDialog.dismiss();
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mDialog.show();

        // The current window attributes are copied so that only width and height change. This is
        // done after show().
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        // Set width of dialog to min width for privacy dialog.
        layoutParams.width = mActivity.getResources().getDimensionPixelSize(R.dimen.privacy_dialog_min_width);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private void showPrivacyDialog() {
        mDialog = new Dialog(mActivity);
        View view = View.inflate(mActivity, R.layout.youtube_privacy_view, null);
        mDialog.setContentView(view);
        mDialog.show();
        RadioGroup privacySelection = (RadioGroup) view.findViewById(R.id.privacy_selection);
        // The saved level is checked before the listener is attached, so the preselection does not
        // fire setPrivacy and close the dialog at once.
        privacySelection.check(mCurrentLevel.mRadioButtonResId);
        privacySelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                setPrivacy(PrivacyLevel.getById(checkedId));
                mDialog.dismiss();
            }
        });
    }

    /**
     * Inflates the YouTube panel, binds the views that invalidate and setPrivacy use, and wires
     * the login, logout and privacy controls. The privacy label is debounced at 500 ms. It ends
     * with invalidate so the panel shows the current sign-in state.
     */
    @Override
    @Nullable public View createView(final Dialog mainDialog, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.youtube_stream_view, parent, false);

        mLoggedInContainer = view.findViewById(R.id.logged_in_container);
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mProfilePicture = (ImageView) view.findViewById(R.id.profile_picture);
        mProfileName = (TextView) view.findViewById(R.id.profile_name);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        view.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog(mainDialog);
            }
        });

        mPrivacyLabel = (TextView) view.findViewById(R.id.privacy_button);
        mPrivacyLabel.setOnClickListener(new DebouncingOnClickListener(500) {
            @Override
            public void doClick(View v) {
                showPrivacyDialog();
            }
        });

        invalidate();
        return view;
    }

    @Override
    public int getDrawableResId() {
        return R.drawable.ic_youtube;
    }

    @Override
    public int getLiveDrawableResId() {
        return R.drawable.ic_youtube_live_indicator;
    }

    @Override
    public String getName() {
        return "YouTube";
    }

    /**
     * Returns a color resource id, not a color value.
     */
    @Override
    public int getSelectedColor() {
        return R.color.youtube_color;
    }

    @Override
    public StreamConfiguration getStreamConfiguration(Resolution resolution) {
        // Any resolution other than RES_2K gets the 4K config.
        return resolution == Resolution.RES_2K ? STREAM_CONFIG_2K : STREAM_CONFIG_4K;
    }

    /**
     * Blocks with synchronous network calls and sleeps, so it must run off the UI thread. The
     * order is: show the blocking dialog, create the broadcast, create the stream, hand over the
     * URL, start chat polling, bind, wait for testing, then publish.
     */
    @WorkerThread @Override
    public void getStreamUrl(@NonNull Resolution resolution,
                             @NonNull BaseServiceHelper.StreamUrlCallback callback)
            throws LiveStreamingException {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBlockingDialog();
                }
            });

            // The current time is formatted with DATE_FORMATTER and passed to createBroadcast.
            String time = DATE_FORMATTER.format(new Date());
            Response<CreateBroadcastRx> broadcastResponse = checkResponse(mYouTubeManager.createBroadcast(mTitle,
                    mDescription, time, mCurrentLevel.name().toLowerCase()));
            // Both ids are kept in fields for chat polling, view counts and stopStreaming.
            mBroadcastId = broadcastResponse.body().id;
            mLiveChatId = broadcastResponse.body().snippet.liveChatId;

            // RES_2K asks createStream for "1080p", and every other resolution asks for "2160p".
            String streamResolution = resolution == Resolution.RES_2K ? "1080p" : "2160p";

            Response<CreateStreamResponse> response = checkResponse(mYouTubeManager.createStream(mTitle, mDescription,
                    streamResolution));
            String ingestionAddress = response.body().cdn.ingestionInfo.ingestionAddress;
            String streamName = response.body().cdn.ingestionInfo.streamName;
            String streamId = response.body().id;

            // The URL is the ingestion address, a slash, then the stream name, so address A and
            // name K give "A/K". It is delivered before binding and before the waiting loops
            // below.
            callback.onResult(ingestionAddress + "/" + streamName);
            mHandler.post(mEngagementUpdater);

            // A bind failure throws from checkResponse, which ends the attempt.
            checkResponse(mYouTubeManager.bindBroadcastAndStream(mBroadcastId, streamId));

            // Wait until the stream is active and the broadcast can enter testing.
            int retryCount = 0;
            // The loop stops at the first successful test. If all 10 tries fail, the code still
            // goes on to the publish loop.
            while (retryCount < MAX_TRANSITION_RETRIES) {
                Thread.sleep(2000);
                Response<StreamResponse> streamStatusResponse = mYouTubeManager.checkStream(streamId);
                if (streamStatusResponse.body().items != null &&
                        streamStatusResponse.body().items.get(0).status.streamStatus.equals("active")) {
                    Response<CreateBroadcastRx> testResponse = mYouTubeManager.testBroadcast(mBroadcastId);
                    Log.d(TAG, testResponse.toString());
                    if (ResponseUtils.isSuccessful(testResponse)) {
                        break;
                    }
                }
                retryCount++;
            }

            retryCount = 0;
            // The first successful publish calls onStart and returns, and chat polling keeps
            // running. After 10 failed tries, the code throws below.
            while (retryCount < MAX_TRANSITION_RETRIES) {
                Thread.sleep(2000);
                Response<CreateBroadcastRx> publishResponse = mYouTubeManager.publishBroadcast(mBroadcastId);
                Log.d(TAG, publishResponse.toString());
                if (ResponseUtils.isSuccessful(publishResponse)) {
                    callback.onStart();
                    return;
                }
                retryCount++;
            }
            throw new LiveStreamingException("Failed to get stream URL");
        } catch (IOException | InterruptedException e) {
            // Network errors and interruptions end the attempt as a failure, and chat polling
            // stops. An interruption is the user's own stop, so it shows no failure message.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(mEngagementUpdater);
                }
            });
            // The thread's interrupt status is restored before throwing, so callers up the stack
            // can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new LiveStreamingException();
            }
            throw new LiveStreamingException(e.toString());
        } finally {
            // The blocking dialog is dismissed on every exit path: success, thrown
            // LiveStreamingException, or a network or interrupt error. The dismissal is queued
            // on the UI thread after the earlier showBlockingDialog post.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBlockingDialog != null && mBlockingDialog.isShowing()) {
                        mBlockingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * The blocking view-count lookup runs on the provider's executor, and the result is posted
     * back to the UI thread. It reads the mBroadcastId set by the last getStreamUrl.
     */
    @Override
    public void getViewCount(@NonNull final BaseServiceHelper.ViewCountCallback listener) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final String viewCount = mYouTubeManager.getViewCount(mBroadcastId);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(viewCount);
                    }
                });
            }
        });
    }

    @Override
    public void invalidate() {
        // Until createView has run, the views are null and there is nothing to update.
        if (mLoginButton == null) {
            return;
        }

        if (isLoggedIn()) {
            mLoginButton.setVisibility(View.GONE);
            mProfilePicture.setVisibility(View.VISIBLE);
            mLoggedInContainer.setVisibility(View.VISIBLE);
            // Fetches the profile asynchronously and fills in the name and a circular-cropped
            // picture. On failure, whatever was shown before stays.
            mYouTubeManager.getProfileInfo(new CallbackAdapter<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                    Log.d(TAG, response.toString());
                    if (ResponseUtils.isSuccessful(response)) {
                        mProfileName.setText(response.body().name);
                        Picasso.with(mActivity)
                                .load(response.body().picture)
                                .transform(new CircleTransform())
                                .into(mProfilePicture);
                    }
                }
            });
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            mProfilePicture.setVisibility(View.GONE);
            mLoggedInContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return mYouTubeManager.isConnected();
    }

    /**
     * Builds the sign-in URL with the client id, the redirect URI, response_type "code" and both
     * scopes. Uri.Builder encodes the space between the scopes. The URL opens in the web view with
     * the OAuth flag on.
     */
    @Override
    public void login() {
        String uri = new Uri.Builder()
                .scheme("https")
                .authority("accounts.google.com")
                .appendPath("o")
                .appendPath("oauth2")
                .appendPath("v2")
                .appendPath("auth")
                .appendQueryParameter("client_id", YouTubeManager.CLIENT_ID)
                .appendQueryParameter("redirect_uri", APP_CALLBACK_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE_YOUTUBE + " " + SCOPE_PROFILE)
                .build()
                .toString();
        openWebView(uri, true);
    }

    @Override
    public void logout() {
        // Removes the stored token, then asks the provider to invalidate so the UI can show the
        // signed-out state.
        mYouTubeManager.removeAccessToken();
        mProvider.invalidate();
    }

    /**
     * Reloads the manager's access token through retrieveAccessToken.
     */
    public void reloadTokens() {
        mYouTubeManager.retrieveAccessToken();
    }

    /**
     * Stops chat polling first, then ends the broadcast for mBroadcastId. The result goes to a
     * default CallbackAdapter.
     */
    @Override
    public void stopStreaming() {
        mHandler.removeCallbacks(mEngagementUpdater);
        mYouTubeManager.stopBroadcast(mBroadcastId, new CallbackAdapter<>());
    }

    /**
     * Dismisses the blocking dialog and the last tracked dialog, and stops the text rotation. It
     * does not stop chat polling.
     */
    @Override
    public void tearDown() {
        if (mBlockingDialog != null) {
            mBlockingDialog.dismiss();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mTextHandler != null) {
            mTextHandler.removeCallbacks(mRotatingTextUpdater);
        }
    }
}
