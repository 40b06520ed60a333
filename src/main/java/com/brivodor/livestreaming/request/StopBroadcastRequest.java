/*
 * Body for stopping a broadcast, carrying only its id under the broadcast_id key.
 */
package com.brivodor.livestreaming.request;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class StopBroadcastRequest {
	@SerializedName("broadcast_id") private String mBroadcastId;

	public StopBroadcastRequest(String broadcastId) {
		mBroadcastId = broadcastId;
	}
}
