/*
 * Body for creating a broadcast: the target region and whether the video is spherical. They are
 * sent as region and is_360.
 */
package com.brivodor.livestreaming.request;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
@Keep
public class CreateBroadcastRequest {
	@SerializedName("region") private String mRegion;
	@SerializedName("is_360") private boolean mIsSpherical;

	public CreateBroadcastRequest(String region, boolean isSpherical) {
		mRegion = region;
		mIsSpherical = isSpherical;
	}
}
