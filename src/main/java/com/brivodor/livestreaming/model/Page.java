/*
 * Holds a page's name, id and access token; the token is read from the key access_token.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Page {
	public String name;
	public String id;

	@SerializedName("access_token")
	public String accessToken;
}
