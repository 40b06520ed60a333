/*
 * Retrofit description of the OAuth token and YouTube Data API calls that YouTubeManager makes.
 * Paths are relative to the manager's base URL. Fixed query parameters written in a path are sent
 * together with the @Query arguments, and a null @Query or @Field value is left out. The token
 * calls are form encoded, and the rest send JSON bodies through the Gson converter.
 */
package com.brivodor.livestreaming;

import com.brivodor.livestreaming.request.youtube.CreateBroadcastRequest;
import com.brivodor.livestreaming.request.youtube.CreateStreamRequest;
import com.brivodor.livestreaming.response.CreateBroadcastRx;
import com.brivodor.livestreaming.response.CreateStreamResponse;
import com.brivodor.livestreaming.response.LiveChatMessages;
import com.brivodor.livestreaming.response.OAuthResponse;
import com.brivodor.livestreaming.response.ProfileResponse;
import com.brivodor.livestreaming.response.StreamResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface YouTubeService {

  /**
   * Exchanges an authorization code; refreshToken posts to the same endpoint with a refresh token
   * instead of a code.
   */
  @FormUrlEncoded @POST("oauth2/v4/token") Call<OAuthResponse> authWithOAuth(
      @Field("grant_type") String grantType, @Field("code") String authorizationCode,
      @Field("redirect_uri") String redirectUrl, @Field("client_id") String clientId);

  @POST("youtube/v3/liveBroadcasts/bind?part=snippet") Call<CreateBroadcastRx> bindBroadcastAndStream(
      @Query("id") String broadcastId, @Query("streamId") String streamId);

  @GET("youtube/v3/liveStreams?part=snippet&mine=true") Call<Void> checkLiveStreamEnabled();

  @GET("youtube/v3/liveStreams?part=status&maxResults=1") Call<StreamResponse> checkStreamStatus(
          @Query("id") String streamId);

  @POST("youtube/v3/liveBroadcasts?part=snippet,status,contentDetails") Call<CreateBroadcastRx> createBroadcast(
      @Body CreateBroadcastRequest body);

  @POST("youtube/v3/liveStreams?part=snippet,cdn") Call<CreateStreamResponse> createStream(
      @Body CreateStreamRequest body);

  @GET("youtube/v3/liveChat/messages?part=snippet,authorDetails") Call<LiveChatMessages> getMessages(
      @Query("liveChatId") String liveChatId, @Query("pageToken") String pageToken);

  @GET("oauth2/v3/userinfo") Call<ProfileResponse> getProfile();

  @FormUrlEncoded @POST("oauth2/v4/token") Call<OAuthResponse> refreshToken(
      @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken,
      @Field("client_id") String clientId);

  /**
   * One call serves every state change; YouTubeManager passes testing, live or complete as
   * broadcastStatus.
   */
  @POST("youtube/v3/liveBroadcasts/transition?part=snippet") Call<CreateBroadcastRx> transitionBroadcast(
      @Query("id") String broadcastId, @Query("broadcastStatus") String transitionTo);
}
