/*
 * Talks to the YouTube Data API for one user's live broadcasts, holding an OAuth token pair in
 * memory and in shared preferences. Every API call goes through one OkHttp client. Its interceptor
 * adds the bearer token while one is held. Its authenticator, on a 401, drops the access token,
 * refreshes it with the stored refresh token and retries the request. Some methods block and
 * return the Retrofit response for the caller to inspect; others enqueue and report to a callback.
 * Broadcasts change state through transitionBroadcast, while getViewCount bypasses the client and
 * reads a plain stats page.
 */
package com.brivodor.livestreaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.brivodor.livestreaming.model.Cdn;
import com.brivodor.livestreaming.model.ContentDetails;
import com.brivodor.livestreaming.model.Snippet;
import com.brivodor.livestreaming.model.Status;
import com.brivodor.livestreaming.request.youtube.CreateBroadcastRequest;
import com.brivodor.livestreaming.request.youtube.CreateStreamRequest;
import com.brivodor.livestreaming.response.CreateBroadcastRx;
import com.brivodor.livestreaming.response.CreateStreamResponse;
import com.brivodor.livestreaming.response.LiveChatMessages;
import com.brivodor.livestreaming.response.OAuthResponse;
import com.brivodor.livestreaming.response.ProfileResponse;
import com.brivodor.livestreaming.response.StreamResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class YouTubeManager {

  static {
    // Same native library as PeriscopeManager; a second load in the same process is ignored.
    System.loadLibrary("view360");
  }

  public static final String CLIENT_ID = "YOUR_YOUTUBE_CLIENT_ID";

  private static final String KEY_OAUTH = "klik-oauth";
  /**
   * Stored in the same preferences file as PeriscopeManager's tokens; the youtube_ prefix keeps
   * the two apart.
   */
  private static final String KEY_ACCESS_TOKEN = "youtube_access_token";
  private static final String KEY_REFRESH_TOKEN = "youtube_refresh_token";
  private static final String KEY_AUTHORIZATION = "Authorization";
  private static final String LIVE_STATS_URL = "https://www.youtube.com/live_stats?v=%s";

  /**
   * authWithOAuth takes the grant type from its caller; this is the value for a code exchange.
   */
  public static final String GRANT_TYPE_AUTH = "authorization_code";
  private static final String GRANT_TYPE_REFRESH = "refresh_token";

  private static final String BASE_URL = "https://www.googleapis.com/";

  /** The servers in use: the real ones unless setServers named others. */
  private static String sBaseUrl = BASE_URL;
  private static String sLiveStatsUrl = LIVE_STATS_URL;

  private @Nullable String mAccessToken;
  private @Nullable String mRefreshToken;

  private final YouTubeService mService;
  private final SharedPreferences mPreferences;

  public YouTubeManager(final Context context) {
    mPreferences = context.getSharedPreferences(KEY_OAUTH, Context.MODE_PRIVATE);
    // Stored tokens are loaded before the client is built, so the first request already carries
    // the saved bearer token.
    retrieveAccessToken();

    OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
              @Override public Response intercept(Chain chain) throws IOException {
                // Authorization is added only while isConnected holds, so requests made before
                // sign-in go out without it.
                final Request.Builder requestBuilder =
                        chain.request().newBuilder().header("Accept", "application/json");
                if (isConnected()) {
                  requestBuilder.addHeader(KEY_AUTHORIZATION, "Bearer " + mAccessToken);
                }
                return chain.proceed(requestBuilder.build());
              }
            })
            .authenticator(new Authenticator() {
              @Override
              public Request authenticate(Route route, Response response) throws IOException {
                // Perhaps an access token expired. Go through the refresh flow...
                removeAccessToken();
                // The access token was dropped just above, so this refresh passes the interceptor
                // with no bearer header. Retrofit leaves out the refresh_token field if none is
                // stored.
                retrofit2.Response<OAuthResponse> refreshResponse =
                        mService.refreshToken("refresh_token", mRefreshToken, CLIENT_ID).execute();
                if (refreshResponse.code() == 200) {
                  storeTokens(refreshResponse.body());
                  // header() replaces the expired bearer value that the failed request carries.
                  return response.request().newBuilder()
                                 .header(KEY_AUTHORIZATION, "Bearer " + mAccessToken).build();
                } else {
                  // Null ends the retry and the 401 reaches the caller; the access token stays
                  // removed, so isConnected turns false.
                  return null;
                }
              }
            })
            .build();

    // The base URL is read once here, and Retrofit rejects one that doesn't end in a slash.
    mService = new Retrofit.Builder().baseUrl(sBaseUrl)
                       .addConverterFactory(GsonConverterFactory.create())
                       .client(client)
                       .build()
                       .create(YouTubeService.class);
  }

  /**
   * Points the manager at other servers (the debug config's): the base URL of the API and OAuth
   * server, for managers made from then on, and the live_stats URL format. A null keeps the real
   * one.
   */
  public static void setServers(@Nullable String baseUrl, @Nullable String liveStatsUrl) {
    // sLiveStatsUrl is read on every getViewCount call, so it takes effect on existing managers as
    // well.
    sBaseUrl = baseUrl != null ? baseUrl : BASE_URL;
    sLiveStatsUrl = liveStatsUrl != null ? liveStatsUrl : LIVE_STATS_URL;
  }

  public void authWithOAuth(String grantType, String authorizationCode,
                            String redirectUrl, @NonNull Callback<OAuthResponse> callback) {
    // The result goes only to the callback; nothing stores the tokens until storeTokens is called.
    mService.authWithOAuth(grantType, authorizationCode, redirectUrl, CLIENT_ID).enqueue(callback);
  }

  @WorkerThread
  public retrofit2.Response<CreateBroadcastRx> bindBroadcastAndStream(
          @NonNull String broadcastId, String streamId) throws IOException {
    // Blocking: an IOException means the request never completed, while an HTTP error comes back
    // as a response whose errorBody holds the reason.
    retrofit2.Response<CreateBroadcastRx> response =
            mService.bindBroadcastAndStream(broadcastId, streamId).execute();
    return response;
  }

  public void checkLiveStreamEnabled(@NonNull Callback<Void> callback) {
    // The reply body is ignored (Void), so the outcome shows only in the status code and error
    // body, which ResponseUtils.isLiveStreamNotEnabled can inspect.
    mService.checkLiveStreamEnabled().enqueue(callback);
  }

  @WorkerThread
  public retrofit2.Response<StreamResponse> checkStream(@NonNull String streamId)
          throws IOException {
    return mService.checkStreamStatus(streamId).execute();
  }

  @WorkerThread
  public retrofit2.Response<CreateBroadcastRx> createBroadcast(@NonNull String broadcastTitle,
                                                               @Nullable String perspective,
                                                               String scheduledStartTime,
                                                               String privacyStatus)
          throws IOException {
    // Only title, perspective, start time and privacy come from the caller; the content details
    // are always "360".
    Snippet broadcastSnippet = new Snippet(broadcastTitle, perspective, scheduledStartTime);
    retrofit2.Response<CreateBroadcastRx> response =
            mService
                    .createBroadcast(
                            new CreateBroadcastRequest(broadcastSnippet,
                                    new Status(privacyStatus),
                                    new ContentDetails("360")))
                    .execute();
    return response;
  }

  @WorkerThread
  public retrofit2.Response<CreateStreamResponse> createStream(@NonNull String broadcastTitle,
                                                               @Nullable String perspective,
                                                               String frameRate)
          throws IOException {
    // Unlike the broadcast snippet, this one has no scheduled start time; the frame rate is the
    // only stream setting taken from the caller.
    Snippet streamSnippet = new Snippet(broadcastTitle, perspective);
    retrofit2.Response<CreateStreamResponse> response =
            mService.createStream(new CreateStreamRequest(streamSnippet, new Cdn(frameRate, "rtmp")))
                    .execute();
    return response;
  }

  public void getLiveChatMessages(@NonNull String liveChatId, @Nullable String nextPageToken,
                                  @NonNull Callback<LiveChatMessages> callback) {
    // Retrofit leaves a null nextPageToken out of the query, which asks for the first page.
    mService.getMessages(liveChatId, nextPageToken).enqueue(callback);
  }

  public void getProfileInfo(Callback<ProfileResponse> callback) {
    mService.getProfile().enqueue(callback);
  }

  @WorkerThread
  public String getViewCount(@NonNull String broadcastId) {
    try {
      // Opened with java.net rather than the OkHttp client, so no bearer token or interceptor
      // applies; the id fills the %s without URL encoding.
      URL statsURL = new URL(String.format(sLiveStatsUrl, broadcastId));
      try (BufferedReader reader =
                   new BufferedReader(new InputStreamReader(statsURL.openStream()))) {
        // Only the first line of the reply is returned. An empty reply gives null rather than "0",
        // which only an IOException produces.
        return reader.readLine();
      }
    } catch (IOException e) {
      return "0";
    }
  }

  public boolean isConnected() {
    return mAccessToken != null;
  }

  @WorkerThread
  public retrofit2.Response<CreateBroadcastRx> publishBroadcast(@NonNull String broadcastId)
          throws IOException {
    retrofit2.Response<CreateBroadcastRx> response =
            mService.transitionBroadcast(broadcastId, "live").execute();
    return response;
  }

  public void removeAccessToken() {
    mAccessToken = null;
    // The refresh token stays, so the authenticator can still obtain a new access token.
    mPreferences.edit().remove(KEY_ACCESS_TOKEN).apply();
  }

  public void retrieveAccessToken() {
    // Overwrites both in-memory tokens with the stored ones, setting them to null when nothing is
    // stored.
    mAccessToken = mPreferences.getString(KEY_ACCESS_TOKEN, null);
    mRefreshToken = mPreferences.getString(KEY_REFRESH_TOKEN, null);
  }

  public void stopBroadcast(@NonNull String broadcastId,
                            @NonNull Callback<CreateBroadcastRx> callback) {
    // The only asynchronous transition: the result goes to the callback instead of being returned.
    mService.transitionBroadcast(broadcastId, "complete").enqueue(callback);
  }

  /**
   * response must be non-null. A reply without a refresh token keeps the one held.
   */
  public void storeTokens(OAuthResponse response) {
    // Memory is updated first, so the interceptor uses the new token at once while apply() writes
    // to disk asynchronously.
    mAccessToken = response.accessToken;
    mPreferences.edit().putString(KEY_ACCESS_TOKEN, mAccessToken).apply();
    if (response.refreshToken != null) {
      mRefreshToken = response.refreshToken;
      mPreferences.edit().putString(KEY_REFRESH_TOKEN, mRefreshToken).apply();
    }
  }

  @WorkerThread
  public retrofit2.Response<CreateBroadcastRx> testBroadcast(@NonNull String broadcastId)
          throws IOException {
    retrofit2.Response<CreateBroadcastRx> response =
            mService.transitionBroadcast(broadcastId, "testing").execute();
    return response;
  }

}
