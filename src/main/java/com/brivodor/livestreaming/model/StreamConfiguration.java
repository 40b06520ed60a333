/*
 * Describes recommended video and audio encoder settings. Fields marked SerializedName map to
 * snake_case JSON keys. Width, height, maxBitrate and framerate use their Java names as keys, so
 * renaming those fields changes the JSON they match.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
@Keep
public class StreamConfiguration {
	@SerializedName("video_codec") public String videoCodec;
	public int width;
	public int height;
	public int maxBitrate;
	public int framerate;
	@SerializedName("keyframe_interval") public int keyframeInterval;

	@SerializedName("audio_sampling_rate") public int audioSamplingRate;
	@SerializedName("audio_num_channels") public int audioNumChannels;
	@SerializedName("audio_codec") public String audioCodec;
	@SerializedName("audio_bitrate") public int audioBitrate;
	@SerializedName("video_bitrate") public int videoBitrate;
}
