/*
 * Connects a 360-degree live stream to Facebook through the Graph API: it builds the sign-in and
 * privacy view, creates a live video on the user's profile or on a chosen page, and polls comments
 * and reactions while the stream runs. createView inflates the layout and calls invalidate, which
 * switches between the login button and the profile area and lets the user pick a page.
 * getStreamUrl posts mParameters to the chosen node and, on success, starts mEngagementUpdater on
 * mHandler, which repeats fetchEngagements until stopStreaming removes it. mCurrentPage is shared
 * state: when it is set, requests use that page's token, name, id and public privacy. mVideoId is
 * set only by a successful getStreamUrl, and getViewCount and stopStreaming read it.
 */
package com.brivodor.klik.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivodor.klik.R;
import com.brivodor.klik.ui.CircleTransform;
import com.brivodor.klik.ui.DebouncingOnClickListener;
import com.brivodor.livestreaming.EngagementCallback;
import com.brivodor.livestreaming.model.Comment;
import com.brivodor.livestreaming.model.Page;
import com.brivodor.livestreaming.model.Reaction;
import com.brivodor.livestreaming.model.StreamConfiguration;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are assigned only in createView, so setPrivacy, which writes to mPrivacyLabel
 * without a check, must not run before it; invalidate guards itself by returning while
 * mLoginButton is still null.
 */
class FacebookHelper extends BaseServiceHelper {

    @SuppressWarnings("unused")
    private static final boolean LOGGING = false;
    /**
     * hasPublishingPermissions checks for this single permission, and requestPublishingPermissions
     * asks for it.
     */
    static final String PUBLISH_PERMISSION = "publish_actions";
    static final List<String> PUBLISH_PERMISSIONS = Collections.singletonList(PUBLISH_PERMISSION);
    private static final String TAG = "KLIK>FacebookHelper";
    /**
     * Keys of mParameters, the body of the live_videos POST; KEY_TOOLTIP_SHOWN is instead a
     * preference key.
     */
    private static final String KEY_PRIVACY = "privacy";
    private static final String KEY_TOOLTIP_SHOWN = "tooltip_shown";
    private static final String KEY_360_VIDEO = "is_spherical";
    private static final String KEY_IDENTIFIER = "encoding_settings";
    private static final String KEY_DESCRIPTION = "description";
    /**
     * Values for KEY_IDENTIFIER chosen in getStreamUrl: RES_2K selects the 1080p identifier and
     * every other resolution selects the UHD one.
     */
    private static final String IDENTIFIER_2K = "equirect_1080p_aac_30fps";
    private static final String IDENTIFIER_4K = "equirect_uhd_aac_30fps";
    /**
     * The products are 8192 * 1000 = 8,192,000 and 4096 * 1000 = 4,096,000; the recommended value
     * becomes videoBitrate and the maximum becomes maxBitrate.
     */
    private static final int MAX_2K_BITRATE = 8192 * 1000;
    private static final int RECOMMENDED_2K_BITRATE = 4096 * 1000;
    private static final int MAX_4K_BITRATE = 18432 * 1000;
    private static final int RECOMMENDED_4K_BITRATE = 12288 * 1000;
    /**
     * Polling period, also used by commentCallback to spread comment delivery over the same
     * window.
     */
    private static final int ENGAGEMENT_UPDATE_INTERVAL_MS = 5000;
    private static final String REACTION_FIELD = "reactions";
    private static final String COMMENT_FIELD = "comments";
    /**
     * Passed unchanged to mProvider.getTooltip together with Gravity.START.
     */
    private static final int TOOLTIP_OFFSET_X = 90;
    private static final int TOOLTIP_OFFSET_Y = 520;
    /**
     * The %s placeholder is filled with getNodeId, so the picture follows the selected page or
     * falls back to the user.
     */
    private static final String PROFILE_PICTURE_URL_LARGE = "https://graph.facebook.com/%s/picture?type=large";
    private static final String PUBLISH_PAGES_PERMISSION = "publish_pages";
    private static final String MANAGE_PAGES_PERMISSION = "manage_pages";
    /**
     * hasPagePermissions requires all three of these, and getCurrentAccessToken attaches the same
     * list to the token it builds for a page.
     */
    private static final List<String> PAGES_PERMISSIONS = Arrays.asList(PUBLISH_PERMISSION,
        MANAGE_PAGES_PERMISSION,
        PUBLISH_PAGES_PERMISSION);
    /**
     * Shared static instances: getStreamConfiguration returns the same object to every caller, so
     * a change made through one reference is seen by all later callers.
     */
    private static final StreamConfiguration STREAM_CONFIG_4K = new StreamConfiguration();
    private static final StreamConfiguration STREAM_CONFIG_2K = new StreamConfiguration();

