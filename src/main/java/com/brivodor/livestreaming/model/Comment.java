/*
 * Wraps one chat comment from either Facebook or YouTube behind one set of getters. The source is
 * decided only by whether from is non-null. In that case every getter reads the Facebook fields;
 * otherwise it reads snippet and authorDetails. The two groups of fields are filled from
 * differently shaped JSON.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

@Keep
public class Comment {
	private static final String PROFILE_PICTURE_URL_NORMAL =
		"https://graph.facebook.com/%s/picture?type=normal";
	/**
	 * Parses timestamps with a numeric zone offset after the seconds, using the device's default
	 * locale.
	 */
	private static final SimpleDateFormat DATE_FORMATTER =
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

	// Associated with Facebook comments
	private String message;
	private FBUser from;
	@SerializedName("created_time")
	private String createdTime;

	// Associated with YouTube comments
	private YTSnippet snippet;
	private YTAuthorDetails authorDetails;

	public class FBUser {
		public String id;
		public String name;
	}

	class YTSnippet {
		String publishedAt;
		String displayMessage;
	}

	class YTAuthorDetails {
		String displayName;
		String profileImageUrl;
	}

	public String getMessage() {
		return isFacebookMessage() ? message : snippet.displayMessage;
	}

	public String getName() {
		return isFacebookMessage() ? from.name : authorDetails.displayName;
	}

	public String getProfileImageUrl() {
		// For Facebook, the picture URL is built by putting the user's id into the template;
		// YouTube supplies its own image URL.
		return isFacebookMessage() ?
			String.format(Locale.US, PROFILE_PICTURE_URL_NORMAL, from.id) :
			authorDetails.profileImageUrl;
	}

	/**
	 * Returns epoch milliseconds, or 0 when the date text does not match the pattern.
	 */
	public long getTimestamp() {
		try {
			String date = isFacebookMessage() ? createdTime : snippet.publishedAt;
			return DATE_FORMATTER.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public boolean isFacebookMessage() {
		return from != null;
	}

	/**
	 * Independent of isFacebookMessage: both can be true or both false, and the getters consult
	 * only isFacebookMessage.
	 */
	public boolean isYouTubeMessage() {
		return snippet != null;
	}

	@Override
	public String toString() {
		return getName() + ": " + getMessage() + ", sent at " + getTimestamp();
	}
}
