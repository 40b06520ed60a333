/*
 * Tokens returned by an OAuth call, read from snake_case keys, plus the signed-in User.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

import com.brivodor.livestreaming.model.User;
import com.google.gson.annotations.SerializedName;

@Keep
public class OAuthResponse {
	@SerializedName("access_token") public String accessToken;
	@SerializedName("refresh_token") public String refreshToken;

	public User user;
}
