/*
 * Connects Periscope to the streaming sheet. It builds the service's page with login, logout and
 * tweet controls, runs OAuth login in a WebView dialog, and turns a stream request into a
 * broadcast whose RTMP address is handed back. PeriscopeManager holds the tokens and makes the
 * network calls, and the results arrive in CallbackAdapter callbacks. createView must run before
 * invalidate has views to update. stopStreaming ends the broadcast whose id getStreamUrl stored.
 * Login and logout both end in the provider's invalidate, so the shared sheet reflects the new
 * token state.
 */
package com.brivodor.klik.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivodor.klik.R;
import com.brivodor.livestreaming.CallbackAdapter;
import com.brivodor.livestreaming.EngagementCallback;
import com.brivodor.livestreaming.PeriscopeManager;
import com.brivodor.livestreaming.ResponseUtils;
import com.brivodor.livestreaming.model.StreamConfiguration;
import com.brivodor.livestreaming.response.CreateBroadcastResponse;
import com.brivodor.livestreaming.response.OAuthResponse;
import com.brivodor.livestreaming.response.PublishBroadcastResponse;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

class PeriscopeHelper extends BaseServiceHelper {
    private static final String TAG = PeriscopeHelper.class.getSimpleName();

    /**
     * Redirect target given to the OAuth page. The WebView client intercepts loads that start with
     * it and reads the authorization code from them.
     */
    private static final String APP_CALLBACK_URI = "essential://periscope/oauth";
    /**
     * Page reached after a web sign-in. The client answers it by reloading the OAuth address so
     * authorization continues.
     */
    private static final String REDIRECT_URI_AFTER_LOGIN = "https://www.pscp.tv/";
    /**
     * Recommended and maximum bitrates are equal for each resolution, so the target is also the
     * cap: 3,000,000 bps for 2K and 6,000,000 bps for 4K.
     */
    private static final int RECOMMENDED_2K_BITRATE = 3000000;
    private static final int RECOMMENDED_4K_BITRATE = 6000000;
    private static final int MAX_2K_BITRATE = 3000000;
    private static final int MAX_4K_BITRATE = 6000000;

    // Stream configurations for each supported resolution
    private static final StreamConfiguration STREAM_CONFIG_4K = new StreamConfiguration();
    /**
     * Static shared instances. getStreamConfiguration returns these same objects, so a change made
     * through a returned config affects every later stream.
     */
    private static final StreamConfiguration STREAM_CONFIG_2K = new StreamConfiguration();
    static {
        // Both configs share 96 kbps stereo audio at 48 kHz and a keyframe interval of 1. Only the
        // frame size and bitrates differ, and 4K is 3840x1920, a 2:1 frame.
        STREAM_CONFIG_4K.audioBitrate = 96000;
        STREAM_CONFIG_4K.audioNumChannels = 2;
        STREAM_CONFIG_4K.audioSamplingRate = 48000;
        STREAM_CONFIG_4K.keyframeInterval = 1;
        STREAM_CONFIG_4K.width = 3840;
        STREAM_CONFIG_4K.height = 1920;
        STREAM_CONFIG_4K.videoBitrate = RECOMMENDED_4K_BITRATE;
        STREAM_CONFIG_4K.maxBitrate = MAX_4K_BITRATE;

        STREAM_CONFIG_2K.audioBitrate = 96000;
        STREAM_CONFIG_2K.audioNumChannels = 2;
        STREAM_CONFIG_2K.audioSamplingRate = 48000;
        STREAM_CONFIG_2K.keyframeInterval = 1;
        STREAM_CONFIG_2K.width = 1920;
        // 2K is half of 4K in each dimension, giving 1920x960 at the same 2:1 aspect.
        STREAM_CONFIG_2K.height = 960;
        STREAM_CONFIG_2K.videoBitrate = RECOMMENDED_2K_BITRATE;
        STREAM_CONFIG_2K.maxBitrate = MAX_2K_BITRATE;
    }

    /**
     * View references are assigned in createView and stay null until it runs, which is why
     * invalidate checks mLoginButton first.
     */
    private LiveStreamProvider mProvider;
    private CardView mProfilePicture;
    private TextView mPrivacyLabel;
    private View mLoggedInContainer;
    private Button mLoginButton;
    private CheckBox mShouldTweet;

    private final PeriscopeManager mPeriscopeManager;

    /**
     * Id of the broadcast last created by getStreamUrl. stopStreaming passes it unchanged, so it
     * is null if no broadcast was created.
     */
    private String mBroadcastId;
    /**
     * Last dialog this helper opened, either the logout prompt or the login WebView. tearDown
     * dismisses it.
     */
    private Dialog mDialog;

