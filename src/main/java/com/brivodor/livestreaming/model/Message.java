/*
 * Represents one realtime broadcast event, sorted by its type string into chat, join or
 * viewer-count messages.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@Keep
public class Message {
	private static final String VIEW_COUNT_MESSAGE_TYPE = "viewer_count";
	private static final String CHAT_MESSAGE_TYPE = "chat";
	private static final String JOIN_MESSAGE_TYPE = "join";

	public User user;
	public String type;
	public String text;

	public int live;

	/**
	 * Each check calls equals on type, so type must be non-null; an unrecognized type makes all
	 * three checks return false.
	 */
	public boolean isChatMessage() {
		return type.equals(CHAT_MESSAGE_TYPE);
	}

	public boolean isJoinMessage() {
		return type.equals(JOIN_MESSAGE_TYPE);
	}

	public boolean isViewCountMessage() {
		return type.equals(VIEW_COUNT_MESSAGE_TYPE);
	}
}
