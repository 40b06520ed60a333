/*
 * Mirrors a created YouTube stream: its kind, etag and id, its snippet, and the Cdn whose
 * ingestionInfo says where video is pushed.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

import com.brivodor.livestreaming.model.Cdn;
import com.brivodor.livestreaming.model.Snippet;

@SuppressWarnings("unused")
@Keep
public class CreateStreamResponse {
	public String kind;
	public String etag;
	public String id;
	public Snippet snippet;
	public Cdn cdn;

	public CreateStreamResponse(String kind, String etag, String id, Snippet snippet, Cdn cdn) {
		this.kind = kind;
		this.etag = etag;
		this.id = id;
		this.snippet = snippet;
		this.cdn = cdn;
	}
}
