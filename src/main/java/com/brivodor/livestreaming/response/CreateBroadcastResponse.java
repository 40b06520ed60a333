/*
 * Reply to creating a broadcast: the broadcast itself and its encoder settings. NonNull is only a
 * lint hint; JSON mapping does not enforce it.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.brivodor.livestreaming.model.Broadcast;
import com.brivodor.livestreaming.model.Encoder;

@SuppressWarnings("unused")
@Keep
public class CreateBroadcastResponse {
	@NonNull
	public Broadcast broadcast;

	@NonNull
	public Encoder encoder;
}
