/*
 * Body for creating a YouTube live stream from a snippet and a Cdn giving format and ingestion
 * type.
 */
package com.brivodor.livestreaming.request.youtube;

import com.brivodor.livestreaming.model.Cdn;
import com.brivodor.livestreaming.model.Snippet;

@SuppressWarnings("unused")
public class CreateStreamRequest {
	public Snippet snippet;
	public Cdn cdn;

	public CreateStreamRequest(Snippet snippet, Cdn cdn) {
		this.snippet = snippet;
		this.cdn = cdn;
	}
}
