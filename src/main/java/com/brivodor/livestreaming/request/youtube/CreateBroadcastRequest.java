/*
 * Body for creating a YouTube broadcast, bundling the snippet, status and contentDetails parts.
 * With no SerializedName marks, the public field names are the JSON keys.
 */
package com.brivodor.livestreaming.request.youtube;

import com.brivodor.livestreaming.model.ContentDetails;
import com.brivodor.livestreaming.model.Snippet;
import com.brivodor.livestreaming.model.Status;

@SuppressWarnings("unused")
public class CreateBroadcastRequest {
	public Snippet snippet;
	public Status status;
	public ContentDetails contentDetails;

	public CreateBroadcastRequest(Snippet snippet, Status status, ContentDetails contentDetails) {
		this.snippet = snippet;
		this.status = status;
		this.contentDetails = contentDetails;
	}
}
