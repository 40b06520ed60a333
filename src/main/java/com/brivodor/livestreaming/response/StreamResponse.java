/*
 * List of live streams, each with an id and a status whose streamStatus string reports that
 * stream's state.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

import java.util.List;

@SuppressWarnings("unused")
@Keep
public class StreamResponse {
	public List<LiveStream> items;

	public class LiveStream {
		public String id;
		public LiveStreamStatus status;
	}

	public class LiveStreamStatus {
		public String streamStatus;
	}
}