    static {
        STREAM_CONFIG_4K.audioBitrate = 512000;
        STREAM_CONFIG_4K.audioNumChannels = 2;
        STREAM_CONFIG_4K.audioSamplingRate = 48000;
        STREAM_CONFIG_4K.keyframeInterval = 1;
        // Both configurations use a 2:1 frame, 3840x1920 here and 1920x960 below, the shape of an
        // equirectangular 360 image.
        STREAM_CONFIG_4K.width = 3840;
        STREAM_CONFIG_4K.height = 1920;
        STREAM_CONFIG_4K.videoBitrate = RECOMMENDED_4K_BITRATE;
        STREAM_CONFIG_4K.maxBitrate = MAX_4K_BITRATE;

        STREAM_CONFIG_2K.audioBitrate = 512000;
        STREAM_CONFIG_2K.audioNumChannels = 2;
        STREAM_CONFIG_2K.audioSamplingRate = 48000;
        STREAM_CONFIG_2K.keyframeInterval = 1;
        STREAM_CONFIG_2K.width = 1920;
        STREAM_CONFIG_2K.height = 960;
        STREAM_CONFIG_2K.videoBitrate = RECOMMENDED_2K_BITRATE;
        STREAM_CONFIG_2K.maxBitrate = MAX_2K_BITRATE;
    }

    /**
     * Requested by login; publishing and page permissions are asked for separately afterwards.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("user_friends",
        "public_profile");
    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    /**
     * Keys stay in this Bundle between calls until overwritten, so privacy and description set
     * earlier still apply to later streams.
     */
    private final Bundle mParameters;
    /**
     * Query for fetchEngagements; getStreamUrl resets it, and each successful poll rewrites its
     * fields with the comment cursor and a reactions since-filter.
     */
    private final Bundle mReactionParams;
    private final Bundle mLiveFieldsParams;
    private final Gson mGson;
    /**
     * Re-posts itself after each fetch, so polling continues until stopStreaming removes it from
     * mHandler.
     */
    private final Runnable mEngagementUpdater = new Runnable() {
        @Override
        public void run() {
            fetchEngagements();
            mHandler.postDelayed(this, ENGAGEMENT_UPDATE_INTERVAL_MS);
        }
    };
    private final EngagementCallback mCallback;
    private final LiveStreamProvider mProvider;
    /**
     * Created in the constructor without a Looper argument, so it binds to the Looper of the
     * constructing thread, and callbacks posted to it run there.
     */
    private final Handler mHandler;
    private ViewGroup mLoggedInContainer;
    /**
     * True once the tooltip has been closed or the profile picture tapped; invalidate shows the
     * tooltip only while it is false.
     */
    private boolean mShowingTooltip;
    private Button mLoginButton;
    private String mVideoId;
    private ImageView mProfilePicture;
    private TextView mProfileName;
    private TextView mPrivacyLabel;
    private Dialog mDialog;
    /**
     * Either empty or ".after(<cursor>)", appended directly to the comments field name in the next
     * poll.
     */
    private String mCommentCursor;
    @Nullable
    private Page mCurrentPage;
    /**
     * Preselects the radio button in showPrivacyDialog.
     */
    private PrivacyLevel mCurrentLevel = PrivacyLevel.SELF;

    FacebookHelper(Activity activity, LiveStreamProvider provider, EngagementCallback callback) {
        mActivity = activity;
        mProvider = provider;
        mCallback = callback;
        mParameters = new Bundle();
        mReactionParams = new Bundle();
        mLiveFieldsParams = new Bundle();
        mGson = new Gson();
        mHandler = new Handler();
        // The preferences file is named after the class, so the tooltip flag is kept per helper
        // class.
        mPrefs = activity.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        // The stored flag is read only here; stopShowingTooltip keeps both up to date.
        mShowingTooltip = mPrefs.getBoolean(KEY_TOOLTIP_SHOWN, false);
    }

