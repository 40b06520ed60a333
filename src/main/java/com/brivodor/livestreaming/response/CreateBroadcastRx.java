/*
 * Mirrors the YouTube broadcast resource returned after creation. Kind, etag and id identify it,
 * next to the snippet, status, contentDetails and statistics parts.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.brivodor.livestreaming.model.ContentDetails;
import com.brivodor.livestreaming.model.Snippet;
import com.brivodor.livestreaming.model.Statistics;
import com.brivodor.livestreaming.model.Status;

@SuppressWarnings({"WeakerAccess", "unused"})
@Keep
public class CreateBroadcastRx {
	public String kind;
	public String etag;
	public String id;
	public Snippet snippet;
	public Status status;
	public ContentDetails contentDetails;
	public Statistics statistics;

	// The NonNull marks on snippet, contentDetails and status are lint hints only. The constructor
	// stores all seven arguments as given without checking them, and statistics carries no mark.
	public CreateBroadcastRx(@NonNull Snippet snippet, @NonNull ContentDetails contentDetails,
													 @NonNull Status status, String kind, String etag,
													 String id, Statistics statistics) {
		this.snippet = snippet;
		this.contentDetails = contentDetails;
		this.status = status;
		this.kind = kind;
		this.etag = etag;
		this.id = id;
		this.statistics = statistics;
	}
}
