/*
 * Body for an OAuth token call, serialized with snake_case keys. One class serves both flows. A
 * code exchange fills code and redirectUri, and a token refresh fills refreshToken. The caller
 * passes null for the fields its flow does not use, and the grant type tells the server which flow
 * applies.
 */
package com.brivodor.livestreaming.request;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class OAuthRequest {
	@SerializedName("client_id") private String mClientId;
	@SerializedName("grant_type") private String mGrantType;
	@SerializedName("code") private String mCode;
	@SerializedName("redirect_uri") private String mRedirectUri;
	@SerializedName("refresh_token") private String mRefreshToken;
	@SerializedName("client_secret") private String mClientSecret;

	public OAuthRequest(String clientId, String grantType, String code, String redirectUri,
											String refreshToken, String clientSecret) {
		mClientId = clientId;
		mGrantType = grantType;
		mCode = code;
		mRedirectUri = redirectUri;
		mRefreshToken = refreshToken;
		mClientSecret = clientSecret;
	}
}