    /**
     * Reads comments.data into Comment[]; a missing field ends the method without callbacks. Each
     * comment gets a delay of its timestamp minus (now - 5000 ms), clamped at 0. With now at
     * 100000, a comment at 97000 gets 2000 ms and one at 94000 gets 0, so the batch plays back
     * over the polling window.
     */
    private void commentCallback(@NonNull GraphResponse response) {
        final Comment[] comments;
        try {
            final String json = response.getJSONObject()
                .getJSONObject(COMMENT_FIELD)
                .getString("data");
            comments = mGson.fromJson(json, Comment[].class);
        } catch (JSONException e) {
            return;
        }
        final long timeOffset = System.currentTimeMillis() - ENGAGEMENT_UPDATE_INTERVAL_MS;
        for (final Comment comment : comments) {
            final long delayMs = Math.max(comment.getTimestamp() - timeOffset, 0);
            mCallback.onComment(comment, delayMs);
        }
    }

    /**
     * GET on the live video with mReactionParams. On an error response the params are left as they
     * were, so the next poll repeats the same query. On success the next query becomes "comments"
     * plus the cursor, for example "comments.after(X),reactions.since(S)", with S the current Unix
     * time in seconds.
     */
    private void fetchEngagements() {
        final GraphRequest request = new GraphRequest(getCurrentAccessToken(),
            "/" + mVideoId,
            mReactionParams,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    final FacebookRequestError error = response.getError();
                    if (error != null) {
                        return;
                    }
                    commentCallback(response);
                    reactionCallback(response);
                    // Keeps the previous cursor when the response has no paging data, so comments
                    // are not re-read from the start.
                    mCommentCursor = getCursor(response, COMMENT_FIELD, mCommentCursor);
                    // Only request Reactions that are later than this timestamp.
                    final long seconds = System.currentTimeMillis() / 1000;
                    final String offset = String.format(Locale.US, ".since(%d)", seconds);
                    final String params = COMMENT_FIELD
                        + mCommentCursor + ',' + REACTION_FIELD + offset;
                    mReactionParams.putString("fields", params);
                }
            });
        request.executeAsync();
    }

    /**
     * For a page, wraps the page's token with the app id, the user's profile id, PAGES_PERMISSIONS
     * and the expiry and refresh times of the user's token. Both branches need a logged-in user,
     * and the page branch also needs a current Profile.
     */
    private AccessToken getCurrentAccessToken() {
        if (mCurrentPage != null) {
            return new AccessToken(mCurrentPage.accessToken,
                mActivity.getString(R.string.facebook_app_id),
                Profile.getCurrentProfile().getId(),
                PAGES_PERMISSIONS,
                null,
                AccessTokenSource.FACEBOOK_APPLICATION_SERVICE,
                AccessToken.getCurrentAccessToken().getExpires(),
                AccessToken.getCurrentAccessToken().getLastRefresh());
        }
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Walks key.paging.cursors.after and returns it as ".after(<cursor>)". A missing node, or a
     * null JSON body that raises NullPointerException, returns start unchanged.
     */
    private String getCursor(GraphResponse response, String key, String start) {
        try {
            final JSONObject json = response.getJSONObject();
            final String cursor = json.getJSONObject(key)
                .getJSONObject("paging")
                .getJSONObject("cursors")
                .getString("after");
            return String.format(".after(%s)", cursor);
        } catch (JSONException | NullPointerException e) {
            return start;
        }
    }

    private String getDisplayName() {
        return mCurrentPage != null ? mCurrentPage.name : Profile.getCurrentProfile().getName();
    }

    private String getNodeId() {
        return mCurrentPage != null ? mCurrentPage.id : Profile.getCurrentProfile().getId();
    }

    /**
     * Requires all three page permissions, not just one, before pages can be listed.
     */
    private boolean hasPagePermissions() {
        return AccessToken.getCurrentAccessToken()
            .getPermissions()
            .containsAll(PAGES_PERMISSIONS);
    }

    /**
     * Reads reactions.data into Reaction[]. Entries with a null type are skipped, but the index
     * passed on is still the array position: types [LIKE, null, LOVE] produce calls with 0 and 2.
     */
    private void reactionCallback(@NonNull GraphResponse response) {
        final Reaction[] reactions;
        try {
            final String json = response.getJSONObject().getJSONObject(REACTION_FIELD).getString("data");
            reactions = mGson.fromJson(json, Reaction[].class);
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < reactions.length; ++i) {
            if (reactions[i].type != null) {
                mCallback.onReaction(reactions[i], i);
            }
        }
    }

    private void requestPagePermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(mActivity, PAGES_PERMISSIONS);
    }

    /**
     * Lists the user's pages with the user's own token, not a page token, asking only for the
     * fields Page needs. A null body or a missing data field shows no dialog.
     */
    private void retrievePages() {
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "access_token,id,name");
        final GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
            "/me/accounts",
            parameters,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    try {
                        JSONObject json = response.getJSONObject();
                        if (json == null) {
                            return;
                        }
                        final String pages = json.getString("data");
                        final Page[] pageArray = mGson.fromJson(pages, Page[].class);
                        showPagesDialog(pageArray);
                    } catch (JSONException e) {
                        // No pages to show.
                    }
                }
            });
        graphRequest.executeAsync();
    }

    /**
     * Sends the enum constant's name as the privacy value, for example {"value":"SELF"}. The new
     * value applies to the next getStreamUrl call, not to a stream already running.
     */
    private void setPrivacy(PrivacyLevel level) {
        mCurrentLevel = level;
        final JSONObject privacy = new JSONObject();
        try {
            privacy.put("value", level.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mParameters.putString(KEY_PRIVACY, privacy.toString());
        mPrivacyLabel.setText(level.mNameResId);
    }

    private void showLogoutDialog(final Dialog mainDialog) {
        // Kept in mDialog so tearDown can dismiss it.
        mDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog).setMessage(
            R.string.facebook_logout_confirmation_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mainDialog.dismiss();
                    FacebookHelper.this.logout();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        mDialog.show();
        // The width comes from a dimension resource and is applied to the window attributes after
        // show().
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final Window window = mDialog.getWindow();
        // Set the width of this dialog through its window attributes.
        params.copyFrom(window.getAttributes());
        final Resources res = mActivity.getResources();
        params.width = res.getDimensionPixelSize(R.dimen.privacy_dialog_min_width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * Row 0 is the user's own profile and row n is pages[n - 1]: with pages [A, B], tapping row 2
     * selects B. invalidate then refreshes the picture and name and forces public privacy for a
     * page.
     */
    private void showPagesDialog(@NonNull final Page[] pages) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_singlechoice);
        adapter.add(Profile.getCurrentProfile().getName());
        for (final Page page : pages) {
            adapter.add(page.name);
        }
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCurrentPage = which > 0 ? pages[which - 1] : null;
                invalidate();
            }
        };
        mDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Dialog_Alert).setAdapter(adapter,
            clickListener)
            .show();
    }

    private void showPrivacyDialog() {
        final Dialog dialog = new Dialog(mActivity);
        final View contentView = View.inflate(mActivity, R.layout.facebook_privacy_view, null);
        dialog.setContentView(contentView);
        dialog.show();
        final RadioGroup group = (RadioGroup) contentView.findViewById(R.id.privacy_selection);
        // The current level is checked before the listener is attached, so preselecting it does
        // not trigger setPrivacy or dismiss the dialog.
        group.check(mCurrentLevel.mRadioButtonResId);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                setPrivacy(PrivacyLevel.getById(checkedId));
                dialog.dismiss();
            }
        });
    }

    /**
     * Persists the flag so the tooltip stays hidden in later sessions too.
     */
    private void stopShowingTooltip() {
        mShowingTooltip = true;
        mPrefs.edit().putBoolean(KEY_TOOLTIP_SHOWN, true).apply();
    }

    @Override
    public View createView(final Dialog mainDialog, final ViewGroup parent) {
        // Called again whenever the view is rebuilt; each call rebinds the view fields and resets
        // privacy to SELF.
        final View view = LayoutInflater.from(mActivity)
            .inflate(R.layout.facebook_stream_view, parent, false);
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mProfilePicture = (ImageView) view.findViewById(R.id.profile_picture);
        mProfileName = (TextView) view.findViewById(R.id.profile_name);
        mLoggedInContainer = (ViewGroup) view.findViewById(R.id.logged_in_container);
        final View logoutButton = view.findViewById(R.id.logout_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main dialog is dismissed before the login flow starts.
                mainDialog.dismiss();
                FacebookHelper.this.login();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog(mainDialog);
            }
        });

        mPrivacyLabel = (TextView) view.findViewById(R.id.privacy_button);
        mPrivacyLabel.setOnClickListener(new DebouncingOnClickListener(500) {
            @Override
            public void doClick(View view) {
                showPrivacyDialog();
            }
        });

        setPrivacy(PrivacyLevel.SELF);

        // Applies login state, and forces public privacy if a page is already selected, after the
        // SELF default above.
        invalidate();
        return view;
    }

    @Override
    public int getDrawableResId() {
        return R.drawable.ic_facebook;
    }

    @Override
    public int getLiveDrawableResId() {
        return R.drawable.ic_fb_live_indicator;
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public int getSelectedColor() {
        return R.color.facebook_color;
    }

    @Override
    public StreamConfiguration getStreamConfiguration(Resolution resolution) {
        // RES_4K picks the 4K configuration; every other resolution gets the 2K one.
        return resolution == Resolution.RES_4K ? STREAM_CONFIG_4K : STREAM_CONFIG_2K;
    }

    @Override
    public void getStreamUrl(@NonNull final Resolution resolution,
        @NonNull final StreamUrlCallback listener) {
        // Marks the video as spherical and picks the 360 encoding identifier for the chosen
        // resolution.
        mParameters.putBoolean(KEY_360_VIDEO, true);
        mParameters.putString(KEY_IDENTIFIER,
            resolution == Resolution.RES_2K ? IDENTIFIER_2K : IDENTIFIER_4K);
        // The first poll asks for both fields with no cursor or time filter, newest first.
        mReactionParams.putString("fields", COMMENT_FIELD + ',' + REACTION_FIELD);
        mReactionParams.putString("order", "reverse_chronological");
        // Start fetching comments from the beginning.
        mCommentCursor = "";
        // When mDescription is null, any description stored earlier in mParameters stays.
        if (mDescription != null) {
            mParameters.putString(KEY_DESCRIPTION, mDescription);
        }
        // POST to the profile's or page's live_videos edge, using the matching token.
        final GraphRequest request = new GraphRequest(getCurrentAccessToken(),
            "/" + getNodeId() + "/live_videos",
            mParameters,
            HttpMethod.POST,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // An error response is reported as a failure.
                    final FacebookRequestError error = response.getError();
                    if (error != null) {
                        listener.onFailure();
                        return;
                    }
                    try {
                        // onResult receives the stream URL before onStart is called. A body
                        // without stream_url or id ends in the catch, so no further callback or
                        // polling follows.
                        listener.onResult(response.getJSONObject().getString("stream_url"));
                        listener.onStart();
                        mVideoId = response.getJSONObject().getString("id");
                        // post rather than postDelayed, so the first engagement fetch runs right
                        // away.
                        mHandler.post(mEngagementUpdater);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        request.executeAsync();
    }

    /**
     * Needs mVideoId from getStreamUrl. Error responses are ignored without calling the listener,
     * and the integer live_views is passed on as a string.
     */
    @Override
    public void getViewCount(@NonNull final ViewCountCallback listener) {
        Log.d(TAG, "getViewCount");
        mLiveFieldsParams.putString("fields", "live_views");
        final GraphRequest request = new GraphRequest(getCurrentAccessToken(),
            "/" + mVideoId,
            mLiveFieldsParams,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    final FacebookRequestError error = response.getError();
                    if (error != null) {
                        return;
                    }
                    try {
                        final String viewCount = String.valueOf(response.getJSONObject()
                            .getInt("live_views"));
                        listener.onResult(viewCount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        request.executeAsync();
    }

    @Override
    public boolean hasPublishingPermissions() {
        // Reads the current token without a null check, while isLoggedIn shows that token can be
        // null, so this needs a logged-in user.
        return AccessToken.getCurrentAccessToken().getPermissions().contains(PUBLISH_PERMISSION);
    }

    /**
     * Each call while logged in replaces the profile picture's click listener and, while
     * mShowingTooltip is false, shows a new tooltip dialog.
     */
    @Override
    public void invalidate() {
        if (mLoginButton == null) {
            // View not yet created.
            return;
        }
        if (isLoggedIn()) {
            final String uri = String.format(Locale.US, PROFILE_PICTURE_URL_LARGE, getNodeId());
            Picasso.with(mActivity)
                .load(uri)
                .transform(new CircleTransform())
                .into(mProfilePicture);
            mProfileName.setText(getDisplayName());
            mLoginButton.setVisibility(View.GONE);
            mLoggedInContainer.setVisibility(View.VISIBLE);
            mProfilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopShowingTooltip();
                    // Tapping the picture lists pages if all page permissions are held; otherwise
                    // it asks for them.
                    if (hasPagePermissions()) {
                        retrievePages();
                    } else {
                        requestPagePermissions();
                    }
                }
            });
            // Pages always stream publicly; privacy can only be chosen for the own profile.
            if (mCurrentPage != null) {
                setPrivacy(PrivacyLevel.EVERYONE);
            }
            // The privacy choice is disabled while a page is selected.
            mPrivacyLabel.setEnabled(mCurrentPage == null);
            if (!mShowingTooltip) {
                final View tooltipView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.facebook_tooltip, null);
                final Dialog dialog = mProvider.getTooltip(tooltipView,
                    Gravity.START,
                    TOOLTIP_OFFSET_X,
                    TOOLTIP_OFFSET_Y);
                dialog.show();
                final View tooltipClose = tooltipView.findViewById(R.id.tooltip_close);
                if (tooltipClose != null) {
                    tooltipClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopShowingTooltip();
                            dialog.dismiss();
                        }
                    });
                }
            }
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            mLoggedInContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means the SDK holds a current access token; it does not check permissions.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void login() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, READ_PERMISSIONS);
    }

    @Override
    public void logout() {
        // Clearing the page first makes later token, name and id lookups fall back to the user
        // profile.
        mCurrentPage = null;
        LoginManager.getInstance().logOut();
    }

    @Override
    public void requestPublishingPermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(mActivity, PUBLISH_PERMISSIONS);
    }

    @Override
    public void stopStreaming() {
        // Removing the updater first ensures no poll is queued after the video is ended.
        mHandler.removeCallbacks(mEngagementUpdater);
        // The end flag is part of the path, there are no parameters and no callback, so the result
        // of this request is not observed.
        final GraphRequest request = new GraphRequest(getCurrentAccessToken(),
            "/" + mVideoId + "?end_live_video=true",
            null,
            HttpMethod.POST,
            null);
        request.executeAsync();
    }

    @Override
    public void tearDown() {
        // Only the last dialog stored in mDialog is dismissed here.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Each level ties a label, an icon and a radio button id together. setPrivacy sends the
     * constant's name as the privacy value, so renaming a constant changes the request.
     */
    enum PrivacyLevel {
        SELF(R.string.privacy_mode_only_me, R.drawable.ic_lock_24dp, R.id.privacy_self), ALL_FRIENDS(R.string.privacy_mode_friends,
            R.drawable.ic_friends_24dp,
            R.id.privacy_friends), FRIENDS_OF_FRIENDS(R.string.privacy_mode_friends_of_friends,
            R.drawable.ic_friends_of_friends_24dp,
            R.id.privacy_friends_of_friends), EVERYONE(R.string.privacy_mode_public,
            R.drawable.ic_public_24dp,
            R.id.privacy_public);

        final int mNameResId;
        final int mIconResId;
        final int mRadioButtonResId;

        PrivacyLevel(@StringRes int nameResId, @DrawableRes int iconResId,
            @IdRes int radioButtonResId) {
            mNameResId = nameResId;
            mIconResId = iconResId;
            mRadioButtonResId = radioButtonResId;
        }

        /**
         * Linear search over the four levels; an unknown radio id falls back to SELF.
         */
        static PrivacyLevel getById(@IdRes int radioButtonResId) {
            for (PrivacyLevel privacyLevel : values()) {
                if (privacyLevel.mRadioButtonResId == radioButtonResId) {
                    return privacyLevel;
                }
            }
            return SELF;
        }
    }
}
