/*
 * Title, description and optional scheduled start for a broadcast or stream. Neither constructor
 * sets liveChatId.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class Snippet {
	public String liveChatId;
	public String title;
	public String description;
	/**
	 * Private and without a getter; the two-argument constructor leaves it null.
	 */
	private String scheduledStartTime;

	public Snippet(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public Snippet(String title, String description, String scheduledStartTime) {
		this.title = title;
		this.description = description;
		this.scheduledStartTime = scheduledStartTime;
	}
}
