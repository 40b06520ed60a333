/*
 * Shows a full-screen WebView that loads a start URL taken from the launching intent and checks
 * each navigation in a WebViewClient. Reaching the login-complete or
 * live-streaming-signup-complete pages closes the activity. Account verification pages are held
 * behind a dialog that reloads them with the default user agent. When the redirect reaches the app
 * callback URI, its code is exchanged for tokens through YouTubeManager, the tokens are stored,
 * and a live-streaming check either closes the activity or offers the signup page. onCreate sets
 * mYouTubeManager and mWebView, which the client callbacks and dialog buttons use later.
 */
package com.brivodor.klik.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivodor.klik.R;
import com.brivodor.klik.neko.NekoDialog;
import com.brivodor.livestreaming.CallbackAdapter;
import com.brivodor.livestreaming.ResponseUtils;
import com.brivodor.livestreaming.YouTubeManager;
import com.brivodor.livestreaming.response.OAuthResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * YouTubeWebViewActivity
 * Do: Load OAuth WebView under OAuth 2.0
 *     Intercept OAuth Authorization Code from redirect URI when returned in HTTP request
 *     Exchange the Authorization Code for tokens
 *     Store the returned tokens
 *
 */

@SuppressLint("SetJavaScriptEnabled")
public class YouTubeWebViewActivity extends Activity {
    private static final String TAG = "KLIK>"+YouTubeWebViewActivity.class.getSimpleName();
    private static final String VERIFICATION_URL = "https://m.youtube.com/verify_phone_number";
    private static final String ENABLE_LIVE_STREAM_COMPLETE_URL = "https://m.youtube.com/live_streaming_signup?next_url=%2F";
    private static final String ENABLE_LIVE_STREAM_COMPLETE_REGEX = "https://m.youtube.com/features";
    private static final String LOGIN_COMPLETE_URL = "https://www.google.com/";
    /**
     * Intent extra key: when true, onCreate replaces the WebView user agent with a bare
     * "Mozilla/5.0" string before the first load.
     */
    static final String IS_OAUTH_KEY = "webview-oauth";
    /**
     * Intent extra key for the first URL loaded; onCreate reads it with no default value.
     */
    static final String START_URL_KEY = "webview-start-url";

    private WebView mWebView;

    private YouTubeManager mYouTubeManager;


    /**
     * Reuses the error dialog to offer the live streaming signup page; confirming loads that page
     * with the default user agent.
     */
    private void requestLiveStreamFeatureEnabled() {
        showErrorDialog(
                R.string.youtube_create_channel_title,
                R.string.youtube_create_channel_message,
                R.string.dialog_create_channel_button,
                "https://m.youtube.com/live_streaming_signup");
    }

    /**
     * Tapping outside does not dismiss the dialog, so the user must choose Close, which leaves the
     * WebView where it is, or the positive button, which loads currentUrl.
     */
    private void showErrorDialog(@StringRes int titleRes, @StringRes int messageRes, @StringRes int buttonRes, @NonNull final String currentUrl) {
        new NekoDialog.Builder(this)
                .setHeroImage(R.drawable.neko_live_conn_hero)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Restores the platform default user agent, undoing the short one set for OAuth in
                // onCreate, before the page is loaded.
                mWebView.getSettings().setUserAgentString(
                        WebSettings.getDefaultUserAgent(YouTubeWebViewActivity.this));
                mWebView.loadUrl(currentUrl);
            }
        }).show().setCanceledOnTouchOutside(false);
    }


    /*
     *   WebView activity lifecycle
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mYouTubeManager = new YouTubeManager(getApplicationContext());

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Only the OAuth flow gets the overridden user agent; other starts keep the WebView
        // default.
        if (getIntent().getBooleanExtra(IS_OAUTH_KEY, false)) {
            mWebView.getSettings().setUserAgentString("Mozilla/5.0");
        }

        // The client is set before loadUrl, so redirects from the start page already pass through
        // the checks below.
        mWebView.setWebViewClient(new YouTubeWebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(START_URL_KEY));
        setContentView(mWebView);
    }

    /**
     * Webview Client
     */

    private class YouTubeWebViewClient extends WebViewClient {
        /**
         * Returning true cancels the navigation in the WebView and false lets it load. The checks
         * run in order, and the first match decides.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "URL: " + url);

            // If the URL is that of a verified G+ account sign-in, complete
            if (url.equals(LOGIN_COMPLETE_URL)) {
                finish();
                return true;
            }

            // If the user must verify their G+ account, offer to open the verification page
            if (url.startsWith(VERIFICATION_URL)) {
                showErrorDialog(
                        R.string.youtube_account_verification_title,
                        R.string.youtube_account_verification_message,
                        R.string.dialog_verify_account_button,
                        url);
                return true;
            }

            // String.matches must fit the whole URL, so this pattern behaves like an equality test
            // in which each '.' matches any single character.
            if (url.equals(ENABLE_LIVE_STREAM_COMPLETE_URL) || url.matches(ENABLE_LIVE_STREAM_COMPLETE_REGEX)) {
                finish();
                return true;
            }

            // The navigation to the app URI is cancelled, so the WebView never tries to load it.
            // The authorization code is read from its "code" query parameter.
            if (url.startsWith(YouTubeHelper.APP_CALLBACK_URI)) {
                Uri uri = Uri.parse(url);
                // getQueryParameter gives null when the parameter is absent, and that value is
                // passed on unchanged.
                String code = uri.getQueryParameter("code");

                mYouTubeManager.authWithOAuth("authorization_code", code,
                        YouTubeHelper.APP_CALLBACK_URI,
                        new CallbackAdapter<OAuthResponse>() {
                            @Override
                            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response) {
                                // An unsuccessful exchange is only dropped: no tokens are stored
                                // and the activity stays open on the page that redirected.
                                if (ResponseUtils.isSuccessful(response)) {
                                    Log.d(TAG, "OAuth " + response.toString());

                                    // Store tokens with OAuth response
                                    mYouTubeManager.storeTokens(response.body());

                                    // Check if live feature enabled and if channel is verified
                                    mYouTubeManager.checkLiveStreamEnabled(new CallbackAdapter<Void>() {
                                        @Override
                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                            Log.d(TAG, response.toString());

                                            // A "not enabled" answer keeps the activity open and
                                            // offers the signup page; any other response closes
                                            // it.
                                            if (ResponseUtils.isLiveStreamNotEnabled(response)) {

                                                Log.v(TAG, "Feature not yet enabled");
                                                requestLiveStreamFeatureEnabled();

                                            } else {
                                                // Close the WebView activity to return to the MainActivity
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                // Returns right away; the token exchange and the live-streaming check finish later
                // on their callbacks.
                return true;
            }

            // Any other URL loads normally in the WebView.
            return false;
        }
    }

}
