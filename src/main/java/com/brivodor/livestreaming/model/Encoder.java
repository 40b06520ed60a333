/*
 * Maps the encoder settings returned with a new broadcast: ingest URLs, stream key, display name
 * and a suggested StreamConfiguration. Each field is read from the snake_case JSON key named in
 * its SerializedName.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
@Keep
public class Encoder {
	@SerializedName("rtmp_url") public String rtmpUrl;
	@SerializedName("rtmps_url") public String rtmpsUrl;
	@SerializedName("stream_key") public String streamKey;
	@SerializedName("display_name") public String displayName;
	@SerializedName("recommended_configuration") public StreamConfiguration recommendedConfiguration;
}
