/*
 * Carries viewer and chat counts as strings, so callers must parse them before doing any
 * arithmetic.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class Statistics {
	public String concurrentViewers;
	public String totalChatCount;

	public Statistics(String concurrentViewers, String totalChatCount) {
		this.concurrentViewers = concurrentViewers;
		this.totalChatCount = totalChatCount;
	}
}
