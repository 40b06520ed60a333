/*
 * Retrofit description of the Periscope REST calls that PeriscopeManager makes; the Gson converter
 * sends each body as JSON, and each path resolves against the manager's base URL.
 */
package com.brivodor.livestreaming;

import com.brivodor.livestreaming.request.CreateBroadcastRequest;
import com.brivodor.livestreaming.request.OAuthRequest;
import com.brivodor.livestreaming.request.PublishBroadcastRequest;
import com.brivodor.livestreaming.request.StopBroadcastRequest;
import com.brivodor.livestreaming.response.CreateBroadcastResponse;
import com.brivodor.livestreaming.response.OAuthResponse;
import com.brivodor.livestreaming.response.PublishBroadcastResponse;
import com.brivodor.livestreaming.response.RegionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

interface PeriscopeService {

  /**
   * PeriscopeManager's authenticator recognises the refresh call by this path ending, so changing
   * the path removes its stop on refreshing a failed refresh.
   */
  @POST("oauth/token")
  Call<OAuthResponse> authWithOAuth(@Body OAuthRequest body);

  @POST("broadcast/create")
  Call<CreateBroadcastResponse> createBroadcast(@Body CreateBroadcastRequest body);

  @GET("region")
  Call<RegionResponse> getRegion();

  @POST("broadcast/publish")
  Call<PublishBroadcastResponse> publishBroadcast(@Body PublishBroadcastRequest body);

  @POST("broadcast/stop")
  Call<Void> stopBroadcast(@Body StopBroadcastRequest body);
}
