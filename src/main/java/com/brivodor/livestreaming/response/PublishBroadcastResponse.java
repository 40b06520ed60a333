/*
 * Reply to publishing, exposing the broadcast read from the key broadcast through a getter; the
 * getter returns null if that key is absent.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

import com.brivodor.livestreaming.model.Broadcast;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
@Keep
public class PublishBroadcastResponse {
	@SerializedName("broadcast")
	private Broadcast mBroadcast;

	public Broadcast getBroadcast() {
		return mBroadcast;
	}
}
