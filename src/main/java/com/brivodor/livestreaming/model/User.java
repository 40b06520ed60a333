/*
 * Maps a user profile, including linked Twitter account details and a list of profile images in
 * several sizes.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
@Keep
public class User {
	public String id;
	public String username;

	@SerializedName("twitter_id") public String twitterId;
	@SerializedName("twitter_username") public String twitterUsername;
	@SerializedName("display_name") public String displayName;
	public String description;
	@SerializedName("profile_image_urls") public List<ProfileImageUrls> profileImageUrls;

	/**
	 * Each entry gives one image's width and height in pixels, plus a plain URL and an SSL URL.
	 */
	public class ProfileImageUrls {
		public int width;
		public String url;
		@SerializedName("ssl_url") public String sslUrl;
		public int height;
	}
}
