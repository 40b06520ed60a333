/*
 * Talks to the Periscope REST API and chat socket for one app user, keeping an OAuth access and
 * refresh token pair in memory and in shared preferences. All REST calls and the chat socket share
 * one OkHttp client. Its interceptor adds the bearer token while one is held. Its authenticator
 * answers a 401 by dropping the access token, refreshing synchronously and retrying the request
 * with the new token. createWebSocket opens the chat for a broadcast id and feeds each message to
 * the EngagementCallback, and stopBroadcast closes it; the other broadcast methods are thin
 * asynchronous wrappers over PeriscopeService.
 */
package com.brivodor.livestreaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.livestreaming.model.Message;
import com.brivodor.livestreaming.request.CreateBroadcastRequest;
import com.brivodor.livestreaming.request.OAuthRequest;
import com.brivodor.livestreaming.request.PublishBroadcastRequest;
import com.brivodor.livestreaming.request.StopBroadcastRequest;
import com.brivodor.livestreaming.response.CreateBroadcastResponse;
import com.brivodor.livestreaming.response.OAuthResponse;
import com.brivodor.livestreaming.response.PublishBroadcastResponse;
import com.brivodor.livestreaming.response.RegionResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class PeriscopeManager {

  private static final String TAG = PeriscopeManager.class.getSimpleName();

  static {
    // Loads the native library behind clientSecretFromJNI once, when the class is first used; if
    // the library is missing, class initialisation fails and no manager can be built.
    System.loadLibrary("view360");
  }

  /**
   * Method to fetch the Periscope Client Secret.
   *
   * @return {@link String} containing the client secret.
   */
  public native String clientSecretFromJNI();

  /**
   * YouTubeManager uses the same preferences file; the periscope_ prefix on the token keys keeps
   * the two services' tokens apart.
   */
  private static final String KEY_OAUTH = "klik-oauth";
  private static final String KEY_ACCESS_TOKEN = "periscope_access_token";
  private static final String KEY_REFRESH_TOKEN = "periscope_refresh_token";
  private static final String KEY_AUTHORIZATION = "Authorization";
  /**
   * WebSocket close status for a normal, intentional close.
   */
  private static final int NORMAL_CLOSURE = 1000;
  private static final String GRANT_TYPE_AUTH = "authorization_code";
  private static final String GRANT_TYPE_REFRESH = "refresh_token";
  /**
   * Returned by getRegion when the region request fails or comes back without a body.
   */
  private static final String DEFAULT_DC = "us-west-1";
  private static final String BASE_URL = "https://api.pscp.tv/v1/";
  /**
   * Its single %s takes the broadcast id.
   */
  private static final String BASE_WS_URL =
          "https://api-ws.pscp.tv/v1/chat/connect?broadcast_id=%s";

  /** The servers in use: the real ones unless setServers named others. */
  private static String sBaseUrl = BASE_URL;
  private static String sWsUrl = BASE_WS_URL;

  public static final String CLIENT_ID = "YOUR_PERISCOPE_CLIENT_ID";

  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 10_000;

  /**
   * Null means logged out. The interceptor reads it on every request, so a refresh takes effect
   * for later calls without rebuilding the client.
   */
  private @Nullable String mAccessToken;
  /**
   * Kept when the access token is removed, so the authenticator can still refresh.
   */
  private @Nullable String mRefreshToken;

  private final OkHttpClient mClient;
  private final PeriscopeService mService;
  private final SharedPreferences mPreferences;
  private final WebSocketListener mWebSocketListener;
  /** The chat socket of the last createWebSocket, until stopBroadcast closes it. */
  private @Nullable WebSocket mWebSocket;
  private final Gson mGson;

  public PeriscopeManager(@NonNull Context context, @NonNull final EngagementCallback callback) {
    // Loads tokens saved by storeTokens, so a login survives across manager instances and app
    // restarts.
    mPreferences = context.getSharedPreferences(KEY_OAUTH, Context.MODE_PRIVATE);
    mAccessToken = mPreferences.getString(KEY_ACCESS_TOKEN, null);
    mRefreshToken = mPreferences.getString(KEY_REFRESH_TOKEN, null);
    mClient = new OkHttpClient.Builder().readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .addInterceptor(new Interceptor() {
              @Override
              public Response intercept(Chain chain) throws IOException {
                // header() replaces any Accept value. Authorization is added only while a token is
                // held, so calls made before login go out without it.
                final Request.Builder authRequestBuilder =
                        chain.request().newBuilder().header("Accept", "application/json");
                if (isLoggedIn()) {
                  authRequestBuilder.addHeader(KEY_AUTHORIZATION, "Bearer " + mAccessToken);
                }
                return chain.proceed(authRequestBuilder.build());
              }
            })
            .authenticator(new Authenticator() {
              // OkHttp calls this on a 401 and retries with the request returned. The refresh runs
              // synchronously on this same client, so it also passes through the interceptor
              // above.
              // Synchronized, so that of two requests failing at once only one refreshes.
              @Override
              public synchronized Request authenticate(Route route, Response response)
                      throws IOException {
                // A 401 on the refresh call itself is final: refreshing again would recurse.
                if (response.request().url().encodedPath().endsWith("/oauth/token")) {
                  return null;
                }
                // Perhaps an access token expired. Go through the refresh flow...
                Log.d(TAG, "Periscope token expired");
                // Dropping the token first means the refresh request below passes the interceptor
                // with no stale Authorization header; if the refresh fails, isLoggedIn stays false
                // afterwards.
                removeAccessToken();
                OAuthRequest refreshRequest = new OAuthRequest(CLIENT_ID, GRANT_TYPE_REFRESH, null,
                        null, mRefreshToken, clientSecretFromJNI());
                retrofit2.Response<OAuthResponse> refreshResponse =
                        mService.authWithOAuth(refreshRequest).execute();
                Log.d(TAG, refreshResponse.toString());
                if (refreshResponse.code() == 200) {
                  storeTokens(refreshResponse.body());
                  // header() replaces the expired bearer value that the failed request still
                  // carries, instead of sending two.
                  return response.request()
                          .newBuilder()
                          .header(KEY_AUTHORIZATION, "Bearer " + mAccessToken)
                          .build();
                } else {
                  Log.w(TAG, "Failed to refresh token");
                  // Null stops the retry, and the 401 reaches the caller as an ordinary response.
                  return null;
                }
              }
            })
            .build();
    mGson = new Gson();
    mWebSocketListener = new WebSocketListener() {
      @Override
      public void onFailure(WebSocket webSocket, Throwable t,
                            @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        // Failures are only logged: no reconnect happens, and mWebSocket keeps the failed socket
        // until createWebSocket or stopBroadcast replaces or closes it.
        t.printStackTrace();
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // OkHttp delivers text frames off the main thread; each frame is parsed as one Message and
        // passed straight to the callback.
        Message message = mGson.fromJson(text, Message.class);
        callback.onChatMessage(message);
      }
    };
    // Retrofit rejects a base URL that doesn't end in a slash. Every service call runs on mClient,
    // so each gets the token header and the 401 refresh.
    mService = new Retrofit.Builder().baseUrl(sBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(mClient)
            .build()
            .create(PeriscopeService.class);
  }

  /**
   * Points the manager at other servers (the debug config's): the base URL of the REST API, for
   * managers made from then on, and the chat socket URL format. A null keeps the real one.
   */
  public static void setServers(@Nullable String baseUrl, @Nullable String wsUrl) {
    // sWsUrl is read on every createWebSocket, so unlike the REST URL it takes effect on existing
    // managers too.
    sBaseUrl = baseUrl != null ? baseUrl : BASE_URL;
    sWsUrl = wsUrl != null ? wsUrl : BASE_WS_URL;
  }

  public void authWithOAuth(String authorizationCode, String redirectUrl,
                            @NonNull Callback<OAuthResponse> callback) {
    // The reply goes only to the callback and is not stored here; tokens change through
    // storeTokens.
    OAuthRequest request = new OAuthRequest(CLIENT_ID, GRANT_TYPE_AUTH, authorizationCode,
            redirectUrl, mRefreshToken, clientSecretFromJNI());
    mService.authWithOAuth(request).enqueue(callback);
  }

  public void createBroadcast(@NonNull String broadcastName,
                              @NonNull Callback<CreateBroadcastResponse> callback) {
    // Every broadcast created here carries the 360 flag.
    mService
            .createBroadcast(new CreateBroadcastRequest(broadcastName,
                    true /* is360 */))
            .enqueue(callback);
  }

  public void createWebSocket(@NonNull String broadcastId) {
    // Example: id abc fills the %s, giving ...?broadcast_id=abc; the id is inserted as is, without
    // URL encoding.
    Request request = new Request.Builder()
            .url(String.format(sWsUrl, broadcastId))
            .build();
    // Only one chat socket is kept per manager: the previous one closes before the new one opens,
    // so its messages stop reaching the callback.
    if (mWebSocket != null) {
      mWebSocket.close(NORMAL_CLOSURE, null);
    }
    // Runs on mClient, so the socket handshake gets the same Accept and Authorization headers as
    // the REST calls.
    mWebSocket = mClient.newWebSocket(request, mWebSocketListener);
  }

  @WorkerThread
  public String getRegion() {
    try {
      // Blocking, so it must run off the main thread. A non-2xx reply has a null body, and
      // dereferencing it throws the NullPointerException caught below; a 500 therefore yields
      // DEFAULT_DC, just as a network failure does.
      retrofit2.Response<RegionResponse> dcResponse = mService.getRegion().execute();
      return dcResponse.body().region;
    } catch (IOException | NullPointerException e) {
      return DEFAULT_DC;
    }
  }

  public boolean isLoggedIn() {
    return mAccessToken != null;
  }

  public void publishBroadcast(@NonNull String broadcastId, @Nullable String broadcastTitle,
                               boolean postTweet,
                               @Nullable String tweetText,
                               @NonNull Callback<PublishBroadcastResponse> callback) {
    // Title and tweet text may be null and go into the request as given.
    mService.publishBroadcast(new PublishBroadcastRequest(broadcastId, broadcastTitle,
            postTweet, tweetText)).enqueue(callback);
  }

  public void removeAccessToken() {
    // Only the access token is cleared; the refresh token stays, so a later 401 can still be
    // refreshed.
    mAccessToken = null;
    mPreferences.edit().remove(KEY_ACCESS_TOKEN).apply();
  }

  /**
   * Also closes the chat socket of the last createWebSocket.
   */
  public void stopBroadcast(@NonNull String broadcastId, @NonNull Callback<Void> callback) {
    // The chat socket closes before the stop request is sent, whether or not that request
    // succeeds.
    if (mWebSocket != null) {
      mWebSocket.close(NORMAL_CLOSURE, null);
      mWebSocket = null;
    }
    mService.stopBroadcast(new StopBroadcastRequest(broadcastId)).enqueue(callback);
  }

  /**
   * response must be non-null. If the reply has no refresh token, the stored one is kept.
   */
  public void storeTokens(OAuthResponse response) {
    // Memory is updated before the asynchronous apply(), so the interceptor sees the new token at
    // once even while the disk write is pending.
    mAccessToken = response.accessToken;
    mPreferences.edit().putString(KEY_ACCESS_TOKEN, mAccessToken).apply();
    if (response.refreshToken != null) {
      mRefreshToken = response.refreshToken;
      mPreferences.edit().putString(KEY_REFRESH_TOKEN, mRefreshToken).apply();
    }
  }
}