    private final Activity mActivity;

    PeriscopeHelper(Activity activity, LiveStreamProvider provider,
            EngagementCallback engagementCallback) {
        mPeriscopeManager = new PeriscopeManager(activity, engagementCallback);
        mActivity = activity;
        mProvider = provider;
    }

    /**
     * OK closes the main sheet and then logs out. Cancel only closes this prompt.
     */
    private void showLogoutDialog(final Dialog mainDialog) {
        mDialog = new AlertDialog
                .Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog)
                .setMessage(R.string.periscope_logout_confirmation_message)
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
        // After show(), copies the window's current attributes so only width and height change.
        // The width comes from a dimension resource.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = mActivity.getResources()
                .getDimensionPixelSize(R.dimen.privacy_dialog_min_width);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    @Nullable
    public View createView(final Dialog mainDialog, ViewGroup parent) {
        // Inflates without attaching to parent, wires the login and logout buttons, then calls
        // invalidate so the page matches the stored token.
        View view = LayoutInflater.from(mActivity)
                .inflate(R.layout.periscope_stream_view, parent, false);

        mLoginButton = view.findViewById(R.id.login_button);

        mProfilePicture = view.findViewById(R.id.profile_picture);

        mPrivacyLabel = view.findViewById(R.id.privacy_label);

        mLoggedInContainer = view.findViewById(R.id.logged_in_container);

        mShouldTweet = view.findViewById(R.id.tweet_checkbox);

        // The logout button is used only for its listener here, so it is not kept as a field.
        View mLogoutButton = view.findViewById(R.id.logout_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeriscopeHelper.this.login();
            }
        });

        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog(mainDialog);
            }
        });

        invalidate();

        return view;
    }

    @Override
    public int getDrawableResId() {
        return R.drawable.ic_periscope;
    }

    @Override
    public int getLiveDrawableResId() {
        return R.drawable.ic_periscope_live_indicator;
    }

    @Override
    public String getName() {
        return "Periscope";
    }

    @Override
    public int getSelectedColor() {
        return R.color.periscope_color;
    }

    @Override
    public StreamConfiguration getStreamConfiguration(Resolution resolution) {
        // Any resolution other than RES_2K, null included, gets the 4K config.
        return resolution == Resolution.RES_2K ? STREAM_CONFIG_2K : STREAM_CONFIG_4K;
    }

    /**
     * Two chained requests: create the broadcast, then publish it. A failed publish stops the
     * broadcast and reports a failure to the listener.
     */
    @Override
    @WorkerThread
    public void getStreamUrl(@NonNull final Resolution resolution,
            @NonNull final StreamUrlCallback listener) throws LiveStreamingException {
        // Creates the broadcast in the region PeriscopeManager reports. The response supplies the
        // broadcast id and the encoder's RTMP URL and stream key.
        mPeriscopeManager.createBroadcast(mPeriscopeManager.getRegion(),
                new CallbackAdapter<CreateBroadcastResponse>() {
            @Override
            public void onResponse(Call<CreateBroadcastResponse> call,
                    Response<CreateBroadcastResponse> response) {
                if (!ResponseUtils.isSuccessful(response)) {
                    invalidate();
                    throw new LiveStreamingException("Failed to create a broadcast");
                }

                mBroadcastId = response.body().broadcast.id;
                // The web socket is opened with the new id before the publish request is sent.
                mPeriscopeManager.createWebSocket(mBroadcastId);

                // The URL and key are captured here because the publish callback builds the final
                // address from them later.
                final String url = response.body().encoder.rtmpUrl;
                // Publishing sends the description, the tweet checkbox negated (a checked box
                // sends false), and the default locale as a string.
                final String streamKey = response.body().encoder.streamKey;

                // Publish the broadcast and report the stream url once that succeeds
                mPeriscopeManager.publishBroadcast(mBroadcastId,
                        mDescription,
                        !mShouldTweet.isChecked(),
                        Locale.getDefault().toString(), new CallbackAdapter<PublishBroadcastResponse>() {
                            @Override
                            public void onResponse(Call<PublishBroadcastResponse> call,
                                    Response<PublishBroadcastResponse> response) {
                                if (ResponseUtils.isSuccessful(response)) {
                                    // The address joins URL and key with a slash, so URL U and key
                                    // K give U/K. onResult receives it before onStart is called.
                                    listener.onResult(url + "/" + streamKey);
                                    listener.onStart();
                                } else {
                                    mPeriscopeManager.stopBroadcast(mBroadcastId,
                                            new CallbackAdapter<>());
                                    // The callback runs after getStreamUrl has returned, so the
                                    // failure is reported to the listener, on the UI thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            invalidate();
                                            listener.onFailure();
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Viewer counts are not fetched, so this callback is never called.
     */
    @Override
    public void getViewCount(@NonNull ViewCountCallback callback) {
        // Not supported
    }

    @Override
    public void invalidate() {
        // createView has not run yet, so there are no views to update.
        if (mLoginButton == null) {
            return;
        }

        // Logged in shows the profile picture, privacy label and logged-in group and hides the
        // login button. Logged out shows the reverse.
        if (isLoggedIn()) {
            mLoginButton.setVisibility(View.GONE);
            mPrivacyLabel.setVisibility(View.VISIBLE);
            mProfilePicture.setVisibility(View.VISIBLE);
            mLoggedInContainer.setVisibility(View.VISIBLE);
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            mPrivacyLabel.setVisibility(View.GONE);
            mProfilePicture.setVisibility(View.GONE);
            mLoggedInContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return mPeriscopeManager.isLoggedIn();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void login() {
        // Authorization URL on the Periscope web host, carrying the client id, the app callback as
        // redirect_uri, and the chat scope.
        final String url = new Uri.Builder().scheme("https").authority("www.pscp.tv")
                .appendPath("oauth")
                .appendQueryParameter("client_id", "YOUR_PERISCOPE_CLIENT_ID")
                .appendQueryParameter("redirect_uri", APP_CALLBACK_URI)
                .appendQueryParameter("scope", "chat")
                .build().toString();
        mDialog = new Dialog(mActivity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        // Uses the application context. The WebView is destroyed when its dialog is dismissed, so
        // each login builds a new one.
        final WebView webView = new WebView(mActivity.getApplicationContext());
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dialog is closing. Ensure that webview is cleaned up.
                webView.removeAllViews();
                webView.destroy();
            }
        });
        mDialog.setContentView(webView);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The client receives the auth URL so it can return to it when the web login lands on the
        // home page.
        webView.setWebViewClient(new PeriscopeWebViewClient(mDialog, url));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0");
        webView.loadUrl(url);
        mDialog.show();
    }

    @Override
    public void logout() {
        // Drops the stored token, then refreshes the provider, which also calls invalidate on
        // whichever service is current.
        mPeriscopeManager.removeAccessToken();
        mProvider.invalidate();
    }

    @Override
    public void stopStreaming() {
        // Ends the broadcast with the stored id. The empty CallbackAdapter ignores the result.
        mPeriscopeManager.stopBroadcast(mBroadcastId, new CallbackAdapter<>());
    }

    @Override
    public void tearDown() {
        // Closes the dialog opened last, either the login WebView or the logout prompt. Dismissing
        // the login dialog also destroys its WebView.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Steers WebView navigation during login. The app callback completes the OAuth exchange, the
     * post-login home page is sent back to the auth URL, and any other URL loads normally.
     */
    private class PeriscopeWebViewClient extends WebViewClient {

        private String mRedirectUri;
        /**
         * Shadows the outer mDialog and keeps the dialog this client was created with.
         */
        private Dialog mDialog;

        PeriscopeWebViewClient(Dialog dialog, String uri) {
            mDialog = dialog;
            mRedirectUri = uri;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            // Query parameters are left out since they may carry the OAuth code
            Log.d(TAG, "URL: " + request.getUrl().buildUpon().clearQuery().build());
            if (url.startsWith(APP_CALLBACK_URI)) {
                Uri uri = Uri.parse(url);
                String oauthToken = uri.getQueryParameter("code");
                mPeriscopeManager.authWithOAuth(oauthToken, APP_CALLBACK_URI,
                        new CallbackAdapter<OAuthResponse>() {
                            @Override
                            public void onResponse(Call<OAuthResponse> call,
                                    Response<OAuthResponse> response) {
                                Log.d(TAG, response.toString());
                                // Tokens are stored only on a successful response, but the
                                // provider is refreshed either way so the sheet shows the outcome.
                                if (ResponseUtils.isSuccessful(response)) {
                                    mPeriscopeManager.storeTokens(response.body());
                                }

                                mProvider.invalidate();
                            }
                        });
                mDialog.dismiss();
                // Returning true keeps the WebView from loading the app-scheme callback URL
                // itself.
                return true;
            } else if (url.equals(REDIRECT_URI_AFTER_LOGIN)) {
                // The site's home page after sign-in loops back to the auth URL so the user
                // reaches the authorization step.
                view.loadUrl(mRedirectUri);
                return true;
            }
            // False lets the WebView load the URL itself.
            return false;
        }
    }
}
