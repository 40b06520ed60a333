/*
 * Body for publishing a created broadcast, identified by its id, with a title, a locale and a flag
 * to suppress tweeting.
 */
package com.brivodor.livestreaming.request;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
@Keep
public class PublishBroadcastRequest {
	@SerializedName("broadcast_id") private String mBroadcastId;
	@SerializedName("title") private String mTitle;
	/**
	 * Negative flag: passing false leaves tweeting enabled, and true asks for no tweet.
	 */
	@SerializedName("should_not_tweet") private boolean mShouldNotTweet;
	@SerializedName("locale") private String mLocale;

	public PublishBroadcastRequest(String broadcastId, String title,
																 boolean shouldNotTweet, String locale) {
		mBroadcastId = broadcastId;
		mTitle = title;
		mShouldNotTweet = shouldNotTweet;
		mLocale = locale;
	}
}
